/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.container.FormRoot;

/** Runtime metadata of forms by form id: the form config and the root of its control tree. */
public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, FormRoot> ROOTS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        // TODO behaviour: read the form definition from the classpath when it is not registered
        return formId == null ? null : CONFIGS.get(formId);
    }

    public static FormRoot getRootControl(String formId) {
        // TODO behaviour: build the control tree from the form definition on the classpath
        return formId == null ? null : ROOTS.get(formId);
    }

    /** Registers (or replaces) the config of a form. */
    public static void registerFormConfig(FormConfig config) {
        if (config != null && config.getFormId() != null) {
            CONFIGS.put(config.getFormId(), config);
        }
    }

    /** Registers (or replaces) the root control of a form. */
    public static void registerRootControl(String formId, FormRoot root) {
        if (formId != null && root != null) {
            ROOTS.put(formId, root);
        }
    }
}
