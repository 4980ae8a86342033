/*
 * Tests FieldStyleServiceHelper.getFieldsStyle, which gives each stored field of an entity the
 * global field style and keeps only those merges whose fields are all stored.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The stored fields' styles and merges of a template's field configuration. */
class FieldStyleServiceHelperTest {

    @Test
    void storedFieldsGetTheGlobalStyleAndMergesOverOtherFieldsAreDropped() {
        Map<String, Object> params = new HashMap<>();
        // The outer key is itself a JSON string whose tabPageKey names the entity test_person; its
        // value maps the stored fields name and number to their seq.
        params.put("entityFieldMap", "{\"{\\\"tabPageKey\\\":\\\"test_person\\\"}\":"
            + "{\"number\":{\"seq\":2},\"name\":{\"seq\":1}}}");
        // name,number covers only stored fields; name,salary names salary, which is not in the
        // field map, so it is expected to be dropped.
        params.put("fieldmerge", "{\"test_person\":{\"name,number\":\"基本信息\",\"name,salary\":\"x\"}}");

        Map<String, Object> result = FieldStyleServiceHelper.getFieldsStyle(params);

        JSONObject style = ((JSONObject) result.get("fieldstyle")).getJSONObject("test_person");
        // Two stored fields give two styles, and each equals the global style.
        assertEquals(2, style.size());
        assertEquals(JSONObject.toJSONString(FieldStyleServiceHelper.getGlobalFieldStyle()), JSONObject.toJSONString(style.get("name")));
        assertEquals("{\"name,number\":\"基本信息\"}",
            ((JSONObject) result.get("fieldmerge")).getJSONObject("test_person").toJSONString());
    }
}
