/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;

/**
 * A drop-down field: its value is the value of one of its items.
 */
public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super();
        setPropertyType(String.class);
        setDbType(Types.VARCHAR);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<ValueMapItem>() : comboItems;
    }

    /**
     * The display name (current language) of the item with this value, or null.
     */
    public String getItemByName(String value) {
        if (value == null) {
            return null;
        }
        for (ValueMapItem item : comboItems) {
            if (value.equals(item.getValue())) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return "";
    }
}
