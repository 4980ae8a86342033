/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime configuration of a form: its id, the entity its model is built on, its model type
 * ("bill", "base", "list", "dynamic", ...) and the plug-in classes created for it.
 */
public class FormConfig {
    private String formId;
    private String entityTypeId;
    private String modelType;
    private List<String> plugins = new ArrayList<>();

    public FormConfig() {
    }

    public FormConfig(String formId, String entityTypeId, String modelType) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.modelType = modelType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** Class names of the form's plug-ins, in call order. */
    public List<String> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins == null ? new ArrayList<String>() : plugins;
    }
}
