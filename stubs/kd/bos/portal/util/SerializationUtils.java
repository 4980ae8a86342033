/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

/** JSON text of objects and objects of JSON text (fastjson). */
public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
