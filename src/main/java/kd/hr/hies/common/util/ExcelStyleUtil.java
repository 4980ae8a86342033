/*
 * Builds POI cell styles for an Excel export from JSON style settings, and reads field display
 * masks from form metadata. getExportSheetStyle and getPreViewExportSheetStyle pick per-field
 * custom styles when the style JSON has an entry for the template's entity, and global header and
 * content styles otherwise. Both then attach custom merge settings to the same ExportSheetStyle,
 * plus global fallback styles in the custom case. Each style is created on the XSSFWorkbook behind
 * the streaming workbook passed in, so the same workbook should back the whole sheet. The mask
 * helpers look fields up in a key-to-control map built by getFieldControlApMap.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.business.FieldStyleServiceHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.dto.FieldStyle;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds only static members; the logger is its only field.
 */
public class ExcelStyleUtil {
    private static Log log = LogFactory.getLog(ExcelStyleUtil.class);

    /**
     * 获取导出模板对应的sheet样式
     */
    public static ExportSheetStyle getExportSheetStyle(DynamicObject templateData, SXSSFWorkbook wb){
        String templateNumber = templateData.getString("number");
        // Starts false and is read only after the helper call below, so only getCustomFieldStyle
        // can turn it on.
        AtomicBoolean useGlobalSheetStyle = new AtomicBoolean(false);
        JSONObject fieldStyle = FieldStyleServiceHelper.getCustomFieldStyle(templateNumber,useGlobalSheetStyle);
        DynamicObject entityInfo = templateData.getDynamicObject("entity");
        String entityNumber = entityInfo.getString("id");
        boolean isGlobalSheetStyle=false;
        ExportSheetStyle styles;
        //查询当前导出模板是否配置了自定义样式
        if(fieldStyle!=null&&fieldStyle.containsKey(entityNumber)){
            styles = getCustomSheetStyle(getEntityFromTemplateData(templateData),wb,fieldStyle);
        }else{
            styles = getGlobalSheetStyle(getEntityFromTemplateData(templateData),wb);
            isGlobalSheetStyle=true;
        }
        //获取自定义导出合并列
        putCustomFieldMerges(templateData, styles);

        //将全局样式设置到ExportSheetStyle
        if(!isGlobalSheetStyle){
            Pair<CellStyle, CellStyle> headAndContentStyles = buildGlobalSheetStyle(wb);
            styles.setGlobalHeadCellStyle(headAndContentStyles.getLeft());
            styles.setGlobalContentCellStyle(headAndContentStyles.getRight());
        }

        // The global branch already set this flag inside getGlobalSheetStyle; this recomputes it
        // only when the helper raised the flag.
        if(useGlobalSheetStyle.get()){
            //全局配置是否修改过默认样式
            JSONObject globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
            styles.setTitleRowDefaultStyle(isTitleRowDefaultStyle(globalFieldStyle));
        }
        return styles;
    }
    /**
     * Reads the runtime form metadata for the entity and keeps only FieldAp and EntryFieldAp
     * items, keyed by control key. When two items share a key, the first one seen is kept, so
     * toMap never throws on duplicates.
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String mainEntityName) {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityName, MetaCategory.Form),MetaCategory.Form);
        return formMeta.getItems().stream().filter((item) -> {
            return item instanceof FieldAp || item instanceof EntryFieldAp;
        }).collect(Collectors.toMap((item) -> {
            return item.getKey();
        }, Function.identity(), (x1, x2) -> {
            return x1;
        }));
    }
    /**
     * Picks a date or time format for a DateTimeProp or TimeProp. The control's own mask is read
     * only when the property has no related range field; otherwise the method goes straight to the
     * type default.
     */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap,IDataEntityProperty prop) {
        boolean flag = prop instanceof DateTimeProp ? StringUtils.isBlank(((DateTimeProp) prop).getRelateDateTimeRange()) : StringUtils.isBlank(((TimeProp) prop).getRelateTimeRange());
        String propName = prop.getName();
        if (propName != null && !StringUtils.isBlank(propName)) {
            String mask = "";
            if (flag) {
                mask = fieldApMap.get(propName) instanceof FieldAp ? ((FieldAp)fieldApMap.get(propName)).getMask() : ((EntryFieldAp)fieldApMap.get(propName)).getMask();
            }
            // A blank or skipped mask falls back by property type: date, then time, then datetime
            // for anything else.
            if (StringUtils.isBlank(mask)) {
                if (prop instanceof DateProp) {
                    return getDefaultMask("date");
                } else {
                    return prop instanceof TimeProp ? getDefaultMask("time") : getDefaultMask("datetime");
                }
            } else {
                // A control mask such as "YYYY-MM-DD" is returned as "yyyy-MM-dd".
                return updateToLower(mask);
            }
        } else {
            // An unnamed property gets an empty mask, so no lookup in the map is made.
            return "";
        }
    }
    /**
     * Returns the control's mask unchanged, or "" when the map has no control under the property
     * name.
     */
    public static String getNumberMask(Map<String, ControlAp<?>> fieldApMap,IDataEntityProperty prop) {
        String propName = prop.getName();
        ControlAp<?> controlAp = fieldApMap.get(propName);
        if (ObjectUtils.isEmpty(controlAp)) {
            return "";
        } else {
            String mask = controlAp instanceof FieldAp ? ((FieldAp)controlAp).getMask() : ((EntryFieldAp)controlAp).getMask();
            return mask;
        }
    }

    /**
     * Same lookup as getNumberMask, but any exception while reading the control is logged and
     * turned into "".
     */
    public static String getDisplayFormatString(Map<String, ControlAp<?>> fieldApMap,IDataEntityProperty prop){
        String propName =prop.getName();
        try {
            ControlAp<?> controlAp = fieldApMap.get(propName);
            if (ObjectUtils.isEmpty(controlAp)) {
                return "";
            } else {
                String displayFormatString = controlAp instanceof FieldAp ? ((FieldAp)controlAp).getDisplayFormatString() : ((EntryFieldAp)controlAp).getDisplayFormatString();
                return displayFormatString;
            }
        } catch (Exception ex) {
            log.warn("getDisplayFormatString fail propName={}", propName, ex);
            return "";
        }
    }

    /**
     * Returns false both when no control is found and when reading it throws, so callers treat
     * both cases as "show scale zeros".
     */
    public static boolean getNoDisplayScaleZero(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        String propName = prop.getName();
        try {
            ControlAp<?> controlAp = fieldApMap.get(propName);
            if (ObjectUtils.isEmpty(controlAp)) {
                return false;
            } else {
                boolean noDisplayScaleZero = controlAp instanceof FieldAp ? ((FieldAp)controlAp).isNoDisplayScaleZero() : ((EntryFieldAp)controlAp).isNoDisplayScaleZero();
                return noDisplayScaleZero;
            }
        } catch (Exception ex) {
            log.warn("getNoDisplayScaleZero fail propName={}", propName, ex);
            return false;
        }
    }
    @ExcludeFromJacocoGeneratedReport
    public static String updateToLower(String mask) {
        // Only upper-case year and day letters are lowered; "MM" and "HH" keep their case because
        // they carry a different meaning in the pattern. A null or blank mask gives "".
        return StringUtils.isNotBlank(mask) ? mask.replace("YY", "yy").replace("DD", "dd") : "";
    }
    /**
     * Any type other than "date" or "time", including null-free unknown strings, gets the full
     * datetime pattern.
     */
    public static String getDefaultMask(String type) {
        switch (type) {
            case "date":
                return "yyyy-MM-dd";
            case "time":
                return "HH:mm:ss";
            default:
                return "yyyy-MM-dd HH:mm:ss";
        }
    }
    //导出用的列表样式
    public static ExportSheetStyle getByListExportSheetStyle(Set<String> entitySet, SXSSFWorkbook wb) {
        return getGlobalSheetStyle(entitySet,wb);
    }

    //导出用的列表标题头样式
    public static CellStyle getByListExportCellStyle(SXSSFWorkbook wb) {
        // Passes an empty entity set, since only the global header style is wanted here.
        ExportSheetStyle byListExportSheetStyle = getByListExportSheetStyle(new HashSet<>(), wb);
        return byListExportSheetStyle.getGlobalHeadCellStyle();
    }
    //获取全局样式，有全局配置时返回设置过全局样式的ExportSheetStyle，否则仅返回新建对象
    public static ExportSheetStyle getGlobalSheetStyle(Set<String> entitySet, SXSSFWorkbook wb){
        JSONObject globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
        ExportSheetStyle exportSheetStyle;
        // With no global config, a bare ExportSheetStyle is returned. isTitleRowDefaultStyle then
        // sees an empty config and sets the flag to true.
        if(globalFieldStyle == null || globalFieldStyle.isEmpty()){
            exportSheetStyle= new ExportSheetStyle(wb);
        }else {
            globalFieldStyle = FieldStyleServiceHelper.getGlobalFieldStyle();
            // Either style in the pair may be null when its section is missing from the config.
            Pair<CellStyle, CellStyle> headAndContentStyles = buildGlobalSheetStyle(wb,globalFieldStyle);
            exportSheetStyle = new ExportSheetStyle(entitySet,wb,headAndContentStyles.getLeft(), headAndContentStyles.getRight());
        }
        exportSheetStyle.setTitleRowDefaultStyle(isTitleRowDefaultStyle(globalFieldStyle));
        return exportSheetStyle;
    }



    /**
     * 判断全局配置的表头是否仍为默认样式（比较字号、字体、背景色）
     */
    public static boolean isTitleRowDefaultStyle(JSONObject globalFieldStyle){
        // A missing or empty config, or one without a header section, counts as default and
        // returns true.
        if(!ObjectUtils.isEmpty(globalFieldStyle)){
            JSONObject head = globalFieldStyle.getJSONObject("header");
            if(!ObjectUtils.isEmpty(head)){
                JSONObject defaultStyle = FieldStyleServiceHelper.getDefaultStyle();
                FieldStyle headerFieldStyle = (FieldStyle)defaultStyle.get("header");
                String fontSize = head.getString("fontSize");
                String fontFamily = head.getString("fontFamily");
                String backgroundColor = head.getString("backgroundColor");
                // Comparison ignores case. A header that lacks any of the three keys makes
                // equalsIgnoreCase get null, which is false, so the style counts as changed.
                if(!(headerFieldStyle.getFontSize().equalsIgnoreCase(fontSize)&&
                        headerFieldStyle.getFontFamily().equalsIgnoreCase(fontFamily)&&
                        headerFieldStyle.getBackgroundColor().equalsIgnoreCase(backgroundColor)))
                    return false;
            }
        }
        return true;
    }
    //获取全局样式
    private static Pair<CellStyle, CellStyle> buildGlobalSheetStyle(SXSSFWorkbook wb) {
        return buildGlobalSheetStyle(wb, FieldStyleServiceHelper.getGlobalFieldStyle());
    }
    //获取全局样式
    private static Pair<CellStyle, CellStyle> buildGlobalSheetStyle(SXSSFWorkbook wb, JSONObject fieldStyle) {
        XSSFWorkbook xssfWorkbook = wb.getXSSFWorkbook();

        // Each side stays null when its section is absent or empty, and callers must accept a null
        // style.
        CellStyle globalHeadCellStyle = null, globalContentCellStyle = null;
        JSONObject headJsonObject = fieldStyle.getJSONObject("header");
        if(headJsonObject != null && !headJsonObject.isEmpty()){
            FieldStyle globalHeadFieldStyle = headJsonObject.toJavaObject(FieldStyle.class);
            globalHeadCellStyle = globalHeadFieldStyle.getCellStyle(xssfWorkbook);
        }
        JSONObject contentJsonObject = fieldStyle.getJSONObject("content");
        if(contentJsonObject != null && !contentJsonObject.isEmpty()){
            FieldStyle globalContentFieldStyle = contentJsonObject.toJavaObject(FieldStyle.class);
            globalContentCellStyle = globalContentFieldStyle.getCellStyle(xssfWorkbook);
        }
        return Pair.of(globalHeadCellStyle,globalContentCellStyle);
    }
    /**
     * 获取自定义sheet样式
     */
    private static ExportSheetStyle getCustomSheetStyle(Set<String> entitySet, SXSSFWorkbook wb, JSONObject fieldStyle){
        XSSFWorkbook xssfWorkbook = wb.getXSSFWorkbook();
        Table<String, String, CellStyle> customHeadCellStyles = HashBasedTable.create();
        Table<String, String, CellStyle> customContentCellStyles = HashBasedTable.create();

        fieldStyle.forEach((entityKey, fieldsValue) -> {
            JSONObject fields = (JSONObject)fieldsValue;
            fields.forEach((fieldKey, cellStylesValue) -> {
                JSONObject cellStyles = (JSONObject)cellStylesValue;
                cellStyles.forEach((styleType, styleValue) -> {
                    FieldStyle customFieldStyle = ((JSONObject)styleValue).toJavaObject(FieldStyle.class);
                    CellStyle customCellStyle = customFieldStyle.getCellStyle(xssfWorkbook);
                    if ("header".equals(styleType)) {
                        customHeadCellStyles.put(entityKey, fieldKey, customCellStyle);
                    } else if ("content".equals(styleType)) {
                        customContentCellStyles.put(entityKey, fieldKey, customCellStyle);
                    }
                });
            });
        });
        ExportSheetStyle styles = new ExportSheetStyle(entitySet,wb, customHeadCellStyles,customContentCellStyles);
        return styles;
    }
    /**
     * Collects the main entity number and, for a main-with-child template, each related entity id.
     * Duplicate ids collapse in the set. A null template gives null, not an empty set.
     */
    public static Set<String> getEntityFromTemplateData(DynamicObject templateData){
        if(templateData!=null){
            Set<String> set = Sets.newHashSet(templateData.getString("entity.number"));
            if(templateData.containsProperty("entityrelation")){//主-子实体
                DynamicObjectCollection entityrelation = templateData.getDynamicObjectCollection("entityrelation");
                for(DynamicObject child:entityrelation){
                    set.add(child.getString("rentity.id"));
                }
            }
            return set;
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject templateData, SXSSFWorkbook wb,String fieldstyle, String fieldmerge){

        JSONObject fieldStyle = JSON.parseObject(fieldstyle);

        DynamicObject entityInfo = templateData.getDynamicObject("entity");
        String entityNumber = entityInfo.getString("id");
        boolean isGlobalSheetStyle=false;
        ExportSheetStyle styles;
        if(fieldStyle!=null&&fieldStyle.containsKey(entityNumber)){
            styles = getCustomSheetStyle(getEntityFromTemplateData(templateData),wb,fieldStyle);
        }else{
            styles = getGlobalSheetStyle(getEntityFromTemplateData(templateData),wb);
            isGlobalSheetStyle=true;
        }
        //获取自定义导出合并列
        putCustomFieldMerges(fieldmerge, styles);

        //将全局样式设置到ExportSheetStyle
        if(!isGlobalSheetStyle){
            Pair<CellStyle, CellStyle> headAndContentStyles = buildGlobalSheetStyle(wb);
            styles.setGlobalHeadCellStyle(headAndContentStyles.getLeft());
            styles.setGlobalContentCellStyle(headAndContentStyles.getRight());
        }
        return styles;
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean putCustomFieldMerges(String fieldmerge, ExportSheetStyle styles) {
        // A null or blank-free unparsable result from parseObject, or an empty object, leaves the
        // styles without merges and returns false.
        JSONObject customFieldMerge = JSON.parseObject(fieldmerge);
        if(customFieldMerge!=null&&!customFieldMerge.isEmpty()){
            return putCustomFieldMerges(styles,customFieldMerge);
        }
        return false;
    }
    private static boolean putCustomFieldMerges(DynamicObject templateData, ExportSheetStyle styles) {
        String templateNumber = templateData.getString("number");
        // Merge settings are loaded by template number, the same key used for the custom style
        // lookup.
        JSONObject customFieldMerge = FieldStyleServiceHelper.getCustomFieldMerge(templateNumber);
        if(customFieldMerge!=null&&!customFieldMerge.isEmpty()){
            return putCustomFieldMerges(styles,customFieldMerge);
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private static boolean putCustomFieldMerges(ExportSheetStyle styles, JSONObject customFieldMerge) {
        Table<String, String, String> customFieldMerges = HashBasedTable.create();
        customFieldMerge.forEach((entityKey, fieldsValue) -> {
            JSONObject fields = JSON.parseObject((String)fieldsValue);
            fields.forEach((fieldKey, mergeValue) -> {
                String previousMerge = customFieldMerges.put(entityKey, fieldKey, (String)mergeValue);
            });
        });
        // Returns true and sets the table only when at least one field merge was found; otherwise
        // styles is left untouched.
        if(ObjectUtils.isNotEmpty(customFieldMerges)){
            styles.setCustomFieldMerges(customFieldMerges);
            return true;
        }
        return false;
    }
}
