package kd.hr.hies;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Clouds, HR clouds, business apps and entities of the tests, made in the store. */
public final class BizAppFixture {

    private BizAppFixture() {
    }

    /**
     * Saves one object through the batch API by wrapping it in a one-element array.
     */
    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    public static void cloud(String id, String name, int sequence) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        c.set("id", id);
        // A cloud's id doubles as its number.
        c.set("number", id);
        c.set("name", name);
        c.set("sequence", sequence);
        save(c);
    }

    /** A row of hbss_cloud: the cloud is an HR cloud, at this index. */
    public static void hrCloud(String cloudId, int index) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("hbss_cloud");
        c.set("cloud", cloudId);
        c.set("index", index);
        save(c);
    }

    /** A deployed app of the cloud; masterId (or null) is the app an extension app extends. */
    public static void app(String id, String number, String name, String cloudId, boolean visible, String masterId) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        a.set("id", id);
        a.set("number", number);
        a.set("name", name);
        a.set("bizcloud", cloudId);
        // type, sequence and deploystatus are the same fixed values for every app. Only visible
        // and masterid vary.
        a.set("type", "0");
        a.set("sequence", 1);
        a.set("visible", visible);
        a.set("deploystatus", "2");
        // Without a master id the field is left unset.
        if (masterId != null) {
            a.set("masterid", masterId);
        }
        save(a);
    }

    /** A bos_entityobject row, its id being its number, its table t_<number>. */
    public static void entity(String number, String name, String modelType, boolean template, boolean importable,
            String appId) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        e.set("id", number);
        e.set("number", number);
        e.set("name", name);
        e.set("modeltype", modelType);
        e.set("istemplate", template);
        e.set("enableimport", importable);
        e.set("bizappid", appId);
        // For example, hrpi_person gets the table t_hrpi_person.
        e.set("tablename", "t_" + number);
        save(e);
    }
}
