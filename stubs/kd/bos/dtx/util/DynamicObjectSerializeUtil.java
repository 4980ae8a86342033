/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dtx.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Text form of DynamicObjects of a type, and back. The text is a JSON array with one object per
 * data entity: every property by name, referenced objects as nested objects, entry and
 * multi-select rows as arrays of objects, multi-language texts as objects by language, dates as
 * milliseconds. Reading it back rebuilds objects of the given type with those values.
 */
public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        JSONArray array = new JSONArray();
        if (dataEntities != null) {
            for (Object o : dataEntities) {
                array.add(o instanceof DynamicObject ? toJson((DynamicObject) o) : null);
            }
        }
        return array.toJSONString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        if (text == null || text.trim().isEmpty()) {
            return new Object[0];
        }
        JSONArray array = JSON.parseArray(text);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            result[i] = json == null ? null : fill(new DynamicObject(type), json);
        }
        return result;
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type == null) {
            return json;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            json.put(p.getName(), encode(obj.get(p.getName())));
        }
        return json;
    }

    private static Object encode(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof Collection) {
            JSONArray rows = new JSONArray();
            for (Object row : (Collection<?>) v) {
                rows.add(encode(row));
            }
            return rows;
        }
        if (v instanceof Map) {
            JSONObject texts = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                texts.put(String.valueOf(e.getKey()), e.getValue());
            }
            return texts;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return String.valueOf(v);
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type == null) {
            return obj;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (!json.containsKey(name)) {
                continue;
            }
            Object v = json.get(name);
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                if (rows != null) {
                    rows.clear();
                    for (Object row : (JSONArray) v) {
                        if (row instanceof JSONObject) {
                            fill(rows.addNew(), (JSONObject) row);
                        }
                    }
                }
            } else if (v instanceof JSONObject && p instanceof DynamicComplexProperty
                    && ((DynamicComplexProperty) p).getComplexType() != null) {
                DynamicObject ref = new DynamicObject(((DynamicComplexProperty) p).getComplexType());
                obj.set(name, fill(ref, (JSONObject) v));
            } else {
                obj.set(name, v);
            }
        }
        return obj;
    }
}
