/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item was clicked: the item key and the operation key bound to the item. */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
