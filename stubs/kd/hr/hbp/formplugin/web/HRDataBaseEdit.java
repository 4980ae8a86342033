/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.formplugin.web;

/**
 * Base of HR base-data edit-form plug-ins.
 */
public class HRDataBaseEdit extends HRDynamicFormBasePlugin {

    /** Sets the value of the field on the form's model. */
    protected void setModelVal(String key, Object value) {
        getModel().setValue(key, value);
    }
}
