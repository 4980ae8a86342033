/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.filter.FilterCondition;

/**
 * The entity types by entity number (e.g. "hies_diaetplconf").
 * For now a registry: a store or a test registers the types it builds.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, FilterCondition> FIELD_FILTERS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The registered type of this entity number; an unknown number is an error.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            throw new IllegalArgumentException("entity number is null");
        }
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            // TODO behaviour: load the entity definition (JSON on the classpath) when not registered
            throw new IllegalArgumentException("entity metadata not found: " + entityNumber);
        }
        return type;
    }

    /** Registers (or replaces) a type under its name. */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static boolean isRegistered(String entityNumber) {
        return entityNumber != null && TYPES.containsKey(entityNumber);
    }

    public static void remove(String entityNumber) {
        TYPES.remove(entityNumber);
    }

    /**
     * The filter configured on a base data field of an entity (which base data the field may
     * choose), or null when the field has none.
     */
    public static FilterCondition getBaseDataFieldFilterMeta(String entityNumber, String fieldName) {
        // TODO behaviour: read the field's filter from the entity definition once definitions are loaded
        return FIELD_FILTERS.get(entityNumber + "." + fieldName);
    }

    /** Sets the filter of a base data field (see getBaseDataFieldFilterMeta). */
    public static void registerBaseDataFieldFilterMeta(String entityNumber, String fieldName, FilterCondition filter) {
        FIELD_FILTERS.put(entityNumber + "." + fieldName, filter);
    }
}
