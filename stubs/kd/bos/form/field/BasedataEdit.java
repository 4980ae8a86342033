/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

/** Editor of a base-data field: opening its F7 list first calls the before-F7-select listeners. */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit() {
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (listener != null && !beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }
}
