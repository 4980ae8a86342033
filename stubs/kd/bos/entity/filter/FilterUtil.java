/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Filter helpers. */
public class FilterUtil {

    private FilterUtil() {
    }

    /** The usable values: nulls and blank texts are dropped, the rest are given as text. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getValidValues(List<Object> values) {
        List<Object> result = new ArrayList<>();
        if (values == null) {
            return (List<T>) result;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            String text = value.toString();
            if (text.trim().isEmpty()) {
                continue;
            }
            result.add(text);
        }
        return (List<T>) result;
    }
}
