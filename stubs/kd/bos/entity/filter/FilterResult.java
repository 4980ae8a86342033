/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The result of building a filter: the combined QFilter, one QFilter per row, and {filter text, description}. */
public class FilterResult {

    private final QFilter qFilter;
    private final List<QFilter> qFilters;
    private final String[] filterGroup;

    public FilterResult(QFilter qFilter, List<QFilter> qFilters, String[] filterGroup) {
        this.qFilter = qFilter;
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.filterGroup = filterGroup == null ? new String[]{"", ""} : filterGroup;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** [0] the filter text, [1] its description. */
    public String[] getFilterGroup() {
        return filterGroup;
    }
}
