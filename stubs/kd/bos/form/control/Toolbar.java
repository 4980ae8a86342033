/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/**
 * A toolbar (its items are keyed). Plug-ins register with addItemClickListeners(toolbarKey); a form stand-in
 * (or a run) chooses an item with {@link #itemClick(String, String)}.
 */
public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar() {
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (listener != null && !itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /**
     * Chooses an item: every listener gets beforeItemClick; unless one cancelled it, every listener then gets
     * itemClick. Returns false when cancelled.
     */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
        return true;
    }
}
