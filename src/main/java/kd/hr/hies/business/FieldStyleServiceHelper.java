/*
 * Reads and prepares Excel field styles and merged-cell groups for import templates. The global
 * style comes from the system-parameter entity, or from a built-in default when none is stored. A
 * template's own style and merge JSON come from the template configuration entity, looked up by
 * template number. When a template has no style, the global style is copied under every imported
 * field of that template. getFieldsStyle combines submitted styles and merges with the field list,
 * filling gaps with the global style and dropping merge groups that name fields not in the list.
 */
package kd.hr.hies.business;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.FieldStyle;

import org.apache.commons.lang3.StringUtils;

public class FieldStyleServiceHelper {

    public static final String KEY_SYSTEM_PARAM = "hies_diaesysparam";
    public static final String KEY_TEM_CONF = "hies_diaetplconf";

    /**
     * The query has no filter and only the first returned row is read; a blank stored value or no
     * row gives the default style.
     */
    public static JSONObject getGlobalFieldStyle() {
        JSONObject result;
        DataSet query = QueryServiceHelper.queryDataSet(
                "FieldStyleServiceHelper_getGlobalFieldStyle()",
                KEY_SYSTEM_PARAM,
                "globalfieldstyle",
                new QFilter[]{},
                null);
        try {
            if (query.hasNext()) {
                Row next = query.next();
                // Returning inside try still runs the finally block, so the data set is closed on
                // this path too.
                if (StringUtils.isBlank(next.getString("globalfieldstyle"))) {
                    // 若数据库未存储，默认返回值
                    return getDefaultStyle();
                }
                // The stored text is expected to nest the style under globalfieldstyle.excel.
                result = JSONObject.parseObject(next.getString("globalfieldstyle"))
                        .getJSONObject("globalfieldstyle").getJSONObject("excel");
            } else {
                result = getDefaultStyle();
            }
        } finally {
            query.close();
        }
        return result;
    }

    /**
     * useGlobalSheetStyle is only ever set to true, on the fallback path, so the caller must
     * initialise it. When no template matches, templateId stays 0 and the fallback lists fields
     * for id 0.
     */
    public static JSONObject getCustomFieldStyle(String templateNumber, AtomicBoolean useGlobalSheetStyle) {
        String returnStyle = "";
        Long templateId = 0L;
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FieldStyleServiceHelper_getCustomFieldStyle()",
                KEY_TEM_CONF,
                "id,fieldstyle",
                new QFilter[]{new QFilter("number", "=", templateNumber)},
                null
        );
        try {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                returnStyle = next.getString("fieldstyle");
                templateId = next.getLong("id");
            }
        } finally {
            dataSet.close();
        }
        if (StringUtils.isBlank(returnStyle)) {
            useGlobalSheetStyle.set(true);
            return convertGlobalStyleToCustom(getGlobalFieldStyle(), templateId);
        }
        return JSONObject.parseObject(returnStyle);
    }

    /**
     * The header gets 11pt Calibri on a grey background, and the content gets 11pt in a localized
     * font name.
     */
    public static JSONObject getDefaultStyle(){
        JSONObject fieldStyleMap = new JSONObject();
        FieldStyle headerFieldStyle = new FieldStyle();
        headerFieldStyle.setFontSize("11pt");
        headerFieldStyle.setFontFamily("Calibri");
        headerFieldStyle.setBackgroundColor("#c0c0c0ff");
        fieldStyleMap.put("header", headerFieldStyle);
        FieldStyle contentFieldStyle = new FieldStyle();
        contentFieldStyle.setFontSize("11pt");
        contentFieldStyle.setFontFamily(ResManager.loadKDString("宋体", HiesCommonRes.FieldStyleServiceHelper_0.resId(), "hrmp-hies-common",
                new Object[0]));
        fieldStyleMap.put("content", contentFieldStyle);
        return fieldStyleMap;
    }

    /**
     * Builds {childEntityId: {fieldNumber: globalStyle}} from the template's field rows marked as
     * imported.
     */
    public static JSONObject convertGlobalStyleToCustom(JSONObject globalFieldStyle, Long templateId) {
        Map<String, Map<String, JSONObject>> returnStyle = new HashMap<>(16);
        String sql = "select fchildentityid,ffieldnumber from t_hies_diaetplfieldconf where fid = ? and fisimport = '1'";
        DataSet dataSet = DB.queryDataSet("FieldStyleServiceHelper_convertGlobalStyleToCustom()",
                new DBRoute("hmp"), sql, new Object[]{templateId});
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String entityNum = next.getString(0);
                // getOrDefault returns a fresh map for a new entity, which is why the map is put
                // back afterwards.
                Map<String, JSONObject> map = returnStyle.getOrDefault(entityNum, new HashMap<>());
                map.put(next.getString(1), globalFieldStyle);
                returnStyle.put(entityNum, map);
            }
        } finally {
            dataSet.close();
        }
        String jsonString = JSONObject.toJSONString(returnStyle);
        // The same style object sits under every field, so fastjson's default serialization writes
        // repeats as "$ref" references. When any appear, serializing again with circular-reference
        // detection off writes each field's style in full: two fields then give two full style
        // objects rather than one object and one reference.
        if (StringUtils.isNotBlank(jsonString) && jsonString.contains("\"$ref\"")) {
            return JSONObject.parseObject(JSONObject.toJSONString(returnStyle, SerializerFeature.DisableCircularReferenceDetect));
        } else {
            return JSONObject.parseObject(jsonString);
        }
    }

    /**
     * When no template matches, returnMerge stays empty, and that empty text is what gets parsed.
     */
    public static JSONObject getCustomFieldMerge(String templateNumber) {
        String returnMerge = "";
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "FieldStyleServiceHelper_getCustomFieldMerge",
                KEY_TEM_CONF,
                "fieldmerge",
                new QFilter[]{new QFilter("number", "=", templateNumber)},
                null
        );
        try {
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                returnMerge = next.getString("fieldmerge");
            }
        } finally {
            dataSet.close();
        }
        return JSONObject.parseObject(returnMerge);
    }

    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Object> getFieldsStyle(Map<String, Object> customParams) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);

        JSONObject filedJson = JSONObject.parseObject((String) customParams.get("entityFieldMap"));
        JSONObject style = JSONObject.parseObject((String) customParams.get("fieldstyle"));
        JSONObject storedStyle = new JSONObject();
        JSONObject merge = JSONObject.parseObject((String) customParams.get("fieldmerge"));
        JSONObject globalFieldStyle = getGlobalFieldStyle();

        for (Map.Entry<String, Object> entry : filedJson.entrySet()) {
            // Each key of entityFieldMap is the JSON text of a tab page carrying tabPageKey (the
            // keys of a JSONObject are strings, so the text is parsed, not cast).
            String entityNum = JSONObject.parseObject(entry.getKey()).getString("tabPageKey");
            JSONObject value = (JSONObject) entry.getValue();
            List<String> storedFields = getStoredFields(value);
            JSONObject styleOfEntity;
            // Without submitted styles, every stored field gets the global style; otherwise only
            // fields missing from the entity's submitted style get it.
            if(style == null){
                styleOfEntity = new JSONObject();
                storedFields.forEach(field-> styleOfEntity.put(field, globalFieldStyle));
            }else{
                styleOfEntity = style.getJSONObject(entityNum);
                storedFields.forEach(field-> {
                    JSONObject temp = styleOfEntity.getJSONObject(field);
                    if(temp == null){
                        styleOfEntity.put(field, globalFieldStyle);
                    }
                });
            }
            storedStyle.put(entityNum,styleOfEntity);
            // result holds the same storedStyle object on each pass, so it ends up holding every
            // entity's style.
            result.put("fieldstyle",storedStyle);
            // For example, a group keyed "a,b" is removed when b is not among this entity's stored
            // fields.
            if(merge!=null&&merge.getJSONObject(entityNum)!=null) {
                JSONObject mergeFieldToGroupName = merge.getJSONObject(entityNum);
                // 合并组中含有未存储字段时取消该合并
                List<String> cancelMergeField =  mergeFieldToGroupName.keySet().stream()
                        .filter(fieldsTemp -> Arrays.stream(fieldsTemp.split(",")).anyMatch(filed -> !storedFields.contains(filed)))
                        .collect(Collectors.toList());
                cancelMergeField.forEach(mergeFieldToGroupName::remove);
            }
            // The merge object, edited in place and possibly null, is stored on every pass.
            result.put("fieldmerge",merge);

        }
        return result;
    }

    /**
     * Returns field keys ordered by ascending seq, with getIntValue giving 0 for a missing seq;
     * e.g. {b:{seq:2}, a:{seq:1}} gives [a, b].
     */
    public static List<String> getStoredFields(JSONObject fields){
        return fields.entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> ((JSONObject)entry.getValue()).getIntValue("seq")))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }
}
