/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of HR base-data list plug-ins: the form plug-in hooks plus the list's own events.
 */
public class HRDataBaseList extends AbstractFormPlugin {

    /** Called before the list queries its rows; the event carries the filters and the order. */
    public void setFilter(SetFilterEvent e) {
    }

    /** Called before an F7 of the list's filter container opens; the event takes extra filters. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
