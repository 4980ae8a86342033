/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry of an entity: its value is a DynamicObjectCollection of rows of the item type (an
 * EntryType, whose parent becomes the type that registers this property).
 */
public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        setPropertyType(DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public void setParent(DynamicObjectType parent) {
        super.setParent(parent);
        if (itemType != null) {
            itemType.setParent(parent);
        }
    }

    /** An empty row collection of the item type. */
    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
