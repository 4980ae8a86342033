/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The F7 list of a field of a filter container (list filter panel) is about to open. Listeners narrow it
 * by adding filters: addCustomQFilter, or straight into getQfilters().
 */
public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The filter field, e.g. "entity.number". */
    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomQFilter(QFilter filter) {
        if (filter != null) {
            customQFilters.add(filter);
        }
    }

    /** Every filter the listeners set: getQfilters() then the custom ones. */
    public List<QFilter> getAllQFilters() {
        List<QFilter> all = new ArrayList<>(qfilters);
        all.addAll(customQFilters);
        return all;
    }
}
