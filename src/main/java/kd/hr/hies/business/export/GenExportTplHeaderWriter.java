/*
 * Writes the title row of an export template into a streaming POI sheet, and records a field
 * descriptor for each written column in an ExportDataWriterFormat. writeHeader walks the format's
 * fields from left to right. For each one it sets the column's default style from the field's
 * InputType, writes the title cell and its width, and advances a running column offset. Fields
 * that span several columns go to dealMultipleColumnsField, which writes one column per split
 * item; for basedata fields, setF7FieldInputType and isF7BaseData choose a baseDataFormat or
 * InputType. Merge groups are tracked by their first and last field and merged once the row is
 * written. Child formats are then written recursively into new data formats added to the parent's
 * next list.
 */
package kd.hr.hies.business.export;

import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.ExcelUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * describe:导出模板 写头部
 *
 */
@ExcludeFromJacocoGeneratedReport
public class GenExportTplHeaderWriter {

    private static final Log log = LogFactory.getLog(GenExportTplHeaderWriter.class);

    /**
     * 写头
     *
     * @param wb                SXSSFWorkbook
     * @param sheet             SXSSFSheet
     * @param styles            ExportSheetStyle
     * @param format            ExportHeaderWriterFormat
     * @param preOffset         上一个列偏移量
     * @param templateData      DynamicObject
     * @param dataWriterFormat  ExportDataWriterFormat
     * @param existMergeCol     boolean
     * @return int 当前实体的列偏移量
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                  ExportHeaderWriterFormat format, int preOffset, DynamicObject templateData,
                                  ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        //行索引
        int rowIndex = 0;
        //实体名称
        String belongEntityName = format.getBelongEntityName();
        // merge cols
        int mergeRow = 0;
        // 如果有合并行，则行号要加1
        if (existMergeCol) {
            // With a merge row, the merge cells go on row 0 and titles on row 1 (mergeRow = 0,
            // rowIndex becomes 1); without one, titles sit on row 0.
            mergeRow = rowIndex++;
        }
        //是否存在
        boolean needMerge = styles.isExistMergeCol(belongEntityName);
        // Each custom merge is indexed by both its first and its end field name, so a field can be
        // matched as either edge of a group while the columns are written.
        Map<String, MergeColBO> mergeFirstColMap = new HashMap<>(4);
        Map<String, MergeColBO> mergeLastColMap = new HashMap<>(4);
        if (needMerge) {
            Table<String, String, String> customFieldMerges = styles.getCustomFieldMerges();
            Map<String, String> fieldMap = customFieldMerges.row(belongEntityName);
            MergeColBO mergeColBO;
            for (Map.Entry<String, String> item : fieldMap.entrySet()) {
                mergeColBO = new MergeColBO(item.getKey(), item.getValue(), mergeRow, mergeRow);
                String firstField = mergeColBO.getFirstField();
                String endField = mergeColBO.getEndField();
                mergeFirstColMap.put(firstField, mergeColBO);
                mergeLastColMap.put(endField, mergeColBO);
            }
        }
        // create title
        SXSSFRow titleRow = ExcelUtil.getRow(sheet, rowIndex);
        // offset counts from preOffset, so the sheet column of a field is getStartColNumber() +
        // offset, and the value returned by this method still includes preOffset.
        int offset = preOffset;
        int titleStartCol = format.getStartColNumber() + offset;
        for (int i = 0; i < format.getFields().size(); i++) {
            int column = format.getStartColNumber() + offset;
            String displayName = "";
            String fieldName = format.getFields().get(i);
            Map<String, Object> property = format.getProperties().get(fieldName);
            // A field with no property map gets no column, no title and no descriptor, and offset
            // is not advanced for it.
            if (property != null) {
                Object inputType = property.get("InputType");
                if (InputType.ID.equals(inputType) || InputType.PID.equals(inputType)) {
                    // Dots become underscores, and the rest of this iteration uses the new name,
                    // including the key of the field descriptor and the style lookups.
                    fieldName = fieldName.replace('.', '_');
                    sheet.setDefaultColumnStyle(column, styles.getDefContentTextStyle(belongEntityName, fieldName));
                } else if (InputType.TIME.equals(inputType)) {
                    sheet.setDefaultColumnStyle(column, styles.getDateCusStyle("time", belongEntityName, fieldName));
                } else if (InputType.DATE.equals(inputType)) {
                    String mask = styles.getMask(belongEntityName, fieldName);
                    // A year-only mask gets a numeric style with pattern "#" instead of a date
                    // style, so the column holds a plain whole number.
                    if ("yyyy".equalsIgnoreCase(mask)) {
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName,
                                "#"));
                    } else {
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDateStyle(belongEntityName, fieldName));
                    }
                } else if (InputType.DATETIME.equals(inputType)) {
                    String mask = styles.getMask(belongEntityName, fieldName);
                    if ("yyyy".equalsIgnoreCase(mask)) {
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName,
                                "#"));
                    } else {
                        sheet.setDefaultColumnStyle(column, styles.getDefContentDatetimeStyle(belongEntityName, fieldName));
                    }
                } else if (InputType.DECIMAL.equals(inputType)) {
                    Map dataMap = (Map) property.get("DecimalFormat");
                    if (MapUtils.isNotEmpty(dataMap)) {
                        // This writes into the map held by the property itself, copying its
                        // precision into scale before the decimal style is built from it.
                        dataMap.put("scale", dataMap.get("precision"));
                    }
                    sheet.setDefaultColumnStyle(column, styles.getDefContentDecimalStyle(belongEntityName, fieldName,
                            dataMap));
                } else if (ExcelUtil.multipleColumnsField(inputType)) {
                    // The helper writes every split column and returns the offset already advanced
                    // past them, so continue skips the single-column steps and the offset++ below.
                    offset = dealMultipleColumnsField(format, fieldName, offset, column, property, styles, wb, sheet,
                            dataWriterFormat, titleRow, mergeFirstColMap, mergeLastColMap);
                    continue;
                } else {
                    sheet.setDefaultColumnStyle(column, styles.getDefContentTextStyle(belongEntityName, fieldName));
                }
                displayName = ExcelUtil.getFinalFieldDisplayName(property);
                // merge cols
                ExcelUtil.buildMergeInfo(column, column, needMerge, mergeFirstColMap, mergeLastColMap, fieldName);
                // ExportTemplateInfo fields
                Map<String, Object> field = new HashMap<>(Maps.newHashMapWithExpectedSize(3));
                // The descriptor keeps the absolute sheet column in ColumnSeq, so the data writer
                // can place values without working the offset out again.
                field.put("PropType", property.get("PropType"));
                field.put("InputType", inputType);
                field.put("ColumnSeq", column);
                field.put("Prop", property.get("Prop"));
                dataWriterFormat.getFields().put(fieldName, field);
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, column, styles.getHeadTextStyle(belongEntityName,
                        fieldName));
                cell.setCellValue(displayName);
                Object colWidth = property.get("ColWidth");
                // Only an Integer ColWidth is used; any other type or a missing value gives 0 to
                // calcColumnWidth.
                int designatedColWidth = (colWidth instanceof Integer) ? (int) colWidth : 0;
                //列宽
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(displayName, designatedColWidth));
                offset++;
            }
        }
        // 结束列
        int titleEndCol = format.getStartColNumber() + offset - 1;
        //标题合并
        ExcelUtil.doMerge(sheet, styles, titleEndCol, mergeFirstColMap, titleRow, titleStartCol, existMergeCol);
        // Children are written after all of this entity's own columns, each with a fresh data
        // format carrying its entity name and its main-entity and entry flags.
        for (ExportHeaderWriterFormat wr : format.getNext()) {
            ExportDataWriterFormat dataWriterFormatnext = new ExportDataWriterFormat();
            dataWriterFormatnext.setEnityName(wr.getEnityName());
            dataWriterFormatnext.setMainEntity(wr.isMainEntity());
            dataWriterFormatnext.setEntryentity(wr.isEntryentity());
            // Each child entity gets the same preOffset. Only the width the child adds (its result
            // minus preOffset) is added on, as in the import writer. For example, with preOffset 1,
            // a parent with 3 columns and a child with 2, the result is 1 + 3 + 2 = 6.
            offset += writeHeader(wb, sheet, styles, wr, preOffset, templateData, dataWriterFormatnext, existMergeCol)
                    - preOffset;
            dataWriterFormat.getNext().add(dataWriterFormatnext);
        }
        // The result is preOffset plus this entity's columns plus every child's columns.
        return offset;
    }

    /**
     * Writes one title column per split item listed in the flex column map under fieldName, and
     * returns offset advanced by the number of items. If no list is stored for fieldName, no
     * columns are written and offset comes back unchanged.
     */
    private static int dealMultipleColumnsField(ExportHeaderWriterFormat format, String fieldName, int offset, int column,
                                                Map<String, Object> property, ExportSheetStyle styles, SXSSFWorkbook wb,
                                                SXSSFSheet sheet, ExportDataWriterFormat dataWriterFormat,
                                                SXSSFRow titleRow, Map<String, MergeColBO> mergeFirstColMap,
                                                Map<String, MergeColBO> mergeLastColMap) {
        String sourceInputType = (String) property.get("InputType");
        String mainEntityName = format.getBelongEntityName();
        boolean needMerge = styles.isExistMergeCol(mainEntityName);
        List<String> splitCols = format.getFlexColumn().get(fieldName);
        // Display names are stored in a separate map keyed by the same field name and are passed,
        // along with the index j, to work out each split title.
        List<String> splitColDisplayNames = format.getFlexColumnDisplay().get(fieldName);
        // The first split column is saved so that the merge info below can cover the whole run
        // from this column to the last one written.
        int splitStartColumn = format.getStartColNumber() + offset;
        if (splitCols != null) {
            for (int j = 0; j < splitCols.size(); j++) {
                column = format.getStartColNumber() + offset;
                String itemKey = splitCols.get(j);
                String displayName = ExcelUtil.getFinalSplitFieldDisplayName(itemKey, j, property, false,
                        splitColDisplayNames);
                // Each split column gets the plain text style, whatever the InputType of its
                // source field is.
                sheet.setDefaultColumnStyle(column, styles.getTextStyle());
                // ExportTemplateInfo fields
                Map<String, Object> field = Maps.newHashMapWithExpectedSize(16);
                field.put("PropType", property.get("PropType"));
                field.put("InputType", sourceInputType);
                field.put("ColumnSeq", column);
                IDataEntityProperty fldProperty = (IDataEntityProperty) property.get("Prop");
                field.put("Prop", fldProperty);
                if (InputType.BASEDATA.equalsIgnoreCase(sourceInputType)) {
                    setF7FieldInputType(field, itemKey, fldProperty, property);
                }
                // Split columns are keyed by their own item key rather than by fieldName, so each
                // split item has its own descriptor.
                dataWriterFormat.getFields().put(itemKey, field);
                SXSSFCell cell = ExcelUtil.createCell(wb, titleRow, format.getStartColNumber() + offset,
                        styles.getHeadTextStyle(mainEntityName, fieldName));
                cell.setCellValue(displayName);
                Object colWidth = property.get("ColWidth");
                int designatedColWidth = (colWidth instanceof Integer) ? (int) colWidth : 0;
                sheet.setColumnWidth(column, ExcelUtil.calcColumnWidth(displayName, designatedColWidth));
                offset++;
            }
        }
        // merge cols
        ExcelUtil.buildMergeInfo(splitStartColumn, column, needMerge, mergeFirstColMap, mergeLastColMap, fieldName);
        return offset;
    }

    /**
     * Takes the last dot-separated segment of itemKey and checks, case-insensitively, whether the
     * basedata type behind fldProperty has a property of that name that is itself a basedata
     * field. For example, "org.parent" checks "parent". fldProperty is cast to IBasedataField, so
     * it must be one.
     */
    private static boolean isF7BaseData(IDataEntityProperty fldProperty, String itemKey) {
        String[] split = StringUtils.split(itemKey, ".");
        String towKey = split[split.length - 1];
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
        for (IDataEntityProperty refProp : type.getProperties()) {
            if (refProp instanceof IBasedataField) {
                if (refProp.getName().equalsIgnoreCase(towKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses how one split column of a basedata field is written. A nested basedata reference
     * gets baseDataFormat "name". An item key equal to the field's own name gets "number_name".
     * Any other key is looked up in the field's f7Prop map by its second segment, and the
     * InputType is overwritten from the class of that property.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void setF7FieldInputType(Map<String, Object> field, String itemKey, IDataEntityProperty fldProperty,
                                            Map<String, Object> property) {
        if (isF7BaseData(fldProperty, itemKey)) {
            field.put("baseDataFormat", "name");
        } else if (fldProperty.getName().equalsIgnoreCase(itemKey)) {
            field.put("baseDataFormat", "number_name");
        } else {
            Map<String, IDataEntityProperty> f7ReferAttrsProp = (Map<String, IDataEntityProperty>) property.get("f7Prop");
            String[] split = StringUtils.split(itemKey, ".");
            // For "org.createtime" the key is "createtime"; a missing entry is null, fails every
            // instanceof check and falls through to "varchar".
            IDataEntityProperty prop = f7ReferAttrsProp.get(split[1]);
            // The checks run in this order and the first matching class wins; the strings written
            // equal the InputType constants.
            if (prop instanceof TimeProp) {
                field.put("InputType", "time");
            } else if (prop instanceof DateProp) {
                field.put("InputType", "date");
            } else if (prop instanceof DateTimeProp) {
                field.put("InputType", "datetime");
            } else if (prop instanceof ComboProp) {
                field.put("InputType", "dropdownList");
            } else {
                field.put("InputType", "varchar");
            }
        }
    }

}
