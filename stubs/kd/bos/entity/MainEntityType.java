/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * The type of a business object (bill, base data ...): the head entity, with its entries
 * reachable through EntryProp properties.
 * A store builds one with the setters and register*Property methods and registers it in
 * EntityMetadataCache.
 */
public class MainEntityType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String mainOrg;
    private PermissionControlType permissionControlType = new PermissionControlType();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Name of the main organisation field (may be null). */
    public String getMainOrg() {
        return mainOrg;
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    /**
     * This entity and all entries below it (entries of entries too), by name; the head first.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item instanceof EntityType && !all.containsKey(item.getName())) {
                    collectEntities((EntityType) item, all);
                }
            }
        }
    }

    /**
     * The fields of all entities (see EntityType.getFields()), by name; head fields first.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                all.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return all;
    }

    /**
     * The property of this name in any of the entities ("entry.field" names an entry's
     * property), or null.
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        Map<String, EntityType> entities = getAllEntities();
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entry = entities.get(name.substring(0, dot));
            if (entry != null) {
                return entry.getProperties().get(name.substring(dot + 1));
            }
        }
        for (EntityType type : entities.values()) {
            p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
