/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Supplies the rows of one page of a list: the list's entity, selected fields and filters decide
 * the rows; getData(start, limit) returns the page.
 */
public class ListDataProvider {

    private String entityName;
    private String selectFields = "*";
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows start .. start+limit-1 of the list. */
    public DynamicObjectCollection getData(int start, int limit) {
        // TODO behaviour: query the store (entityName, selectFields, filters, orderBy) and cut the page
        return new DynamicObjectCollection();
    }
}
