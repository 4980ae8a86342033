/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime configuration of a form: its id, the entity its model is built on, its model type
 * ("bill", "base", "list", "dynamic", ...) and the plug-in classes created for it.
 */
public class FormConfig {
    private String formId;
    private String entityTypeId;
    private String modelType;
    private List<String> plugins = new ArrayList<>();
    private String caption;
    private String billFormId;
    private List<String> opPlugins = new ArrayList<>();
    private List<Map<String, Object>> controls = new ArrayList<>();
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    private String dataProvider;
    private String listFields;
    private List<String> dynamicTextColumns = new ArrayList<>();

    public FormConfig(String formId, String entityTypeId, String modelType) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.modelType = modelType;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    /** Class names of the form's plug-ins, in call order. */
    public List<String> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins == null ? new ArrayList<String>() : plugins;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** For a list form: the form id of the bill it lists (default: the entity). */
    public String getBillFormId() {
        return billFormId == null ? entityTypeId : billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Class names of the operation plug-ins run by save / delete of this form's entity. */
    public List<String> getOpPlugins() {
        return opPlugins;
    }

    public void setOpPlugins(List<String> opPlugins) {
        this.opPlugins = opPlugins == null ? new ArrayList<String>() : opPlugins;
    }

    /** Control definitions: {key, type, bean properties..., items: [...]}. */
    public List<Map<String, Object>> getControls() {
        return controls;
    }

    public void setControls(List<Map<String, Object>> controls) {
        this.controls = controls == null ? new ArrayList<Map<String, Object>>() : controls;
    }

    /** Operation definitions by operation key: {key, type, entryKey}. */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }

    /** A list form's data provider class (a kd.bos.mvc.list.ListDataProvider), or null. */
    public String getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(String dataProvider) {
        this.dataProvider = dataProvider;
    }

    /** A list form's columns, comma-separated, or null (all fields of the entity). */
    public String getListFields() {
        return listFields;
    }

    public void setListFields(String listFields) {
        this.listFields = listFields;
    }

    /** A list form's columns whose text its plug-ins compute (packageData), by key. */
    public List<String> getDynamicTextColumns() {
        return dynamicTextColumns;
    }

    public void setDynamicTextColumns(List<String> dynamicTextColumns) {
        this.dynamicTextColumns = dynamicTextColumns;
    }
}
