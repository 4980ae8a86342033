/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareType;

/**
 * Helpers on entity types.
 */
public class EntityTypeUtil {

    private EntityTypeUtil() {
    }

    /**
     * The compare types a filter field offers, completed for the kind of value setter
     * (default setter or not). Returns a new list.
     */
    public static List<CompareType> setCompareTypes(List<CompareType> compareTypes, boolean isDefaultValueSetter) {
        // TODO behaviour: add the compare types the host adds for the value setter kind
        return compareTypes == null ? new ArrayList<CompareType>() : new ArrayList<>(compareTypes);
    }
}
