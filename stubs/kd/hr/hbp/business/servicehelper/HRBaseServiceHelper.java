/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data access for one entity (new HRBaseServiceHelper(entityNumber)).
 * <ul>
 * <li>load* / query / queryOne give loaded objects of the entity (with their entries);</li>
 * <li>queryOriginal* give flat rows: one property per selected field, named by the field text or
 * its alias ("adminorg.id adminorg", "a.b as c"), a base-data value as its id, a multi-language
 * text as the text of the current language, and one row per entry row when an entry field is
 * selected;</li>
 * <li>save / saveOne / update write through SaveServiceHelper.</li>
 * </ul>
 * An orderBy text is a comma list of "field [asc|desc]".
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    // ------------------------------------------------------------------ loaded objects

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return load(fields, filters, orderBy);
    }

    /** The first object matching the filter, or null. */
    public DynamicObject queryOne(String fields, QFilter filter) {
        DynamicObject[] objects = load(fields, new QFilter[]{filter}, null);
        return objects.length == 0 ? null : objects[0];
    }

    /** The object with this primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    /** The object with this primary key, or null. */
    public DynamicObject loadSingle(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(toPkType(pk), getEntityType());
    }

    /** The first object matching the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] objects = load(allFields(), new QFilter[]{filter}, null);
        return objects.length == 0 ? null : objects[0];
    }

    /** All objects matching the filters (all when null or empty). */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load(allFields(), filters, null);
    }

    /** All objects of the named entity matching the filters. */
    public DynamicObject[] loadDynamicObjectArray(String entityNumber, QFilter[] filters) {
        return new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filters);
    }

    public boolean isExists(Object pk) {
        return pk != null && load(pkName(), new QFilter[]{new QFilter(pkName(), "=", toPkType(pk))}, null).length > 0;
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return load(pkName(), filters, null).length > 0;
    }

    // ------------------------------------------------------------------ flat rows

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = flatten(fields, load(fields, filters, orderBy));
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryColl(fields, filters, null);
    }

    /** Flat rows ordered by orderBy (null keeps the store's order). */
    public DynamicObjectCollection queryColl(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(flatten(fields, load(fields, filters, orderBy)));
        return collection;
    }

    /** The flat row of the object with this primary key, or null. */
    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, new QFilter[]{new QFilter(pkName(), "=", toPkType(pk))});
    }

    /** The first flat row matching the filter, with all fields of the entity head, or null. */
    public DynamicObject queryOriginalOne(QFilter filter) {
        return queryOriginalOne(headFields(), new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return queryOriginalOne(fields, new QFilter[]{filter});
    }

    /** The first flat row matching the filters, or null. */
    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = queryOriginalArray(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    // ------------------------------------------------------------------ data sets

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, fields, filters, null);
    }

    /**
     * A data set over the entity and the entities its fields reach, ordered by orderBy.
     * TODO behaviour: paging (top/start) and the distinct flag are not applied yet.
     */
    public DataSet queryMultiEntityDataSet(String fields, QFilter[] filters, String orderBy, boolean distinct,
                                           int start, int top) {
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : orderBy;
        return QueryServiceHelper.queryDataSet(getClass().getName() + ".queryMultiEntityDataSet", entityName,
                fields, filters, order);
    }

    // ------------------------------------------------------------------ new objects

    /** A new, unsaved object of the entity with its default values. */
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** A new, empty row collection (typed by the entry's row type) for the entry of the parent object. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        DynamicObjectCollection current = parent == null ? null : parent.getDynamicObjectCollection(entryName);
        return new DynamicObjectCollection(current == null ? null : current.getDynamicObjectType(), parent);
    }

    /** A new row of the entry, typed by the entry's row type. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        DynamicObject holder = generateEmptyDynamicObject();
        DynamicObjectCollection rows = holder.getDynamicObjectCollection(entryName);
        DynamicObject row = rows.addNew();
        rows.clear();
        return row;
    }

    // ------------------------------------------------------------------ writes

    /** Saves the objects (insert or update) and returns them. */
    public DynamicObject[] save(DynamicObjectCollection objects) {
        DynamicObject[] array = objects.toArray(new DynamicObject[0]);
        if (array.length > 0) {
            SaveServiceHelper.save(array);
        }
        return array;
    }

    /** Saves the object (insert or update) and returns it. */
    public DynamicObject saveOne(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public void update(DynamicObject[] objects) {
        if (objects == null) {
            return;
        }
        for (DynamicObject object : objects) {
            SaveServiceHelper.update(object);
        }
    }

    /** Deletes the objects with these primary keys (with their entries). */
    public void delete(Object[] pks) {
        if (pks != null && pks.length > 0) {
            OrmStore.delete(getEntityType(), pks);
        }
    }

    /** Deletes the objects matching the filters. */
    public void deleteByFilter(QFilter[] filters) {
        DynamicObject[] objects = load(pkName(), filters, null);
        if (objects.length == 0) {
            return;
        }
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].getPkValue();
        }
        delete(pks);
    }

    // ------------------------------------------------------------------ internals

    private MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private String pkName() {
        DynamicObjectType type = getEntityType();
        if (type != null && type.getPrimaryKey() != null && type.getPrimaryKey().getName() != null) {
            return type.getPrimaryKey().getName();
        }
        return "id";
    }

    /** A numeric text becomes a Long when the entity's primary key is a long. */
    private Object toPkType(Object pk) {
        if (!(pk instanceof String)) {
            return pk;
        }
        DynamicObjectType type = getEntityType();
        Class<?> pkType = type == null || type.getPrimaryKey() == null ? null : type.getPrimaryKey().getPropertyType();
        if ((pkType == Long.class || pkType == long.class) && ((String) pk).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) pk).trim());
        }
        return pk;
    }

    /** The names of all properties of the entity (entries load with all their fields). */
    private String allFields() {
        DynamicObjectType type = getEntityType();
        StringBuilder fields = new StringBuilder();
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property.getName() == null) {
                    continue;
                }
                if (fields.length() > 0) {
                    fields.append(',');
                }
                fields.append(property.getName());
            }
        }
        return fields.length() == 0 ? pkName() : fields.toString();
    }

    /** The names of the entity's head fields (no entries, no multi-select base data). */
    private String headFields() {
        DynamicObjectType type = getEntityType();
        StringBuilder fields = new StringBuilder();
        if (type != null) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (property.getName() == null || property instanceof EntryProp || property instanceof MulBasedataProp) {
                    continue;
                }
                if (fields.length() > 0) {
                    fields.append(',');
                }
                fields.append(property.getName());
            }
        }
        return fields.length() == 0 ? pkName() : fields.toString();
    }

    private DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        QFilter[] realFilters = filters == null ? new QFilter[0] : filters;
        String selectFields = loadFields(fields);
        DynamicObject[] objects = BusinessDataServiceHelper.load(entityName, selectFields, realFilters);
        if (objects == null) {
            return new DynamicObject[0];
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<DynamicObject> sorted = new ArrayList<>(Arrays.asList(objects));
            OrmStore.sort(sorted, orderBy);
            objects = sorted.toArray(new DynamicObject[0]);
        }
        return objects;
    }

    /** The field paths of a select list, aliases removed ("a.b c" and "a.b as c" give "a.b"). */
    private static String loadFields(String fields) {
        StringBuilder paths = new StringBuilder();
        for (String[] item : OrmStore.parseFields(fields)) {
            if (paths.length() > 0) {
                paths.append(',');
            }
            paths.append(item[0]);
        }
        return paths.toString();
    }

    /** The flat rows of the loaded objects, one per entry row when an entry field is selected. */
    private List<DynamicObject> flatten(String fields, DynamicObject[] objects) {
        List<String[]> items = OrmStore.parseFields(fields);
        if (objects.length == 0 || items.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object[]> rows = OrmStore.flatRows(Arrays.asList(objects), items,
            OrmStore.selectedEntry(EntityMetadataCache.getDataEntityType(entityName), items));
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (int i = 0; i < items.size(); i++) {
            Class<?> valueType = Object.class;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    valueType = row[i].getClass();
                    break;
                }
            }
            DynamicSimpleProperty property = new DynamicSimpleProperty(items.get(i)[1], valueType);
            if (items.get(i)[1].equals(pkName())) {
                property.setPrimaryKey(true);
            }
            rowType.registerSimpleProperty(property);
        }
        List<DynamicObject> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            DynamicObject flat = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                flat.set(items.get(i)[1], row[i]);
            }
            result.add(flat);
        }
        return result;
    }
}
