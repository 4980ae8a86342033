/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * An entity type of the business model (the main entity or one of its entries).
 */
public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private String extendName;

    public EntityType() {
        super();
    }

    public EntityType(String name) {
        super(name);
    }

    /**
     * The fields of this entity, by name, in declaration order: every property except the
     * primary key, entry properties (their rows are entities of their own) and the id
     * properties that accompany reference properties.
     */
    public Map<String, IDataEntityProperty> getFields() {
        Set<String> refIdNames = new HashSet<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                String idName = ((DynamicComplexProperty) p).getRefIdPropName();
                if (idName != null && !idName.equals(p.getName())) {
                    refIdNames.add(idName);
                }
            }
        }
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p == getPrimaryKey() || p instanceof EntryProp || refIdNames.contains(p.getName())) {
                continue;
            }
            fields.put(p.getName(), p);
        }
        return fields;
    }

    /**
     * The name with the referenced properties, for a trimmed reference type (e.g.
     * "bd_currency[number,name]"); for a full type just its name.
     */
    public String getExtendName() {
        return extendName != null ? extendName : getName();
    }
}
