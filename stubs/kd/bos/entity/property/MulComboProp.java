/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-select drop-down field: its value lists item values separated by commas (",a,b,").
 */
public class MulComboProp extends ComboProp {

    private static final long serialVersionUID = 1L;

    public MulComboProp() {
        super();
    }

    /**
     * The display names of the items whose values the comma separated text lists, joined by
     * ","; null when none is found.
     */
    @Override
    public String getItemByName(String values) {
        if (values == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String v : values.split(",")) {
            String value = v.trim();
            if (value.isEmpty()) {
                continue;
            }
            String name = super.getItemByName(value);
            if (name != null) {
                names.add(name);
            }
        }
        return names.isEmpty() ? null : String.join(",", names);
    }
}
