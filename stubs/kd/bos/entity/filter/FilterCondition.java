/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A stored filter: its rows, and the filter expression text (empty when nothing is configured). */
public class FilterCondition {

    private String filter;
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public String getFilter() {
        return filter;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
