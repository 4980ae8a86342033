/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A control holding other controls (panels, tabs, the form root). Controls added at run time as
 * client metadata (maps with at least "key") are kept apart from the control objects.
 */
public class Container extends Control {

    private List<Control> items = new ArrayList<>();
    private final List<Map<String, Object>> addedControlMetas = new ArrayList<>();

    /** The child controls; the list is live (callers add to it). */
    public List<Control> getItems() {
        return items;
    }

    /** Adds child controls given as client metadata. */
    public void addControls(List<Map<String, Object>> controls) {
        if (controls != null) {
            addedControlMetas.addAll(controls);
        }
    }

    /** Removes the child controls with these keys (control objects and added metadata). */
    public void deleteControls(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            for (Iterator<Control> it = items.iterator(); it.hasNext();) {
                Control c = it.next();
                if (c != null && key.equals(c.getKey())) {
                    it.remove();
                }
            }
            for (Iterator<Map<String, Object>> it = addedControlMetas.iterator(); it.hasNext();) {
                Map<String, Object> meta = it.next();
                if (meta != null && (key.equals(meta.get("key")) || key.equals(meta.get("id")))) {
                    it.remove();
                }
            }
        }
    }
}
