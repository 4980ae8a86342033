/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/** The filter panel of a list: the F7 of its fields first reaches the list plug-ins, then the before-F7-select listeners. */
public class FilterContainer extends Control {

    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterContainer() {
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (listener != null && !beforeF7SelectListeners.contains(listener)) {
            beforeF7SelectListeners.add(listener);
        }
    }

    /**
     * The F7 of a filter field is about to open: the list plug-ins of the view get filterContainerBeforeF7Select,
     * then every listener gets the event.
     */
    public void fireBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        for (IFormPlugin plugin : ((AbstractFormView) getView()).getPlugins()) {
            if (plugin instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) plugin).filterContainerBeforeF7Select(evt);
            } else if (plugin instanceof HRDataBaseList) {
                ((HRDataBaseList) plugin).filterContainerBeforeF7Select(evt);
            }
        }
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
    }
}
