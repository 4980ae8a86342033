/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * Rows start .. start+limit-1 of the list: one row per object of the entity matching the
     * filters, in orderBy order, holding the selected columns ("*": the entity's own fields; a
     * column the entity does not have stays null).
     */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
        List<String> columns = new ArrayList<>();
        if (selectFields == null || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    columns.add(p.getName());
                }
            }
        } else {
            for (String column : selectFields.split(",")) {
                columns.add(column.trim());
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String column : columns) {
            rowType.registerSimpleProperty(new DynamicSimpleProperty(column, Object.class));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entityName, selectFields,
            filters.toArray(new QFilter[0]), orderBy);
        int index = 0;
        for (DynamicObject object : objects.values()) {
            if (index++ < start || (limit > 0 && rows.size() >= limit)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String column : columns) {
                if (object.containsProperty(column)) {
                    row.set(column, object.get(column));
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
