/*
 * Writes the header part of an import-template workbook with Apache POI streaming sheets, adds one
 * code-table sheet per F7 base-data list, and keeps an older routine that writes JSON records
 * under such a header. writeHeader stacks the rows of one entity: a template code row for the main
 * entity only, then the entity row, instruction row, field-description row, field-key row, an
 * optional merge row and the title row. It gives each field column a default style, a drop-down
 * validation backed by a separate drop sheet and a tip comment, then recurses into child entity
 * formats. It returns a running column offset that grows by one per written column, and records
 * each column's position and types in an ExportDataWriterFormat tree that mirrors the header tree.
 * The first entity row and field-key row are stored on the shared ExportSheetStyle, and writeData,
 * fillRow and getLastCellNum read them back to map data keys to columns, so headers must be
 * written before data.
 */
package kd.hr.hies.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.export.MergeColBO;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;

/**
 * 生成导入表头。
 */
public class GenImportTplHeaderWriter {

    /**
     * Key of the number inside a decimal value that arrives as a map in writeData; when the entry
     * is absent the value 0 is used.
     */
    private static final String RESULT = "result";
    private static final String EXTEND = "extend";

    private static Log log = LogFactory.getLog(GenImportTplHeaderWriter.class);
    /**
     * Letters for getColumnLabel, indexed 0 to 25, so sources[x - 1] gives the letter of a 1-based
     * digit x.
     */
    private static final String[] sources = new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
        "W", "X", "Y", "Z"};
    /**
     * Property key for a designated column width; only an Integer value counts, and anything else
     * is passed to ExcelUtil.calcColumnWidth as 0.
     */
    private static final String COLWIDTH_KEY = "ColWidth";

    /**
     * 对F7专用的码表进行头部信息生成
     * 
     * @param wb
     *            wb实例
     * @param entityDisplayName
     *            实体的名称，可为空，用于生成sheet名称。
     * @param f7BaseDatas
     *            F7基础资料。
     * @param styles
     *            单元格样式。
     */
    @ExcludeFromJacocoGeneratedReport
    public static void toWriteHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName, List<F7BdWriteFormat> f7BaseDatas, ExportSheetStyle styles) {
        // Null or empty input writes no sheet; the guard is needed because the do-while below
        // calls next() before it checks hasNext().
        if (f7BaseDatas == null || f7BaseDatas.isEmpty()) {
            return;
        }
        // Each format gets its own sheet and is then removed through the iterator, so the caller's
        // list must support removal and is empty afterwards; calling again with the same list
        // writes nothing.
        Iterator<F7BdWriteFormat> iterator = f7BaseDatas.iterator();
        do {
            writeHeaderForBaseDataF7(wb, entityDisplayName, iterator.next(), styles);
            iterator.remove();
        } while (iterator.hasNext());
    }

    /**
     * 生成基础资料码表头部信息。
     * 
     * @param wb
     *            wb实例
     * @param entityDisplayName
     *            实体的名称，可为空，用于生成sheet名称。
     * @param f7Format
     *            F7基础数据格式。
     * @param styles
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName, F7BdWriteFormat f7Format, ExportSheetStyle styles) {
        // When a display name is given, the name becomes "display name.sheet name", e.g. "Staff"
        // and "Dept" give "Staff.Dept"; it is then wrapped by the localized code-table pattern.
        String nameBaseData = f7Format.getSheetName();
        if (StringUtils.isNotEmpty(entityDisplayName)) {
            nameBaseData = entityDisplayName + '.' + nameBaseData;
        }
        nameBaseData = String.format(Locale.ROOT, ResManager.loadKDString("%s码表", HiesCommonRes.GenImportTplHeaderWriter_5.resId(), "hrmp-hies-common"), nameBaseData);// "%s码表"
        // The name is made legal for a sheet and then checked against the workbook's existing
        // sheets, because POI's createSheet rejects a name already in use and two code tables with
        // the same name would otherwise clash.
        nameBaseData = HIESUtil.getLegalSheetName(nameBaseData, null);
        nameBaseData = MethodUtil.checkSheetRepeatName(nameBaseData, nameBaseData, 0, wb);
        SXSSFSheet sheetBD = wb.createSheet(nameBaseData);
        // Width is in 1/256ths of a character, so 10000 gives roughly 39 characters for the code
        // and name columns.
        sheetBD.setColumnWidth(0, 10000);
        sheetBD.setColumnWidth(1, 10000);

        // Row 0 holds the headings, and data rows start at row 1.
        SXSSFRow entityRow = ExcelUtil.getRow(sheetBD, 0);

        // 构建标题风格
        CellStyle headStyle = wb.createCellStyle();
        // Copies the title style and gives it a fresh bold font, so the shared export title style
        // stays unchanged for other sheets.
        headStyle.cloneStyleFrom(styles.getExportTitleStyle());
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);

        // Each heading falls back to a localized default when the format leaves it empty.
        String numberHeadTitle = f7Format.getHeadNumberText();
        if (StringUtils.isEmpty(numberHeadTitle)) {
            numberHeadTitle = ResManager.loadKDString("编码", HiesCommonRes.GenImportTplHeaderWriter_6.resId(), "hrmp-hies-common"); // "编码"
        }
        String nameHeadTitle = f7Format.getHeadNameText();
        if (StringUtils.isEmpty(nameHeadTitle)) {
            nameHeadTitle = ResManager.loadKDString("名称", HiesCommonRes.GenImportTplHeaderWriter_7.resId(), "hrmp-hies-common"); // "名称"
        }
        // Keys are extra column headings in insertion order; each value list is read by the same
        // index as numberValList, so extra values line up with their rows.
        LinkedHashMap<String, List<Object>> extColMap = f7Format.getExtColMap();
        boolean isExistExtCol = MapUtils.isNotEmpty(extColMap);
        String numberAndNameHeadTitle = f7Format.getHeadNumberAndNameText();
        // The combined column appears only when a combined heading text is supplied; that text is
        // not used as given but rebuilt from the two other headings, e.g. "Code##Name".
        boolean isShowNumberAndName = StringUtils.isNotEmpty(numberAndNameHeadTitle);
        if (isShowNumberAndName) {
            // With the combined column, the combined value goes in column 0, the number in 1, the
            // name in 2 and extra columns from 3.
            numberAndNameHeadTitle = numberHeadTitle.concat("##").concat(nameHeadTitle);
            // 写入 编码##名称 标题 以及生成码表 的内容。
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberAndNameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 2, headStyle).setCellValue(nameHeadTitle);
            sheetBD.setColumnWidth(2, 10000);
            if (isExistExtCol) {
                int currentCol = 3;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        } else {
            // 写入 编码 标题 以及生成码表 编码内容。
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberHeadTitle);
            // 写入 名称 标题 以及生成码表 的内容。
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(nameHeadTitle);
            if (isExistExtCol) {
                // Without the combined column, number and name take columns 0 and 1, so extra
                // columns start at 2.
                int currentCol = 2;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        }

        // Without code values, only the heading row is written.
        List<String> numberValList = f7Format.getNumberValList();
        if (ObjectUtils.isEmpty(numberValList)) {
            return;
        }
        // nameValList and each extra-column list must hold at least as many entries as the list
        // that drives the loop, or get(i) fails.
        List<String> nameValList = f7Format.getNameValList();
        int size = numberValList.size();
        // Content cells use a copy of the text style with thin borders on all four sides.
        CellStyle contentStyle = wb.createCellStyle();
        contentStyle.cloneStyleFrom(styles.getTextStyle());
        contentStyle.setBorderTop(BorderStyle.THIN);
        contentStyle.setBorderRight(BorderStyle.THIN);
        contentStyle.setBorderBottom(BorderStyle.THIN);
        contentStyle.setBorderLeft(BorderStyle.THIN);

        // 浮动掉的行号总数
        int floatMark = 0;
        if (isShowNumberAndName) {
            List<String> numberAndNameValList = f7Format.getNumberAndNameValList();
            // The combined-value list drives this loop, so its length, not that of numberValList,
            // sets how many entries are read.
            for (int i = 0; i < numberAndNameValList.size(); i++) {
                // floatMark counts the entries skipped so far, so written rows close up: if
                // entries 0 and 2 have data and entry 1 is blank, entry 2 lands on sheet row 2
                // instead of 3.
                int sheetRowIndex = (i - floatMark);
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);
                // 编码为空,名称也为空
                if (StringUtils.isEmpty(numberVal) && StringUtils.isEmpty(nameVal)) {
                    // An entry is dropped only when code and name are both empty; isEmpty is used
                    // here, so a whitespace-only code still gives a row, unlike the isNotBlank
                    // check in the other branch.
                    floatMark++;
                    continue;
                }
                SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberAndNameValList.get(i));
                ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(numberVal);
                ExcelUtil.createCell(wb, dataRow, 2, contentStyle).setCellValue(nameVal);
                if (isExistExtCol) {
                    int currentCol = 3;
                    for (List<Object> values : extColMap.values()) {
                        // Extra values are cast to String, so each list must hold strings or
                        // nulls.
                        ExcelUtil.createCell(wb, dataRow, currentCol++, contentStyle).setCellValue((String)values.get(i));
                    }
                }
            }
        } else {
            for (int i = 0; i < size; i++) {
                int sheetRowIndex = (i - floatMark);
                // The row is fetched before the blank check; a blank entry leaves this row without
                // cells and, since floatMark grows, the next entry writes into the same row.
                SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);

                /** 数据全为空则浮动掉这行的序号。 */
                boolean isBlankRow = true;
                // Whitespace-only code and name count as blank, and in that case those two cells
                // are not written.
                if (StringUtils.isNotBlank(numberVal) || StringUtils.isNotBlank(nameVal)) {
                    isBlankRow = false;
                    ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberVal);
                    ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(nameVal);
                }
                if (isExistExtCol) {
                    // Starts at 1 because it is incremented before use, so the first extra column
                    // is 2.
                    int currentCol = 1;
                    for (List<Object> values : extColMap.values()) {
                        currentCol++;
                        String value = (String)values.get(i);
                        // A blank extra value is skipped only while nothing has been written for
                        // the row; once any cell is written, later blank values are written too.
                        if (!StringUtils.isNotBlank(value) && isBlankRow) {
                            continue;
                        }
                        ExcelUtil.createCell(wb, dataRow, currentCol, contentStyle).setCellValue(value);
                        isBlankRow = false;
                    }
                }
                // The entry counts as dropped only when no cell at all was written for it.
                if (isBlankRow) {
                    floatMark++;
                }

            }
        }

    }

    /**
     * 分层级的导入表头
     * 
     * @param wb
     * @param sheet
     * @param styles
     * @param format
     * @param preOffset
     * @param templateData
     * @param dataWriterFormat
     * @param existMergeCol
     * @return 列偏移数
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropSheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
        int preOffset, DynamicObject templateData, ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        // entityName is the key shown after " # " in the entity row; belongEntityName selects
        // styles, masks and merge settings from styles.
        String entityName = format.getEnityName();
        String belongEntityName = format.getBelongEntityName();
        int rowIndex = format.getRowStartIndex();
        // Starts at the offset passed in and grows by one per column written, including split and
        // child-entity columns; this is the value returned.
        int headerTotalOffset = preOffset;
        // Held in an AtomicInteger so that dealMultipleColumnsField can add its split columns to
        // the same count.
        AtomicInteger currentEntityColumnCount = new AtomicInteger(0);// 统计该实体属性的总数，用于最后合并该实体行
        int column = format.getStartColNumber() + headerTotalOffset;

        // 模板编码行（仅主实体）
        SXSSFRow templateCodeRow = null;
        // Only a main entity that is not an entry entity gets the template code row. Rows then
        // stack from rowStartIndex; e.g. from 0, a main entity uses code 0, entity 1, instruction
        // 2, field description 3, field key 4, merge 5 when needed, and title 5 or 6.
        boolean isMainEntity = format.isMainEntity() && !format.isEntryentity();
        if (isMainEntity) {
            templateCodeRow = ExcelUtil.getRow(sheet, rowIndex++);
        }
        SXSSFRow entityRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow fieldDescRow = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow nameRow = ExcelUtil.getRow(sheet, rowIndex++);

        // 分组列标题合并需要使用的变量
        boolean needMerge = styles.isExistMergeCol(belongEntityName);
        Map<String, MergeColBO> mergeFirstColMap = new HashMap<>(4);
        Map<String, MergeColBO> mergeLastColMap = new HashMap<>(4);
        if (needMerge) {
            // When used, the merge row sits between the field-key row and the title row and pushes
            // the title row down by one.
            int mergeRow = rowIndex++;
            Table<String, String, String> customFieldMerges = styles.getCustomFieldMerges();
            Map<String, String> fieldMap = customFieldMerges.row(belongEntityName);
            for (Map.Entry<String, String> item : fieldMap.entrySet()) {
                // Each entry of the customFieldMerges row for this entity becomes a MergeColBO on
                // the merge row, indexed by both its first field and its end field so
                // buildMergeInfo can match either end while columns are written.
                MergeColBO mergeColBO = new MergeColBO(item.getKey(), item.getValue(), mergeRow, mergeRow);
                String firstField = mergeColBO.getFirstField();
                String endField = mergeColBO.getEndField();
                mergeFirstColMap.put(firstField, mergeColBO);
                mergeLastColMap.put(endField, mergeColBO);
            }
        }

        // 标题行
        SXSSFRow titleRow = ExcelUtil.getRow(sheet, rowIndex++);
        // The instruction is read for every entity but written only for non-entry entities.
        String instruction = templateData.getString("instruction");// 模板填写说明
        if (isMainEntity) {
            String tplName = templateData.getString("name");
            String tplNumber = templateData.getString("number");
            // For a "full" source template the number loses its last "_" part, e.g. "TPL_A_FULL"
            // becomes "TPL_A", so the number must contain "_"; the name becomes the localized
            // full-template label.
            if ("full".equalsIgnoreCase(templateData.getString("source"))) {
                tplNumber = tplNumber.substring(0, tplNumber.lastIndexOf('_'));
                tplName = ResManager.loadKDString("全量模板", HiesCommonRes.GenImportTplHeaderWriter_10.resId(), "hrmp-hies-common");
            }
            // Written as "name # number" in the entity's first column.
            ExcelUtil.createCell(wb, templateCodeRow, column, styles.getTplCodeRowTextStyle()).setCellValue(tplName + " # " + tplNumber);

            // 转换导入类型-赋值
            DynamicObjectType type = templateData.getDynamicObjectType();
            DynamicProperty importtype = type.getProperty("importtype");
            ComboProp temp = (ComboProp)importtype;
            String name = temp.getItemByName(templateData.getString("importtype"));
            ExcelUtil.createCell(wb, templateCodeRow, format.getStartColNumber() + 1, styles.getTplCodeRowTextStyle()).setCellValue(name);
        }

        // 非分录实体才写入模板说明信息
        SXSSFCell commentCell = null;
        if (!format.isEntryentity()) {
            // With no instruction, the row is hidden and holds only a fixed marker text; otherwise
            // writeComment fills it, but only when this entity starts at column 0.
            if (StringUtils.isEmpty(instruction)) {
                commentRow.setHidden(true);
                ExcelUtil.createCell(wb, commentRow, column, styles.getTextHighLightStyle())
                    .setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", HiesCommonRes.GenImportTplHeaderWriter_1.resId(), "hrmp-hies-common"));
            } else {
                List<String> maxLineStr = new ArrayList<>(1);
                commentCell = writeComment(wb, sheet, commentRow, format, instruction, styles, headerTotalOffset, maxLineStr);
            }
        }

        // 字段导入说明行
        if (!format.isEntryentity()) {
            // The field-description row is hidden and holds only a fixed marker text.
            fieldDescRow.setHidden(true);
            ExcelUtil.createCell(wb, fieldDescRow, column, styles.getTextHighLightStyle())
                .setCellValue(ResManager.loadKDString("该行是“字段导入说明”固定行，请勿删除。", HiesCommonRes.GenImportTplHeaderWriter_0.resId(), "hrmp-hies-common"));
        }

        // 首次写入时记录实体行与字段编码行
        if (styles.getEntityRow() == null || styles.getNameRow() == null) {
            // The first call stores its entity row and field-key row on the shared styles; nested
            // calls share styles, so later entities keep the first pair, which writeData and
            // fillRow read to find columns.
            styles.reference(entityRow, nameRow);
        }

        // 写入实体行显示名称#name
        String entityRowText = format.getDisplayName() + " # " + entityName;
        // The cell text is "display name # key", and writeData splits on " # " to get the key
        // back; a display name starting with "*" gets the highlight style.
        SXSSFCell entityRowCell = ExcelUtil.createCell(wb, entityRow, column,
            (format.getDisplayName() != null && format.getDisplayName().startsWith("*")) ? styles.getTextHighLightStyle() : styles.getTextStyle());
        entityRowCell.setCellValue(entityRowText);

        // 必录标识
        String caption = "";
        // Fixed before the loop so that the column merge below covers this entity's own columns
        // from the first one.
        int titleStartCol = format.getStartColNumber() + headerTotalOffset;
        // Fields are written in the order of format.getFields(); each written column moves
        // headerTotalOffset, and column is recomputed from it at the top of every pass.
        for (int i = 0, len = format.getFields().size(); i < len; i++) {
            // 由于提供了更新列的灵活类型，需要将当前列设置到最原始的状态，后续更新用。
            column = format.getStartColNumber() + headerTotalOffset;
            String fieldName = format.getFields().get(i);
            Map<String, Object> property = format.getProperties().get(fieldName);
            // A field without a property entry is skipped: no column is written and the offset
            // does not move.
            if (property != null) {
                boolean mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                Object inputType = property.get("InputType");
                // For id and pid inputs, the dots in the key become underscores, e.g. "org.id"
                // becomes "org_id"; that key is used for the style lookup, the field-key row and
                // the recorded field, and writeData turns a trailing "_id" back into ".id".
                if ("id".equals(inputType) || "pid".equals(inputType)) {
                    fieldName = fieldName.replace('.', '_');
                    sheet.setDefaultColumnStyle(column, styles.getDefContentTextStyle(belongEntityName, fieldName));
                } else if ("dropdownList".equals(inputType)) { // 下拉列表
                    // Drop-down lists come from DropdownValues; no validation is created when the
                    // list is empty, and MulComboProp fields are skipped here.
                    List<String> dropdownValues = (List<String>)property.get("DropdownValues");
                    if (CollectionUtils.isNotEmpty(dropdownValues)) { // 无选项值则不创建选项列
                        // 平铺多选型不需要在此创建下拉菜单
                        if (!"MulComboProp".equals(property.get("PropType"))) {
                            // formatString receives the column letter and rows 1 to n, giving a
                            // range such as "drop!$C$1:$C$3" on the drop sheet.
                            createDropDownSheet(sheet, dropSheet, format, headerTotalOffset, dropdownValues, dropSheet.getSheetName() + "!$%s$%d:$%s$%d",
                                format.getDropDownStartIndex());
                        }
                    }
                } else if ("boolean".equals(inputType)) {
                    // Boolean fields use their DropdownValues list the same way, with no property
                    // type check.
                    List<String> dropdownValues = (List<String>)property.get("DropdownValues");
                    if (CollectionUtils.isNotEmpty(dropdownValues)) { // boolean类型
                        createDropDownSheet(sheet, dropSheet, format, headerTotalOffset, dropdownValues, dropSheet.getSheetName() + "!$%s$%d:$%s$%d",
                            format.getDropDownStartIndex());
                    }
                } else if ("time".equals(inputType)) {
                    sheet.setDefaultColumnStyle(column, styles.getDateCusStyle("time", belongEntityName, fieldName));
                } else if ("date".equals(inputType)) {// 日期
                    // A "yyyy" mask gives the column a number style with format "#", so a year is
                    // a plain number; any other mask uses the date style, and the datetime branch
                    // below does the same.
                    String mask = styles.getMask(belongEntityName, fieldName);
                    if ("yyyy".equalsIgnoreCase(mask)) {// 年
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName, "#"));
                    } else {// 年月
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDateStyle(belongEntityName, fieldName));
                    }
                } else if ("datetime".equals(inputType)) {// 日期时间
                    String mask = styles.getMask(belongEntityName, fieldName);
                    if ("yyyy".equalsIgnoreCase(mask)) {// 年
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName, "#"));
                    } else {// 年月
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDatetimeStyle(belongEntityName, fieldName));
                    }
                } else if ("decimal".equals(inputType)) {// 数值
                    // Copies precision into scale inside the property's own map, so the change
                    // stays on the property after this call.
                    Map<String, Object> dataMap = (Map<String, Object>)property.get("DecimalFormat");
                    if (MapUtils.isNotEmpty(dataMap)) {
                        dataMap.put("scale", dataMap.get("precision"));
                    }
                    sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName, dataMap));
                } else {
                    // 多列拆分字段
                    if (ExcelUtil.multipleColumnsField(inputType)) {
                        // Split fields write all their columns, move the offset and update the
                        // count themselves, so continue skips the single-column steps below.
                        headerTotalOffset = dealMultipleColumnsField(format, fieldName, headerTotalOffset, column, property, styles, wb, sheet, dataWriterFormat,
                            titleRow, mergeFirstColMap, mergeLastColMap, fieldDescRow, nameRow, dropSheet, currentEntityColumnCount);
                        continue;

                    }
                    // 文本型
                    sheet.setDefaultColumnStyle(column, styles.getDefContentTextStyle(belongEntityName, fieldName));
                }
                // A mandatory field gets a "*" in front of its caption.
                caption = (mustInput ? "*" : "") + ExcelUtil.getFinalFieldDisplayName(property);

                // 构建分组合并所需要的数据
                ExcelUtil.buildMergeInfo(column, column, needMerge, mergeFirstColMap, mergeLastColMap, fieldName);

                // 写入字段编号行
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(fieldName);
                // Column metadata is keyed by field key, so a key seen twice keeps the later
                // entry; ColumnSeq is the absolute column index.
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));

                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                dataWriterFormat.getFields().put(fieldName, field);

                // 写入标题
                SXSSFCell cell =
                    ExcelUtil.createCell(wb, titleRow, column, mustInput && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(belongEntityName,fieldName));
                // The must-input title style is used only when the field is mandatory and styles
                // keep the default title style; otherwise the per-field head style is used.
                cell.setCellValue(caption);

                // 设置列宽
                Object colWidth = property.get(COLWIDTH_KEY);
                // A designated width is passed along with the caption, and
                // ExcelUtil.calcColumnWidth decides the final width from both.
                int designatedColWidth = colWidth instanceof Integer ? (int)colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));

                // 构建批注信息
                if (property.containsKey("InputDesc")) {
                    // A blank InputDesc adds no comment, since bindCellTip returns early for it.
                    String tip = (String)property.getOrDefault("InputDesc", "");
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), tip);
                }

                // 列偏移数加1
                headerTotalOffset++;
                // Counts this column toward the entity-row merge check below.
                currentEntityColumnCount.getAndIncrement();
            }
        }

        // When this entity wrote at least two columns, its entity-row cell is merged with the next
        // column and, if an instruction cell exists, that cell is merged across three columns; the
        // spans do not grow with the column count.
        if (currentEntityColumnCount.get() >= 2) {
            log.info("entityName=" + entityName + ",headerTotalOffset=" + headerTotalOffset + ",preOffset=" + preOffset + ",belongEntityName="
                + belongEntityName);
            CellRangeAddress cellAddresses = new CellRangeAddress(entityRow.getRowNum(), entityRow.getRowNum(), entityRowCell.getColumnIndex(),
                entityRowCell.getColumnIndex() + 1);
            sheet.addMergedRegion(cellAddresses);
            // 合并书写说明
            if (commentCell != null) {
                CellRangeAddress cellAddresses2 = new CellRangeAddress(commentRow.getRowNum(), commentRow.getRowNum(), commentCell.getColumnIndex(),
                    commentCell.getColumnIndex() + 2);
                sheet.addMergedRegion(cellAddresses2);
            }
        }
        // The last column of this entity's own fields, before child entities; e.g. start column 0,
        // offset 0 and five fields give offset 5 and end column 4.
        int titleEndCol = format.getStartColNumber() + headerTotalOffset - 1;
        // 合并编码、名称列
        ExcelUtil.doMerge(sheet, styles, titleEndCol, mergeFirstColMap, titleRow, titleStartCol, existMergeCol);

        /** 递归写子实体 */
        for (ExportHeaderWriterFormat wr : format.getNext()) {

            // ---- 构建标准注册业务对象
            ExportDataWriterFormat dataWriterFormatnext = new ExportDataWriterFormat();
            // Each child gets a new data format linked under this one, so the data-format tree
            // mirrors the header tree.
            dataWriterFormatnext.setEnityName(wr.getEnityName());
            dataWriterFormatnext.setMainEntity(wr.isMainEntity());
            dataWriterFormatnext.setEntryentity(wr.isEntryentity());
            dataWriterFormatnext.setF7BdWriteFormats(wr.getF7BdWriteFormats());
            // ---- 构建标准注册业务对象

            wr.setDropDownStartIndex(format.getDropDownStartIndex());
            // Children start from the parent's preOffset, not the grown offset, so a child's
            // position comes from its own start column number; each child also reuses the parent's
            // drop-down start row.
            int entryOffset = writeHeader(wb, sheet, dropSheet, styles, wr, preOffset, templateData, dataWriterFormatnext, existMergeCol);
            // Only the columns the child added are kept: with preOffset 2, the parent at 5 and a
            // child returning 6, the total becomes 5 + 6 - 2 = 9.
            headerTotalOffset = headerTotalOffset + entryOffset - preOffset;
            dataWriterFormat.getNext().add(dataWriterFormatnext);
        }

        // 隐藏字段导入说明行
        fieldDescRow.setHidden(true);
        // 判断是否隐藏，四行，实体型
        Boolean isHidden = templateData.getBoolean("hidelogotypelineflag");
        // With hidelogotypelineflag set, the code, entity, instruction and field-key rows are
        // hidden as well; the title row stays visible.
        if (isHidden) {
            if (templateCodeRow != null) {
                templateCodeRow.setHidden(true);
            }
            entityRow.setHidden(true);
            commentRow.setHidden(true);
            nameRow.setHidden(true);
        }
        // The caller places the next entity from this offset.
        return headerTotalOffset;
    }

    /**
     *
     * @param format        生成excel结构对象
     * @param fieldKey      字段编码
     * @param headerTotalOffset 标题偏移
     * @param column        列偏移数
     * @param property      当前属性的字段描述信息
     * @param styles        样式数据
     * @param wb            工作簿
     * @param sheet         工作表
     * @param dataWriterFormat  生成excel数据结构对象
     * @param titleRow      当前标题行
     * @param mergeFirstColMap  合并列数对象
     * @param mergeLastColMap   合并列数对象
     * @param fieldDescRow  当前字段说明行
     * @param nameRow       当前字段名称行
     * @param dropSheet     下拉菜单
     * @param currentEntityColumnCount 当前实体列数
     * @return 列偏移数
     */
    private static int dealMultipleColumnsField(ExportHeaderWriterFormat format, String fieldKey, int headerTotalOffset, int column,
        Map<String, Object> property, ExportSheetStyle styles, SXSSFWorkbook wb, SXSSFSheet sheet, ExportDataWriterFormat dataWriterFormat,
        SXSSFRow titleRow, Map<String, MergeColBO> mergeFirstColMap, Map<String, MergeColBO> mergeLastColMap, SXSSFRow fieldDescRow, SXSSFRow nameRow,
        SXSSFSheet dropSheet, AtomicInteger currentEntityColumnCount) {
        Object inputType = property.get("InputType");
        boolean mustInput = Boolean.TRUE.equals(property.get("MustInput"));
        String mainEntityName = format.getBelongEntityName();
        boolean needMerge = styles.isExistMergeCol(mainEntityName);
        // Split column keys, display names and descriptions are looked up by field key; when keys
        // exist, the description list must exist too, because its size is read in the loop.
        List<String> splitCols = format.getFlexColumn().get(fieldKey);
        List<String> splitColDisplayNames = format.getFlexColumnDisplay().get(fieldKey);
        List<String> splitColDesc = format.getFlexColumnDesc().get(fieldKey);

        // 第一个列偏移
        int splitStartColumn = format.getStartColNumber() + headerTotalOffset;
        // With no split keys, no column is written and the offset comes back unchanged.
        if (splitCols != null) {
            // 在此处理拆分列信息
            for (int j = 0; j < splitCols.size(); j++) {
                // 套一层偏移量
                column = format.getStartColNumber() + headerTotalOffset;
                // Each split key becomes one column, and column is recomputed from the offset on
                // every pass.
                String itemKey = splitCols.get(j);
                String displayName = ExcelUtil.getFinalSplitFieldDisplayName(itemKey, j, property, true, splitColDisplayNames);
                // Only the first split column carries the "*" of a mandatory field, and only that
                // column can get the must-input title style.
                String caption = ((j == 0 && mustInput) ? "*" : "") + displayName;
                // 设置列默认样式
                sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                // 写入字段编号行
                ExcelUtil.createCell(wb, nameRow, column, styles.getTextStyle()).setCellValue(itemKey);
                // Each split key gets its own field entry carrying the parent property's types and
                // its own column.
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                // 平铺多选使用识别类型
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                field.put("imptattr", property.get("imptattr"));
                dataWriterFormat.getFields().put(itemKey, field);

                // 写入标题
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column,
                    (j == 0 && mustInput && styles.isTitleRowDefaultStyle()) ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(mainEntityName,fieldKey));
                cell.setCellValue(caption);
                // 构建批注信息
                if (j < splitColDesc.size()) {
                    // A description is attached only when the list has one at this index.
                    bindCellTip(sheet, cell, column, titleRow.getRowNum(), splitColDesc.get(j));
                }

                // 设置列宽
                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? (int)colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(caption, designatedColWidth));

                // Here DropdownValues is a map from sub-key to values: a key such as "org.name"
                // picks the "name" list, and a key without a dot picks "number"; MulBasedataProp
                // fields get no drop-down.
                Map<String, List<String>> dropdownValues = (Map<String, List<String>>)property.get("DropdownValues");
                if (!"MulBasedataProp".equals(property.get("PropType")) && dropdownValues != null && dropdownValues.size() > 0) {
                    List<String> vals = null;
                    String[] split = itemKey.split("\\.");
                    if (split.length == 1) {
                        vals = dropdownValues.get("number");// 基础资料基本类型
                    } else {
                        vals = dropdownValues.get(split[1]);
                    }
                    // Uses the offset before it is incremented, so the validation lands on this
                    // column.
                    createDropDownSheet(sheet, dropSheet, format, headerTotalOffset, vals, dropSheet.getSheetName() + "!$%s$%d:$%s$%d", format.getDropDownStartIndex());
                }

                // 列偏移数加1
                headerTotalOffset++;
                currentEntityColumnCount.getAndIncrement();
            }
        }

        // 构建分组合并所需要的数据
        ExcelUtil.buildMergeInfo(splitStartColumn, column, needMerge, mergeFirstColMap, mergeLastColMap, fieldKey);

        // The returned offset includes one step per split column written.
        return headerTotalOffset;
    }

    /**
     * 将下拉数据写入下拉列表Sheet页，并为对应列添加数据校验
     * 
     * @param sheet
     *            工作表
     * @param format
     *            表头结构信息
     * @param offset
     *            列偏移数
     * @param inputValuesList
     *            列对应的下拉项
     */
    private static void createDropDownSheet(SXSSFSheet sheet, SXSSFSheet dropSheet, ExportHeaderWriterFormat format, int offset,
        List<String> inputValuesList, String formatString, int startRow) {
        // Without values, no drop-sheet cells and no validation are created.
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        // 写入数据源
        int currCol = format.getStartColNumber() + offset;
        // Values go into the drop sheet at the same column index as the target column, in rows 0
        // to n-1.
        for (int k = 0; k < inputValuesList.size(); k++) {
            ExcelUtil.getRow(dropSheet, k).createCell(currCol).setCellValue(inputValuesList.get(k));
        }
        // 根据列序号，获取列号，如A列基准
        String currColLabel = getColumnLabel(currCol + 1);
        // getColumnLabel is 1-based, so currCol 2 gives "C".
        DataValidationHelper helper = sheet.getDataValidationHelper();
        format.getRowStartIndex();
        // The list applies to rows startRow through 10000 of that column.
        CellRangeAddressList addressList = new CellRangeAddressList(startRow, 10000, currCol, currCol);
        // Rows 1 to n in the formula match drop-sheet rows 0 to n-1; e.g. three values in column 2
        // give "drop!$C$1:$C$3".
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // For the XSSF implementation an error box is also shown when a typed value is not in the
        // list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * 绑定单元格批注。
     * 
     * @param sheet
     * @param cell
     * @param colSeq
     * @param rowSeq
     * @param tip
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // 如果批注信息为空，则不设置提示信息。
        if (StringUtils.isBlank(tip)) {
            // A blank tip adds no comment.
            return;
        }
        SXSSFDrawing patriarch = sheet.createDrawingPatriarch();
        // The anchor's start and end are both the target cell; the box size is set through VML
        // below.
        Comment comment =
            patriarch.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);

        // 自动调整批注的尺寸
        XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions)sheet).getVMLDrawing(false);
        // The VML shape of the comment just created is found by row and column, and
        // "mso-fit-shape-to-text:t" is appended to its text box style so the box fits the text;
        // the sheet must be castable to OoxmlSheetExtensions.
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray(0);
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");

    }

    /**
     * Writes the whole instruction into column 0 of the instruction row, and only when the entity
     * starts at column 0; otherwise it returns null and writeHeader merges nothing.
     */
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow commentRow, ExportHeaderWriterFormat format, String instruction,
        ExportSheetStyle styles, int offset, List<String> maxLineStr) {
        if (format.getStartColNumber() + offset == 0) { // 第一列
            StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            // Changes the shared highlight style object itself, so every cell using it, including
            // the marker texts, gets top alignment and wrapping.
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
            cell.setCellValue(tips.toString());
            return cell;
        }
        return null;
    }

    /**
     * Splits the instruction on "\n", joins the lines with CRLF, adds a longest line to maxLineStr
     * and makes the row tall enough for all lines.
     */
    public static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);

        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }
        int tipLineCount = addTips(strb, tips);
        // 找到最长串
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            // The comparator never returns 0; for equal lengths it returns -1, so max keeps the
            // later of two equally long lines.
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        maxLineStr.add(maxLengthStr.orElse(""));
        // Height is the line count times the default row height, e.g. three lines at 15 points
        // give 45 points.
        commentRow.setHeightInPoints((tipLineCount * commentRow.getSheet().getDefaultRowHeightInPoints()));
        return strb;
    }

    /**
     * Appends each line followed by CRLF, then removes the final CRLF and returns the line count;
     * tips must be non-empty, or the delete start would be negative.
     */
    public static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Converts a 1-based column number to letters in bijective base 26: 1 is "A", 26 is "Z", 27 is
     * "AA", 28 is "AB" and 703 is "AAA".
     */
    public static String getColumnLabel(int columnNo) {
        // Zero and negative numbers throw.
        if (columnNo < 1) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder(5);

        // The lowest digit runs from 1 to 26, and a remainder of 0 stands for "Z" with digit value
        // 26.
        int x = columnNo % 26;
        if (x == 0) {
            sb.append('Z');
            x = 26;
        } else {
            sb.append(sources[x - 1]);
        }
        // Subtracting the digit and dividing by 26 leaves the higher digits, and minus 1 makes
        // each one 0-based. Trace for 28: x = 2 gives "B", then (28 - 2) / 26 - 1 = 0 gives "A",
        // and the next value -1 ends the loop.
        while ((columnNo = (columnNo - x) / 26 - 1) > -1) {
            x = columnNo % 26;
            sb.append(sources[x]);
        }

        // Letters were appended lowest first, hence the reverse.
        return sb.reverse().toString();

    }

    /**
     * 写一行表数据。
     * 
     * @deprecated
     * @param wb
     * @param sheet
     * @param styles
     * @param data
     * @param rowIndex
     * @param format
     * @param existAttachments
     * @param attachment
     * @param fillParent
     * @return 写入的行数
     */
    @Deprecated
    @ExcludeFromJacocoGeneratedReport
    public static int writeData(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, JSONObject data, int rowIndex, ExportHeaderWriterFormat format,
        boolean existAttachments, String attachment, boolean fillParent) {
        // Reads the rows that writeHeader stored through styles.reference, so a header must be
        // written first.
        SXSSFRow entityRow = styles.getEntityRow();
        SXSSFRow nameRow = styles.getNameRow();
        // Data starts no higher than row 4.
        if (rowIndex < 4) {// 行坐标从0开始
            rowIndex = 4;
        }
        SXSSFRow row = ExcelUtil.getRow(sheet, rowIndex);
        int flexRowCount = 0, flexColCount = 0;
        String lastFieldName = null, fieldName, entityName;
        int startCol = format.getStartColNumber();

        // The scan ends at the next column whose entity-row cell has text, which is the next
        // entity's start, or at the end of the field-key row, so only this entity's columns are
        // filled.
        int last = getLastCellNum(sheet, entityRow, startCol + 1, nameRow.getLastCellNum());
        // Stops early at the first column with no field-key cell.
        while (startCol < last && nameRow.getCell(startCol) != null) {
            String fullName = nameRow.getCell(startCol).getStringCellValue();
            fieldName = fullName;
            if (StringUtils.isNotBlank(fullName)) {
                // The property key is the part of the field key before the first dot, with a
                // trailing "_id" turned back into ".id": "org_id" becomes "org.id", and
                // "dept.name" becomes "dept".
                fieldName = fullName.split("\\.")[0];
                if (fieldName.endsWith("_id")) {
                    fieldName = fieldName.substring(0, fieldName.length() - 3) + ".id";
                }
            }
            // Counts consecutive columns that share a property, e.g. "org.number" then "org.name"
            // give 0 and 1; this index picks the DataKey entry for split columns.
            if (fieldName.equals(lastFieldName)) {
                flexColCount++;
            } else {
                lastFieldName = fieldName;
                flexColCount = 0;
            }
            Map<String, Object> property = format.getProperties().get(fieldName);
            Object dataKeyObj = property.get("DataKey");
            Object inputType = property.get("InputType");
            // id inputs read the record's "id"; all others read the property key.
            Object dataObj = "id".equals(inputType) ? data.get("id") : data.get(fieldName);// 和字段编码一样
            String val = "";
            if (dataObj == null) {
                val = "";
            } else if (dataObj instanceof Boolean) {
                // Booleans become localized yes or no text.
                val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", HiesCommonRes.GenImportTplHeaderWriter_2.resId(), "hrmp-hies-common") // 是
                    : ResManager.loadKDString("否", HiesCommonRes.GenImportTplHeaderWriter_3.resId(), "hrmp-hies-common");// 否
            } else if (dataObj instanceof BigDecimal) {
                // BigDecimal values are written without an exponent.
                val = ((BigDecimal)dataObj).toPlainString();
            } else if (StringUtils.isBlank(dataKeyObj)) {
                // With no DataKey, the value is used as text. When InputType is a JSON array of
                // "label # value" items, matching values are swapped for labels: with "Male # 1"
                // and "Female # 2", "2" gives "Female", and for MulComboProp "1,2" gives
                // "Male,Female"; with no match the raw text stays.
                val = dataObj.toString();
                if (inputType instanceof JSONArray) {
                    JSONArray inputArrType = (JSONArray)inputType;
                    List<String> valDesc = new ArrayList<>();
                    List<String> valSplit = Arrays.asList(val.split(","));
                    String propType = (String)property.get("PropType");
                    for (int i = 0; i < inputArrType.size(); i++) {
                        String[] item = inputArrType.getString(i).split(" # ", -1);
                        if (item.length > 1 && ("MulComboProp".equals(propType) ? valSplit.contains(item[1]) : item[1].equals(val))) {
                            valDesc.add(item[0]);
                        }
                    }
                    if (!valDesc.isEmpty()) {
                        val = String.join(",", valDesc);
                    }
                }
            } else if (dataObj instanceof Map) {
                String dataKey = "";
                // For map values, DataKey is either a string or a JSON array indexed by
                // flexColCount.
                if (dataKeyObj instanceof String) {
                    dataKey = (String)dataKeyObj;
                } else if (dataKeyObj instanceof JSONArray && ((JSONArray)dataKeyObj).size() > 0) {
                    dataKey = (String)((JSONArray)dataKeyObj).get(flexColCount);
                }
                // A dotted key walks nested maps, e.g. "org.name" reads
                // map.get("org").get("name"); the walk stops at the first non-map value, which is
                // cast to String.
                if (dataKey.indexOf(".") >= 0) {
                    String[] dkeys = dataKey.split("\\.");
                    Object tempVal = ((Map<String, Object>)dataObj).get(dkeys[0]);
                    int i = 1;
                    for (; i < dkeys.length && (tempVal instanceof Map); i++) {
                        tempVal = ((Map<String, Object>)tempVal).get(dkeys[i]);
                    }
                    val = (String)tempVal;
                } else {
                    Object dataVal = ((Map<String, Object>)dataObj).get(dataKey);
                    // Flex maps fill several columns from startCol: each entry writes its key,
                    // then number and name for a map value, or else an empty column and the key
                    // again; the scan then jumps 24 columns.
                    if ("flex".equals(inputType)) {
                        // 动态属性独立概念
                        HashMap<String, Object> flexData = (HashMap<String, Object>)dataObj;
                        int flexStartCol = startCol;
                        for (Map.Entry<String, Object> entry : flexData.entrySet()) {
                            ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(entry.getKey());
                            flexStartCol++;
                            Object flexValue = entry.getValue();
                            if (flexValue instanceof Map) {
                                Map<String, Object> flexMap = (Map<String, Object>)flexValue;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle())
                                    .setCellValue(flexMap.get("number") == null ? "" : flexMap.get("number").toString());
                                flexStartCol++;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle())
                                    .setCellValue(flexMap.get("name") == null ? "" : flexMap.get("name").toString());
                                flexStartCol++;
                            } else {
                                flexStartCol++;
                                ExcelUtil.createCell(wb, row, flexStartCol, styles.getTextStyle()).setCellValue(entry.getKey());
                                flexStartCol++;
                            }
                        }
                        startCol += 24;
                        continue;
                    }
                    // Multilingual fields read the entry named by the second part of the field
                    // key, e.g. "name.en" reads "en".
                    if ("multilang".equals(inputType)) {// 多语言字段
                        dataVal = ((Map<String, Object>)dataObj).get(fullName.split("\\.")[1]);
                    }
                    val = (dataVal == null ? "" : dataVal + "");
                }
            } else if (dataObj instanceof List) {
                // List values are joined with commas, and map items are read through get with the
                // dotted DataKey; with a DataKey array of two or more entries, ".name" columns use
                // the second entry and other columns the first.
                if (dataObj != null && !((List<String>)dataObj).isEmpty()) {
                    String dataKey = "";
                    if (dataKeyObj instanceof String) {
                        dataKey = (String)dataKeyObj;
                    } else if (dataKeyObj instanceof JSONArray) {
                        if (((JSONArray)dataKeyObj).size() > 1) {
                            dataKey = fullName.endsWith(".name") ? ((JSONArray)dataKeyObj).getString(1) : ((JSONArray)dataKeyObj).getString(0);
                        }
                    }
                    List<Object> listData = (List<Object>)dataObj;
                    String[] subKeys = dataKey.split("\\.");
                    StringBuilder buf = new StringBuilder(StringUtils.isEmpty(val) ? "" : val);
                    for (Object item : listData) {
                        buf.append(',').append(item instanceof Map ? get((Map<String, Object>)item, subKeys) : item);
                    }
                    val = buf.toString();
                    // Removes the comma written before the first item.
                    if (val.startsWith(",")) {
                        val = val.substring(1);
                    }
                }
            }
            // The cell is written by input type: time values are seconds cast to int and shown as
            // HH:mm:ss, while date and datetime values are written as the raw string with a date
            // style.
            if ("time".equals(inputType)) {
                ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(formatTimeStr((int)dataObj));
            } else if ("date".equals(inputType)) {
                ExcelUtil.createCell(wb, row, startCol, styles.getDateStyle()).setCellValue((String)dataObj);
            } else if ("datetime".equals(inputType)) {
                ExcelUtil.createCell(wb, row, startCol, styles.getDatetimeStyle()).setCellValue((String)dataObj);
            } else if ("decimal".equals(inputType)) {// 数值型
                log.info("--------dataObj:" + JSON.toJSONString(dataObj));
                BigDecimal decimal = null;
                JSONObject dataMap = null;
                // A decimal given as a map uses its "result" entry, and the map also feeds the
                // cell style; a blank value writes no cell.
                if (dataObj instanceof Map) {
                    dataMap = (JSONObject)JSONObject.toJSON(dataObj);
                    decimal = new BigDecimal(dataMap.getOrDefault(RESULT, 0).toString());
                } else if (StringUtils.isNotBlank(dataObj)) {
                    decimal = new BigDecimal(dataObj.toString());
                }
                // More than 15 significant digits are written as text so that no digit is lost to
                // double precision; shorter values are written as numbers.
                if (decimal != null && isBigDecimal(decimal.toPlainString())) {
                    ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(decimal.toPlainString());
                } else if (decimal != null) {
                    ExcelUtil.createCell(wb, row, startCol, styles.getDecimalStyle(wb, dataMap)).setCellValue(decimal.doubleValue());
                }
            } else {
                ExcelUtil.createCell(wb, row, startCol, styles.getTextStyle()).setCellValue(val);
            }
            startCol++;
        }
        if (existAttachments && StringUtils.isNotBlank(attachment)) {
            // The attachment cell goes one column past the field-key row's getLastCellNum, which
            // is already one past the last cell, so one column stays empty; its text is the
            // attachment path plus a localized suffix plus the record id, set as a FILE hyperlink
            // with a tip comment.
            SXSSFCell cell = ExcelUtil.createCell(wb, row, nameRow.getLastCellNum() + 1, styles.getTextStyle());
            String zip_attach_url =
                attachment.concat(ResManager.loadKDString("_附件/pk-", HiesCommonRes.GenImportTplHeaderWriter_9.resId(), "hrmp-hies-common")).concat(data.getString("id"));
            cell.setCellValue(zip_attach_url);
            XSSFHyperlink link = (XSSFHyperlink)wb.getCreationHelper().createHyperlink(HyperlinkType.FILE);
            // 设置 超链接 url路径
            link.setAddress(zip_attach_url);
            cell.setHyperlink(link);
            bindCellTip(sheet, cell, nameRow.getLastCellNum() + 1, rowIndex,
                ResManager.loadKDString("预览时请将附件压缩包解压为当前目录下的同名文件夹", HiesCommonRes.GenImportTplHeaderWriter_4.resId(), "hrmp-hies-common"));
            cell.setCellStyle(styles.getHlinkStyle());
        }
        int maxOffset = 0;
        for (ExportHeaderWriterFormat wr : format.getNext()) {
            // The child's key is the entity-row text after " # " at the child's start column.
            entityName = entityRow.getCell(wr.getStartColNumber()).getStringCellValue();
            if (entityName != null) {
                entityName = entityName.split(" # ")[1];
            }
            // 数据中不存在子实体对应的key则跳过
            if (!data.containsKey(entityName)) {
                continue;
            }
            JSONArray subData = data.getJSONArray(entityName);
            int offset = 0;
            // Child records stack downward from this row; a record that reports no rows still
            // takes one.
            for (int i = 0; i < subData.size(); i++) {
                int subOffset = writeData(wb, sheet, styles, subData.getJSONObject(i), rowIndex + offset, wr, false, null, fillParent);
                if (subOffset == 0) {
                    offset++;
                } else {
                    offset += subOffset;
                }
            }
            // maxOffset is the tallest child block, since children sit side by side in separate
            // columns.
            if (maxOffset < offset) {
                maxOffset = offset;
            }
        }
        int rowCount = Math.max(flexRowCount, maxOffset);
        // 用当前行数据填充后续行
        if (fillParent) {
            // With fillParent, this row is copied into the rowCount - 1 rows below it, so parent
            // values repeat beside each child record.
            for (int i = 1; i < rowCount; i++) {
                fillRow(wb, sheet, styles, format, nameRow, row, ExcelUtil.getRow(sheet, rowIndex + i));
            }
        }
        // Returns 0 when no child rows were written, and a recursive caller counts that as one
        // row.
        return rowCount;
    }

    /**
     * @param time time为从0时刻开始的秒数；则time/3600得到小时数；(time - 小时数*3600)/60得到分钟数；((time - 小时数*3600) - 分钟数*60)得到秒数
     * @return 生成时分秒格式字符
     */
    @ExcludeFromJacocoGeneratedReport
    public static String formatTimeStr(int time) {
        // Negative input gives null.
        if (time < 0) {
            return null;
        }
        // Seconds, minutes and hours are split off with % and /, and hours wrap at 24: 3725 gives
        // "01:02:05", and 90000 gives "01:00:00".
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour = (time /= 60) % 24;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 填充行：将 row 中的单元格复制到 nextRow。
     *
     * @param wb
     * @param sheet
     * @param styles
     * @param format
     * @param nameRow
     * @param row
     * @param nextRow
     */
    @ExcludeFromJacocoGeneratedReport
    public static void fillRow(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportHeaderWriterFormat format, SXSSFRow nameRow, SXSSFRow row,
        SXSSFRow nextRow) {
        // Date-formatted numeric cells are copied as text in this pattern, using the default time
        // zone.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int startCol = format.getStartColNumber();
        // Copies only this entity's columns, bounded the same way as in writeData.
        int last = getLastCellNum(sheet, styles.getEntityRow(), startCol + 1, nameRow.getLastCellNum());

        while (startCol < last) {
            Cell oldCell = row.getCell(startCol);
            // Missing cells are skipped.
            if (oldCell == null) {
                startCol++;
                continue;
            }
            // The new cell takes the old cell's style; cell types not handled below keep only that
            // style.
            Cell newCell = ExcelUtil.createCell(wb, nextRow, startCol, oldCell.getCellStyle());
            if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.STRING)) {
                newCell.setCellValue(oldCell.getStringCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.NUMERIC)) {
                if (DateUtil.isCellDateFormatted(oldCell)) {
                    Date dt = DateUtil.getJavaDate(oldCell.getNumericCellValue());
                    newCell.setCellValue(sFormat.format(dt));
                } else {
                    newCell.setCellValue(oldCell.getNumericCellValue());
                }
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.BOOLEAN)) {
                newCell.setCellValue(oldCell.getBooleanCellValue());
            } else if (ExcelHelper.cellEqual(oldCell.getCellType(), CellType.FORMULA)) {
                // A formula cell is copied as its formula text in a string value, not as a live
                // formula.
                newCell.setCellValue(oldCell.getCellFormula());
            }
            startCol++;
        }
    }

    /**
     * Walks every key except the last through nested maps and returns the last key's value; e.g.
     * keys "org" and "name" return map.get("org").get("name"), so each intermediate value must be
     * a map.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object get(Map<String, Object> map, String[] keys) {
        Map<String, Object> tempMap = map;
        for (int i = 0; i < keys.length - 1; i++) {
            tempMap = (Map<String, Object>)tempMap.get(keys[i]);
        }
        return tempMap.get(keys[keys.length - 1]);
    }

    /**
     * 通过实体行获取下一个实体的起始列，若不存在则返回 last
     * @param sheet
     * @param entityRow
     * @param col
     * @param last
     * @return 列号
     */
    @ExcludeFromJacocoGeneratedReport
    public static int getLastCellNum(SXSSFSheet sheet, SXSSFRow entityRow, int col, short last) {
        // Returns the first column from col to last - 1 whose entity-row cell has non-blank text,
        // or last when there is none.
        for (; col < last; col++) {
            SXSSFCell cell = entityRow.getCell(col);
            String nextEntityName = cell == null ? null : cell.getStringCellValue();
            if (StringUtils.isNotBlank(nextEntityName)) {
                return col;
            }
        }
        return last;
    }

    /**
     * 长度大于15作为判断标准
     * @param decimalStr
     * @return 是否超出长度
     */
    @ExcludeFromJacocoGeneratedReport
    public static boolean isBigDecimal(String decimalStr) {
        // Counts significant characters: with a dot, trailing fractional zeros and the dot itself
        // are not counted, and a leading minus is removed.
        int i = decimalStr.lastIndexOf('.');
        int j = decimalStr.length();
        if (i >= 0) {
            j--;
            // E.g. "100.00" has length 6, and j stops at the dot index 3, giving 3 digits.
            while (j > i && decimalStr.charAt(j) == '0') {
                j--;
            }
        }
        // 是否为负数
        if (decimalStr.startsWith("-")) {
            // The minus sign is not a digit.
            j--;
        }
        // "12345678901234.56" counts 16 and returns true, while "-1.50" counts 2.
        return j > 15;
    }
}
