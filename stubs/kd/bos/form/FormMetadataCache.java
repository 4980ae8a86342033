/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;

/**
 * Runtime metadata of forms by form id, read from {@code metadata/<formId>.form.json} on the
 * classpath (or registered by a run): the form config (entity, model type, plug-ins, operations)
 * and the control tree. A form file may carry its model's fields inline ("fields", entity format);
 * its entity is then the form id and is registered in EntityMetadataCache.
 */
public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<String, FormRoot> ROOTS = new ConcurrentHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.ext.hr.metadata.edit.",
        "kd.bos.ext.hr.metadata.form.control.", "kd.bos.filter."};

    private FormMetadataCache() {
    }

    /** The config of the form (from its form file; an entity with no form file gives a plain bill form), or null. */
    public static FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        FormConfig config = CONFIGS.get(formId);
        if (config == null) {
            JSONObject def = readJson("metadata/" + formId + ".form.json");
            if (def != null) {
                config = toConfig(formId, def);
            } else if (EntityMetadataCache.isRegistered(formId)) {
                // A bill / base data with no form file of its own: its form has no plug-ins.
                config = new FormConfig(formId, formId, "bill");
            } else {
                return null;
            }
            CONFIGS.put(formId, config);
        }
        return config;
    }

    /** The control tree of the form (shared metadata; a view builds its own controls with createRootControl). */
    public static FormRoot getRootControl(String formId) {
        if (formId == null) {
            return null;
        }
        FormRoot root = ROOTS.get(formId);
        if (root == null) {
            root = createRootControl(formId);
            if (root != null) {
                ROOTS.put(formId, root);
            }
        }
        return root;
    }

    /** A new control tree of the form, one object per control (each open view has its own). */
    public static FormRoot createRootControl(String formId) {
        FormConfig config = getFormConfig(formId);
        return config == null ? null : createRootControl(config);
    }

    /** A new control tree of a form config. */
    public static FormRoot createRootControl(FormConfig config) {
        FormRoot root = new FormRoot();
        root.setKey(config.getFormId());
        root.getItems().addAll(createControls(config.getControls()));
        return root;
    }

    /**
     * The config of the list form (e.g. "bos_list") of a bill: the "list" part of the bill's form
     * file ({plugins, controls}), else a list with no plug-ins; its entity is the bill's entity.
     */
    public static FormConfig getListFormConfig(String listFormId, String billFormId) {
        String cacheKey = listFormId + "@" + billFormId;
        FormConfig config = CONFIGS.get(cacheKey);
        if (config == null) {
            FormConfig bill = getFormConfig(billFormId);
            String entity = bill == null || bill.getEntityTypeId() == null ? billFormId : bill.getEntityTypeId();
            config = new FormConfig(listFormId, entity, "list");
            config.setBillFormId(billFormId);
            JSONObject def = readJson("metadata/" + billFormId + ".form.json");
            JSONObject list = def == null ? null : def.getJSONObject("list");
            if (list != null) {
                config.setPlugins(strings(list.getJSONArray("plugins")));
                List<Map<String, Object>> controls = new ArrayList<>();
                JSONArray arr = list.getJSONArray("controls");
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    controls.add(arr.getJSONObject(i));
                }
                config.setControls(controls);
            }
            CONFIGS.put(cacheKey, config);
        }
        return config;
    }

    // ---- reading ----

    private static FormConfig toConfig(String formId, JSONObject def) {
        String entity = def.getString("entity");
        if (def.containsKey("fields")) {
            JSONObject entityDef = new JSONObject(true);
            entityDef.putAll(def);
            if (entity == null) {
                entity = formId;
            }
            entityDef.put("number", entity);
            EntityMetadataCache.register(EntityMetadataCache.build(entityDef));
        }
        FormConfig config = new FormConfig(formId, entity, def.getString("modelType"));
        config.setCaption(def.getString("name"));
        config.setPlugins(strings(def.getJSONArray("plugins")));
        config.setOpPlugins(strings(def.getJSONArray("opPlugins")));
        config.setBillFormId(def.getString("billFormId"));
        config.setDataProvider(def.getString("dataProvider"));
        config.setListFields(def.getString("listFields"));
        config.setDynamicTextColumns(strings(def.getJSONArray("dynamicTextColumns")));
        List<Map<String, Object>> controls = new ArrayList<>();
        JSONArray arr = def.getJSONArray("controls");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            controls.add(arr.getJSONObject(i));
        }
        config.setControls(controls);
        JSONArray ops = def.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            JSONObject op = ops.getJSONObject(i);
            config.getOperations().put(op.getString("key"), op);
        }
        return config;
    }

    private static List<String> strings(JSONArray arr) {
        List<String> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.size(); i++) {
            list.add(arr.getString(i));
        }
        return list;
    }

    private static JSONObject readJson(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    // ---- controls ----

    @SuppressWarnings("unchecked")
    private static List<Control> createControls(List<? extends Map<String, Object>> defs) {
        List<Control> controls = new ArrayList<>();
        if (defs == null) {
            return controls;
        }
        for (Map<String, Object> def : defs) {
            Control control = createControl(def);
            if (control instanceof Container && def.get("items") instanceof List) {
                ((Container) control).getItems().addAll(
                    createControls((List<Map<String, Object>>) def.get("items")));
            }
            controls.add(control);
        }
        return controls;
    }

    /** A control from its definition: "type" is the simple class name, other entries are bean properties. */
    public static Control createControl(Map<String, Object> def) {
        String type = def.get("type") == null ? "Control" : String.valueOf(def.get("type"));
        Class<?> cls = controlClass(type);
        JSONObject props = new JSONObject(true);
        props.putAll(def);
        props.remove("type");
        props.remove("items");
        Control control = (Control) props.toJavaObject(cls);
        control.setKey((String) def.get("key"));
        return control;
    }

    private static Class<?> controlClass(String type) {
        if (type.indexOf('.') > 0) {
            try {
                return Class.forName(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("unknown control type " + type, e);
            }
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }
}
