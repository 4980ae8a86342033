package kd.hr.hies.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.BizAppFixture;

/**
 * Clouds, apps, entities and registrations of the virtual-entity tests, made in the store.
 * Clouds: c_hr (HR云) and c_hrs (共享云) are HR clouds in hbss_cloud order c_hrs, c_hr (their portal
 * sequence is the other way round); c_fi (财务云) is not an HR cloud. Registered entities:
 * hrpi_testperson (app a_core of c_hr) and hrpi_share (app a_share of c_hrs); hrpi_testdept (a_org of
 * c_hr) and gl_voucher (a_gl of c_fi) are importable but not registered. The registration of
 * hrpi_testperson has two relation rows (dept.id, then number).
 */
final class VirFixture {

    /**
     * A fixed id so the stored person configuration and its query fields refer to one known
     * config.
     */
    static final long PERSON_CFG_ID = 1996679082250610688L;

    private VirFixture() {
    }

    static void data() {
        // The store is wiped first; everything below is made fresh on each call.
        DB.reset();
        BizAppFixture.cloud("c_hr", "HR云", 1);
        BizAppFixture.cloud("c_hrs", "共享云", 2);
        BizAppFixture.cloud("c_fi", "财务云", 3);
        // The hbss_cloud order (c_hrs 1, c_hr 2) is the reverse of the portal sequence given
        // above.
        BizAppFixture.hrCloud("c_hrs", 1);
        BizAppFixture.hrCloud("c_hr", 2);
        app("a_core", "hrcore", "核心人力", "c_hr");
        app("a_org", "hrorg", "组织管理", "c_hr");
        app("a_share", "hrshare", "共享服务", "c_hrs");
        app("a_gl", "gl", "总账", "c_fi");
        entity("hrpi_testperson", "测试人员", "BillFormModel", "a_core");
        entity("hrpi_testdept", "测试部门", "BaseFormModel", "a_org");
        entity("hrpi_share", "共享单", "BillFormModel", "a_share");
        entity("gl_voucher", "凭证", "BillFormModel", "a_gl");
        // Relation rows come as triples of left field, condition, right field, each field written
        // as "label | path".
        registration("hrpi_testperson", "部门 | dept.id", "=", "部门 | dept.id", "工号 | number", "=", "工号 | number");
        registration("hrpi_share", "工号 | number", "=", "工号 | number");
        // Department rows with fixed ids 11 and 12.
        dept(11L, "D1", "研发部");
        dept(12L, "D2", "财务部");
    }

    /**
     * The stored configuration of the HR person virtual entity (fixed id): main entity hrpi_testperson
     * with the query fields number (工号, string), name (姓名, string) and dept.id (部门, long).
     */
    static void personConfig() {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hies_virentitycfg");
        cfg.set("id", PERSON_CFG_ID);
        cfg.set("number", "hrPersonVirEntity");
        cfg.set("name", "HR人员基本信息虚拟实体");
        cfg.set("status", "C");
        save(cfg);
        DynamicObject join = BusinessDataServiceHelper.newDynamicObject("hies_virobjjoinentity");
        join.set("virentitycfg", PERSON_CFG_ID);
        join.set("index", 0);
        join.set("longnumber", "0");
        join.set("entitynumber", "hrpi_testperson");
        join.set("entityalias", "hrpi_testperson");
        join.set("type", "main");
        save(join);
        // Fixed ids 901 to 903 keep these fields stable between runs.
        queryField(901L, "number", "工号", "string", "hr_number");
        queryField(902L, "name", "姓名", "string", "hr_name");
        queryField(903L, "dept.id", "部门", "long", "hr_dept_id");
    }

    private static void queryField(long id, String alias, String name, String valueType, String code) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("hies_virobjqueryfield");
        f.set("id", id);
        f.set("virentitycfg", PERSON_CFG_ID);
        f.set("entitynumber", "hrpi_testperson");
        f.set("entity", "hrpi_testperson");
        f.set("fieldalias", alias);
        f.set("fieldpath", alias);
        f.set("fieldname", name);
        f.set("fieldnumber", code);
        f.set("valuetype", valueType);
        // An alias ending in ".id" makes a basedata field; any other is plain text.
        f.set("complextype", alias.endsWith(".id") ? "basedata" : "normal");
        f.set("controltype", alias.endsWith(".id") ? "basedata" : "text");
        f.set("status", "C");
        f.set("enable", "1");
        save(f);
    }

    static void save(DynamicObject obj) {
        BizAppFixture.save(obj);
    }

    private static void app(String id, String number, String name, String cloudId) {
        BizAppFixture.app(id, number, name, cloudId, true, null);
    }

    static void entity(String number, String name, String modelType, String appId) {
        BizAppFixture.entity(number, name, modelType, false, true, appId);
    }

    /** A registration of the entity with relation rows given as left field, condition, right field. */
    static void registration(String entity, String... relations) {
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hies_hrvirentityreg");
        reg.set("entity", entity);
        DynamicObjectCollection rows = reg.getDynamicObjectCollection("entryentity");
        // Triples are read in steps of 3; a count not divisible by 3 throws out of bounds.
        for (int i = 0; i < relations.length; i += 3) {
            DynamicObject row = rows.addNew();
            row.set("entityfield", relations[i]);
            row.set("condition", relations[i + 1]);
            row.set("relentityfield", relations[i + 2]);
        }
        save(reg);
    }

    private static void dept(long id, String number, String name) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("hrpi_testdept");
        d.set("id", id);
        d.set("number", number);
        d.set("name", name);
        save(d);
    }
}
