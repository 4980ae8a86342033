/*
 * Builds pieces of streamed Excel export sheets: merged header regions, rows and cells, column
 * widths, localized header captions, enabled language codes and an attachment download link. While
 * columns are laid out, buildMergeInfo fills the first and last column numbers into MergeColBO
 * entries. doMerge later hands those entries to mergeCol, which merges each multi-column group
 * header, and then merges every remaining title column vertically with the row above it. Both
 * merge steps use getRow, so a row is only created when it is missing.
 */
package kd.hr.hies.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.inte.api.EnabledLang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.MergeColBO;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

@ExcludeFromJacocoGeneratedReport
public class ExcelUtil {
    private static final Log LOGGER = LogFactory.getLog(ExcelUtil.class);
    
    /**
     * 执行列的合并
     *
     * @param titleEndCol 标题结束列
     * @param titleStartCol 标题开始列
     */
    public static void doMerge(SXSSFSheet sheet, ExportSheetStyle styles, int titleEndCol, Map<String, MergeColBO> mergeFirstColMap, SXSSFRow titleRow, int titleStartCol, boolean existMergeCol){
        // When the sheet has no merge columns, nothing is merged and no title cell is copied
        // upward.
        if(!existMergeCol){
            return;
        }
        Set<Integer> mergeColeds;
        if(MapUtils.isNotEmpty(mergeFirstColMap)){
            //合并列
            mergeColeds = mergeCol(sheet, styles, mergeFirstColMap);
        }else{
            // With no group definitions, the set starts empty, so every title column in the range
            // gets a vertical merge.
            mergeColeds=new HashSet<>(8);
        }
        //执行标题行的合并
        int mergeEndRow = titleRow.getRowNum();
        // The title row needs a row above it: a title row at index 3 merges rows 2 to 3 for each
        // column.
        int mergeStartRow = mergeEndRow -1;
        while (titleStartCol <= titleEndCol) {
            // Set.add returns false for a column already covered by a group merge, so that column
            // is skipped and keeps its group header.
            if(mergeColeds.add(titleStartCol)){
                // Value and style are copied into the upper row because a merged region shows only
                // its top-left cell.
                SXSSFCell cell = titleRow.getCell(titleStartCol);
                String val = cell.getStringCellValue();
                CellStyle cellStyle = cell.getCellStyle();

                CellRangeAddress cellAddresses = new CellRangeAddress(mergeStartRow, mergeEndRow, titleStartCol, titleStartCol);
                sheet.addMergedRegion(cellAddresses);
                //先创建需要合并的第一个单元格
                SXSSFRow row = ExcelUtil.getRow(sheet, mergeStartRow);
                // createCell replaces any cell already at this column in the upper row.
                cell = row.createCell(titleStartCol);
                cell.setCellValue(val);
                cell.setCellStyle(cellStyle);
            }
            titleStartCol += 1;
        }
    }

    /**
     * Returns the existing row or creates it. A failure is logged with the row index and then
     * rethrown to the caller.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        try {
            SXSSFRow row = sheet.getRow(r);
            if(row == null){
                row = sheet.createRow(r);
            }
            return row;
        } catch (Exception e) {
            LOGGER.info("writeExcel_getRow_exception,r=" + r);
            throw e;
        }
    }

    /**
     * 合并列
     * @param mergeFirstColMap 合并列的第一列集合
     */
    private static Set<Integer> mergeCol(SXSSFSheet sheet, ExportSheetStyle styles, Map<String, MergeColBO> mergeFirstColMap){
        // Collects every column covered by any group, first to last inclusive, so doMerge does not
        // also merge those columns vertically.
        Set<Integer> mergeColeds =new HashSet<>(8);
        mergeFirstColMap.entrySet().forEach(item->{
            MergeColBO mergeColBO=item.getValue();
            // Entries whose last column is not above 0 are skipped. Their columns stay unmarked
            // and are merged vertically instead.
            if(mergeColBO.getLastCol()>0){
                // Columns are marked before the region is added, so if a merge fails here its
                // columns are still left out of the vertical merge. The exception itself is
                // ignored.
                try {
                    //合并列
                    int firstCol=mergeColBO.getFirstCol();
                    int lastCol=mergeColBO.getLastCol();
                    // For example, firstCol 2 and lastCol 5 mark columns 2, 3, 4 and 5.
                    int tempCol=firstCol;
                    mergeColeds.add(firstCol);
                    mergeColeds.add(lastCol);
                    //防止中间列被混入，先标记
                    while (tempCol<lastCol){
                        ++tempCol;
                        mergeColeds.add(tempCol);
                    }
                    //创建合并第一行的单元格
                    int firstRow=mergeColBO.getFirstRow();
                    CellRangeAddress cellAddresses = new CellRangeAddress(firstRow,
                            mergeColBO.getLastRow(), firstCol, lastCol);
                    sheet.addMergedRegion(cellAddresses);
                    // Only the first cell of the region gets the group's value, with the centered
                    // head style.
                    SXSSFRow row = getRow(sheet, firstRow);
                    SXSSFCell cell = row.createCell(firstCol);
                    cell.setCellValue(mergeColBO.getValue());
                    cell.setCellStyle(styles.getHeadTextStyle("CENTER"));
                }catch (Exception e){
                    //ignore me
                }
            }

        });
        return mergeColeds;
    }

    /**
     * 创建合并信息
     */
    public static void buildMergeInfo(int splitStartColumn,int column,boolean needMerge, Map<String, MergeColBO> mergeFirstColMap,Map<String, MergeColBO> mergeLastColMap,String fieldName){
        // If a field is in the first-column map, it only gets its start column here, even when the
        // last-column map also holds it. Otherwise a field in the last-column map gets the current
        // column as its end.
        if(needMerge){
            MergeColBO mergeColBO=mergeFirstColMap.get(fieldName);
            if(ObjectUtils.isNotEmpty(mergeColBO)){
                mergeColBO.setFirstCol(splitStartColumn);
            }else{
                mergeColBO=mergeLastColMap.get(fieldName);
                if(ObjectUtils.isNotEmpty(mergeColBO)){
                    mergeColBO.setLastCol(column);
                }
            }
        }
    }

    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row,
                                 int column, CellStyle style) {
        // Any cell already at this column is replaced. The workbook argument is not read.
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Returns a width in units of 1/256 of a character. A designated width is multiplied by 32.
     * Otherwise the width is the caption's GBK byte length plus 8, times 256: "AB" gives 256 × 10
     * = 2560. The result is capped at 51200, which is 200 characters.
     */
    public static int calcColumnWidth(String caption, int designatedColWidth) {
        if (null == caption) {
            caption = "";
        }
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        try {
            // GBK counts a Chinese character as two bytes and an ASCII character as one. If GBK is
            // unavailable, UTF-8 lengths are used instead.
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        } catch (UnsupportedEncodingException e) {
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 51200);
    }

    /**
     * 获得拆分成多列的字段的最终展示字段名
     */
    public static String getFinalSplitFieldDisplayName(String itemKey, int j, Map<String, Object> property, boolean isImportTpl, List<String> splitColDisplayNames) {
        String inputType = (String)property.get("InputType");
        // j must be a valid index into splitColDisplayNames. That entry is the fallback name for
        // every path.
        String displayName = splitColDisplayNames.get(j);
        String desjson = HIESUtil.trimTplFieldEntitydescription((String)property.get("EntityDescription"));
        try {
            if ("basedata".equals(inputType) && StringUtils.isNotBlank(desjson)) {
                String lastKey = MethodUtil.getLastKey(itemKey);
                Map<String, String> map = (Map) SerializationUtils.fromJsonString(desjson, Map.class);
                // A key without a dot reads the localized caption of the key's last segment in an
                // import template, and of "number_name" otherwise.
                if(!itemKey.contains(".")){
                    lastKey = isImportTpl ? lastKey : "number_name";
                }
                LocaleString lang = (LocaleString)SerializationUtils.fromJsonString(map.get(lastKey), LocaleString.class);
                return StringUtils.isEmpty(lang.getLocaleValue()) ? displayName : lang.getLocaleValue();
            } else {
                // For multilang fields, the source display name inside the split name is replaced
                // with its localized text, so any language suffix is kept.
                if ("multilang".equals(inputType) && StringUtils.isNotBlank(desjson)) {
                    String firstKey = MethodUtil.getLevelOneKey(itemKey);
                    Map<String, String> map = (Map)SerializationUtils.fromJsonString(desjson, Map.class);
                    LocaleString lang = (LocaleString)SerializationUtils.fromJsonString(map.get(firstKey), LocaleString.class);
                    if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                        String sourceDisplayName = (String)property.get("DisplayName");
                        return displayName.replace(sourceDisplayName, lang.getLocaleValue());
                    }
                }

                return displayName;
            }
        } catch (Throwable e) {
            // Any error while parsing or reading the description is logged and yields the fallback
            // split name.
            LOGGER.warn(e);
            return displayName;
        }
    }

    public static List<String> getEnabledLangList() {
        // Returns the number of each enabled language, in the order the service gives them.
        List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
        List<String> langList = new ArrayList<>(enabledLang.size());

        for (EnabledLang lang : enabledLang) {
            langList.add(lang.getNumber());
        }

        return langList;
    }


    /**
     * 是否多列字段字段
     * @return true-多列字段，例如 人员 查询：basedata,多语言：multilang
     */
    public static Boolean multipleColumnsField(Object inputType){
        // Only these four input types count as multi-column. Any other value, including null,
        // returns false.
        return "basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType)||"largetext".equals(inputType);
    }

    /**
     * 获得最终的字段名称
     * @param property 字段信息
     * @return 展示的名称
     */
    public static String getFinalFieldDisplayName(Map<String, Object> property) {
        String displayName = (String)property.get("DisplayName");
        // Falls back to DisplayName only when the description is blank or reading the localized
        // value throws. Otherwise the localized value for propName is returned.
        String json = HIESUtil.trimTplFieldEntitydescription((String)property.get("EntityDescription"));
        if (StringUtils.isNotBlank(json)) {
            try {
                Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(
                        json, Map.class);
                LocaleString lang = (LocaleString)SerializationUtils.fromJsonString(map.get(property.get("propName")), LocaleString.class);
                return lang.getLocaleValue();
            } catch (Throwable e) {
                LOGGER.warn(e);
            }
        }
        return displayName;
    }

    /**
     * 获得下载路径
     * @param surl 路径
     * @param entityId 实体
     * @param permId 权限
     * @return 下载路径
     */
    public static String getDownloadUrl(String surl, String entityId, String permId) {
        // Builds the link from the entity number, file path and permission item, with a primary
        // key of 0.
        DisposableUrlParam param = new DisposableUrlParam();
        param.setEntityNum(entityId);
        param.setPath(surl);
        param.setPermItem(permId);
        param.setPkId(0L);

        return AttachmentServiceHelper.genCustomAttachUrl(param);
    }

}
