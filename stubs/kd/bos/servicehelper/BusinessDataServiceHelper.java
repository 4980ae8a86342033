/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Loads and creates business objects (full DynamicObjects of an entity) from the store. */
public class BusinessDataServiceHelper {

    /** Objects of the entity matching all filters (null filters are ignored), with the selected properties. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // TODO behaviour: read the rows from the embedded H2 store
        return new DynamicObject[0];
    }

    /** Objects matching the filters keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** Objects matching the filters keyed by primary key, in the given order ("sequence asc"). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        // TODO behaviour: read the rows from the embedded H2 store, ordered by orderBy
        return new LinkedHashMap<>();
    }

    /** The object with the primary key, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        // TODO behaviour: read the row from the embedded H2 store
        return null;
    }

    /** A new empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
