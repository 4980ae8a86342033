/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

/**
 * Base of HR base-data edit-form plug-ins. It listens to the form's main toolbar "tbmain", so the
 * plug-ins' beforeItemClick / itemClick get its items (VirEntityCfgEdit intercepts save there).
 */
public class HRDataBaseEdit extends HRDynamicFormBasePlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    /** Sets the value of the field on the form's model. */
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
