/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads and creates business objects (full DynamicObjects of an entity) from the store
 * (OrmStore). The objects are always loaded whole (entries and referenced base data included),
 * whatever properties are selected.
 */
public class BusinessDataServiceHelper {

    /** Objects of the entity matching all filters (null filters are ignored). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objects = OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), filters);
        return objects.toArray(new DynamicObject[0]);
    }

    /** Objects matching the filters keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** Objects matching the filters keyed by primary key, in the given order ("sequence asc"). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        List<DynamicObject> objects = OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), filters);
        OrmStore.sort(objects, orderBy);
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** The object with the primary key, or null. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        MainEntityType mainType = type instanceof MainEntityType ? (MainEntityType) type
            : EntityMetadataCache.getDataEntityType(type.getName());
        return OrmStore.loadSingle(mainType, pk);
    }

    /** A new empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
