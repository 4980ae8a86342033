/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The compare types of the filter, by group: "0" texts, "1" numbers and dates, "2" keys and base data.
 * The stand-in's own ids are the lower-case names below.
 */
public class FilterMetadata {

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final Map<String, CompareType> all = new LinkedHashMap<>();
    private final Map<String, List<String>> groups = new LinkedHashMap<>();

    private FilterMetadata() {
        add(new CompareType("eq", "equals", "=", "EQUALS", true));
        add(new CompareType("ne", "not equals", "<>", "NOTEQUALS", true));
        add(new CompareType("gt", "greater than", ">", "GREATER", true));
        add(new CompareType("ge", "greater or equal", ">=", "GREATEROREQUAL", true));
        add(new CompareType("lt", "less than", "<", "LESS", true));
        add(new CompareType("le", "less or equal", "<=", "LESSOREQUAL", true));
        add(new CompareType("in", "in", "IN", "IN", true));
        add(new CompareType("notin", "not in", "Not IN", "NOTIN", true));
        add(new CompareType("like", "contains", "LIKE", "LIKE", true));
        add(new CompareType("between", "between", "BETWEEN", "BETWEEN", true));
        add(new CompareType("isnull", "is empty", "=", "ISNULL", false));
        add(new CompareType("isnotnull", "is not empty", "<>", "ISNOTNULL", false));
        groups.put("0", Arrays.asList("eq", "ne", "like", "in", "notin", "isnull", "isnotnull"));
        groups.put("1", Arrays.asList("eq", "ne", "gt", "ge", "lt", "le", "between", "isnull", "isnotnull"));
        groups.put("2", Arrays.asList("eq", "ne", "in", "notin", "isnull", "isnotnull"));
    }

    private void add(CompareType compareType) {
        all.put(compareType.getId(), compareType);
    }

    public static FilterMetadata get() {
        return INSTANCE;
    }

    /** The compare types of a group (a new list each call); an unknown group gives every type. */
    public List<CompareType> getCompareTypes(String groupId) {
        List<String> ids = groups.get(groupId);
        List<CompareType> list = new ArrayList<>();
        if (ids == null) {
            list.addAll(all.values());
        } else {
            for (String id : ids) {
                list.add(all.get(id));
            }
        }
        return list;
    }
}
