/*
 * Builds the in-memory data used by the button analysis tool tests and runs those tools. It saves
 * cloud, app and bos_formmeta rows, and registers form and entity metadata under the same page id
 * so the tools can join them. It also describes operations with plug-in lists, where a leading "-"
 * marks a disabled plug-in. appsAndClouds resets the database and so must be called first in each
 * setup. run then drives the tool form, and rows turns its result entries into sorted strings for
 * comparison.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.form.AbstractFormView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.Operation;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Plugin;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.DropdownItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Pages (bos_formmeta rows + their design metadata), apps and clouds for the button analysis tools T1/T2. */
final class ButtonAnalysisFixture {

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private ButtonAnalysisFixture() {
    }

    static void appsAndClouds() {
        // The reset drops rows left by earlier tests, so each setup starts from the same data.
        DB.reset();
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        // The id "c_hr" is what each app's "bizcloud" points to, which links the apps "hrcore" and
        // "hrperf" to cloud "HR".
        cloud.set("id", "c_hr");
        cloud.set("number", "HR");
        save(cloud);
        app("a_core", "hrcore");
        app("a_perf", "hrperf");
    }

    private static void app(String id, String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", id);
        app.set("number", number);
        app.set("bizcloud", "c_hr");
        save(app);
    }

    static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** A bos_formmeta row; the design metadata of the page is registered under the same id. */
    static void page(String id, String number, String appId, String isv) {
        // The row's id must match the id later given to form() and entity() for the tools to find
        // the page's design metadata.
        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        page.set("id", id);
        page.set("number", number);
        page.set("modeltype", "BaseFormModel");
        page.set("bizappid", appId);
        page.set("isv", isv);
        save(page);
    }

    /**
     * The form is registered by id with its items in the given order. A null entity id is allowed
     * and is passed through as is.
     */
    static FormMetadata form(String id, String number, String entityId, ControlAp<?>... items) {
        FormMetadata form = new FormMetadata();
        form.setId(id);
        form.setKey(number);
        form.setEntityId(entityId);
        form.getItems().addAll(Arrays.asList(items));
        MetadataDao.register(form);
        return form;
    }

    /** The entity metadata of a page: its operations as key -> operation type. */
    static void entity(String id, String number, Operation... operations) {
        // The operations hang on a BaseEntity root item inside the entity metadata, and the entity
        // takes the page's number as its key.
        BaseEntity root = new BaseEntity();
        root.setKey(number);
        root.getOperations().addAll(Arrays.asList(operations));
        EntityMetadata entity = new EntityMetadata();
        entity.setId(id);
        entity.setKey(number);
        entity.getItems().add(root);
        MetadataDao.register(entity);
    }

    static Operation op(String key, String type, Map<String, Object> parameter) {
        Operation op = new Operation();
        op.setKey(key);
        op.setOperationType(type);
        // A null parameter leaves the operation's own default parameter untouched.
        if (parameter != null) {
            op.setParameter(parameter);
        }
        return op;
    }

    /** An operation parameter {"plugins": [{ClassName, Enabled}, ...]}; "-" before a class name disables it. */
    static Map<String, Object> plugins(String... classNames) {
        // A LinkedHashMap keeps "plugins" as the parameter's single entry in insertion order.
        Map<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("plugins", pluginList(classNames));
        return parameter;
    }

    static List<Map<String, Object>> pluginList(String... classNames) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String name : classNames) {
            Map<String, Object> plugin = new LinkedHashMap<>();
            // "-kd.demo.OffOp" becomes ClassName "kd.demo.OffOp" with Enabled false, while
            // "kd.demo.X" stays as is with Enabled true.
            plugin.put("ClassName", name.replace("-", ""));
            plugin.put("Enabled", !name.startsWith("-"));
            list.add(plugin);
        }
        return list;
    }

    /**
     * The type parameter hands back the caller's own subtype, so a BarItemAp can still take
     * dropdown items or be made invisible.
     */
    static <T extends ButtonAp> T button(T button, String key, String name, String opKey, String visible) {
        button.setKey(key);
        button.setName(new LocaleString(name));
        button.setOperationKey(opKey);
        button.setVisible(visible);
        return button;
    }

    static DropdownItem dropdown(String key, String title, String opKey) {
        DropdownItem item = new DropdownItem();
        item.setKey(key);
        item.setTitle(new LocaleString(title));
        item.setOperationKey(opKey);
        // Dropdown items are always visible in the new, edit and view states.
        item.setVisible("new,edit,view");
        return item;
    }

    /** A base-data root with its page plug-ins and list metadata (list plug-ins + list toolbar items). */
    static BasedataFormAp basedataRoot(List<String> pagePlugins, List<String> listPlugins, ControlAp<?>... listItems) {
        // The base-data root carries the page plug-ins and a separate list form. That list form
        // holds the list root with the list plug-ins, followed by the given toolbar items.
        BasedataFormAp root = new BasedataFormAp();
        root.setKey("basedataroot");
        root.setPlugins(pluginAps(pagePlugins));
        FormAp listRoot = new FormAp();
        listRoot.setKey("listroot");
        listRoot.setPlugins(pluginAps(listPlugins));
        FormMetadata list = new FormMetadata();
        list.getItems().add(listRoot);
        list.getItems().addAll(Arrays.asList(listItems));
        root.setListMeta(list);
        return root;
    }

    private static List<Plugin> pluginAps(List<String> classNames) {
        List<Plugin> plugins = new ArrayList<>();
        // Uses the same "-" rule as pluginList, but builds Plugin objects for form metadata
        // instead of maps.
        for (String name : classNames) {
            Plugin plugin = new Plugin();
            plugin.setClassName(name.replace("-", ""));
            plugin.setEnabled(!name.startsWith("-"));
            plugins.add(plugin);
        }
        return plugins;
    }

    /** A page whose form names an entity that has no metadata: the tools report it as failed. */
    static void brokenPage() {
        page("p_broken", "hrpi_broken", "a_perf", "kingdee");
        FormAp root = new FormAp();
        root.setKey("root");
        // The form names entity "e_missing", for which no metadata is ever registered.
        form("p_broken", "hrpi_broken", "e_missing", root);
    }

    /** Opens the tool form, gives type and val, clicks buttonap. */
    static AbstractFormView run(String formId, String type, String val) {
        AbstractFormView view = FormView.open(formId, null);
        view.getModel().setValue("type", type);
        // A null value leaves the field empty, which is how the missing-value case is driven.
        if (val != null) {
            view.getModel().setValue("val", val);
        }
        view.click("buttonap");
        return view;
    }

    /** The rows of an entry as "field1|field2|..." lines, sorted. */
    static List<String> rows(AbstractFormView view, String entry, String... fields) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity(entry)) {
            StringBuilder line = new StringBuilder();
            for (String field : fields) {
                // Fields are joined with "|", and a null field value prints as "null".
                line.append(line.length() == 0 ? "" : "|").append(row.get(field));
            }
            // Line separators inside a value become ";", so a plug-in list spread over lines reads
            // like "kd.demo.HrImportOp;".
            lines.add(line.toString().replace(System.lineSeparator(), ";"));
        }
        // Natural-order sorting makes comparisons independent of the order in which the tool fills
        // the entry.
        lines.sort(null);
        return lines;
    }
}
