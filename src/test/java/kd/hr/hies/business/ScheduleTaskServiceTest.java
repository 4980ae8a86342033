/*
 * Tests that ScheduleTaskService.execute hands each waiting hies_taskinfo row to ImportService or
 * ExportService for recovery and then runs the template upgrade, and tests
 * UpdateTplDataService.updateAll on its own. The helpers save waiting tasks and hies_diaetplconf
 * templates through the ORM. Results are read back two ways: the tree entry rows through the ORM
 * (field), and the header columns through raw SQL on t_hies_diaetplconf (columns). The upgrade is
 * guarded by two "hies" app-cache keys, which are cleared before each test, so within one test a
 * second execute finds them set and skips the upgrade.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.business.upgrade.UpdateTplDataService;
import kd.hr.expt.servicehelper.ExportService;
import kd.hr.impt.servicehelper.ImportService;

/**
 * B1 scheduled recovery of waiting import/export tasks, then the template data upgrade
 * (UpdateTplDataService.updateAll). The template's entity hrpi_upgemp (test metadata) has the
 * base-data field dept (of hrpi_upgdept, with number and name) and the text field phone.
 */
class ScheduleTaskServiceTest {

    /**
     * Database route that the raw SQL in columns and in the tests uses to reach
     * t_hies_diaetplconf.
     */
    private static final DBRoute HMP = new DBRoute("hmp");
    /**
     * Loads templates by id, so field always reads what the upgrade saved rather than the object
     * the test built.
     */
    private static final HRBaseServiceHelper TPLS = new HRBaseServiceHelper("hies_diaetplconf");

    @BeforeAll
    static void entityObjects() {
        // Runs once for the class and saves one bos_entityobject row per test entity, with id,
        // number and name all equal to the entity number.
        for (String number : new String[] {"hrpi_upgemp", "hrpi_upgdept"}) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entity.set("id", number);
            entity.set("number", number);
            entity.set("name", number);
            SaveServiceHelper.save(new DynamicObject[] {entity});
        }
    }

    @BeforeEach
    void upgradeNotYetRun() {
        // Clearing both keys keeps an upgrade run by an earlier test from making this test's first
        // run skip the upgrade.
        HRAppCache.get("hies").remove("hr_hies_tplUpgrade_UpdateTplDataService_updateAll");
        HRAppCache.get("hies").remove("hr_hies_tplUpgrade_updateTplEntitydescription");
    }

    /**
     * Saves a task in the state recovery looks for, schedule status waiting and status
     * uninitiated, and returns the id assigned on save.
     */
    private static long waitingTask(String oprtype, String oprpage, String reqparam) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hies_taskinfo");
        task.set("oprtype", oprtype);
        task.set("oprpage", oprpage);
        task.set("reqparam", reqparam);
        task.set("schedulestatus", "waiting");
        task.set("status", "uninitiated");
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task.getLong("id");
    }

    /** A template of hrpi_upgemp; each row "childentity:fieldnumber" or "childentity:fieldnumber:desc" is an imported field. */
    private static long template(String number, String tmpltype, String format, String source, String... rows) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", number);
        tpl.set("name", number);
        tpl.set("tmpltype", tmpltype);
        tpl.set("entity", "hrpi_upgemp");
        tpl.set("baseinfoformat", format);
        tpl.set("source", source);
        DynamicObjectCollection fields = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (String row : rows) {
            // The limit of 3 keeps colons inside a description intact:
            // "hrpi_upgemp:number:{\"number\":\"x\"}" splits into hrpi_upgemp, number and the
            // whole JSON text.
            String[] p = row.split(":", 3);
            DynamicObject field = fields.addNew();
            field.set("childentity", p[0]);
            field.set("fieldnumber", p[1]);
            field.set("isimport", true);
            field.set("isfield", true);
            // A row with only two parts leaves entitydescription unset.
            if (p.length > 2) {
                field.set("entitydescription", p[2]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl.getLong("id");
    }

    /**
     * Reloads the template on each call and returns its first tree row with the given field
     * number, or null when none matches.
     */
    private static DynamicObject field(long tplId, String fieldnumber) {
        for (DynamicObject row : TPLS.loadSingle(tplId).getDynamicObjectCollection("tpltreeentryentity")) {
            if (fieldnumber.equals(row.getString("fieldnumber"))) {
                return row;
            }
        }
        return null;
    }

    /** fbaseinfoformat, fentityid and fqueryentityid of the template row, read by SQL. */
    private static String[] columns(long tplId) {
        // Yields null when no row has the id, for example after the upgrade has deleted the
        // template.
        return DB.query(HMP, "select fbaseinfoformat, fentityid, fqueryentityid from t_hies_diaetplconf where fid = ?",
            new Object[] {tplId}, rs -> rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3)} : null);
    }

    @Test
    void waitingTasksAreRecoveredAndTemplatesUpgradedOnce() {
        // The page JSON is where recovery finds the service app and form of each task.
        String page = "{\"serviceAppId\":\"hrpi\",\"formId\":\"hrpi_upgemp\"}";
        long imp = waitingTask("import", page, "{}");
        long exp = waitingTask("export", page, "{}");
        long tpl = template("UPG_1", "IMPT", "number", "normal", "hrpi_upgemp:dept");

        new ScheduleTaskService().execute(RequestContext.get(), new HashMap<>());

        // Each task is recovered by exactly one of the two services, chosen by its oprtype.
        assertTrue(ImportService.getRecoveredTaskIds().contains(imp));
        assertFalse(ImportService.getRecoveredTaskIds().contains(exp));
        assertTrue(ExportService.getRecoveredTaskIds().contains(exp));
        assertFalse(ExportService.getRecoveredTaskIds().contains(imp));
        // dept is a base-data field, so the template's "number" format is moved onto that field's
        // import attribute.
        assertEquals("number", field(tpl, "dept").getString("imptattr"));
        String[] cols = columns(tpl);
        // After the move the template-level format column holds a single space, and the query
        // entity column is filled with the template's entity.
        assertEquals(" ", cols[0]);
        assertEquals("hrpi_upgemp", cols[2]);

        // the second run within the cache's life does not upgrade again
        DB.execute(HMP, "update t_hies_diaetplconf set fbaseinfoformat = 'name' where fid = " + tpl);
        // The SQL above set the column back to 'name'; seeing 'name' and an unchanged imptattr
        // after this run shows the upgrade did not run again.
        new ScheduleTaskService().execute(RequestContext.get(), new HashMap<>());
        assertEquals("number", field(tpl, "dept").getString("imptattr"));
        assertEquals("name", columns(tpl)[0]);
    }

    @Test
    void aBadTaskIsSkippedAndATaskWithoutPageUsesItsRequestApp() {
        // A page that is not JSON makes this task be skipped, while the other tasks in the same
        // run are still recovered.
        long broken = waitingTask("import", "not json", "{}");
        // Upper-case IMPORT with no page is still recovered as an import, with the app taken from
        // ServiceAppId in reqparam.
        long noPage = waitingTask("IMPORT", null, "{\"ServiceAppId\":\"hrpi\"}");
        long other = waitingTask("copy", "{\"serviceAppId\":\"hrpi\"}", "{}");

        new ScheduleTaskService().execute(RequestContext.get(), new HashMap<>());

        assertFalse(ImportService.getRecoveredTaskIds().contains(broken));
        assertTrue(ImportService.getRecoveredTaskIds().contains(noPage));
        // anything but import is recovered as an export
        assertTrue(ExportService.getRecoveredTaskIds().contains(other));
    }

    @Test
    void formatIsMatchedToWhatTheBaseDataOffers() {
        // For an export template the format goes to exptattr and imptattr stays blank; phone is a
        // text field, so it gets no export attribute.
        long expt = template("UPG_2", "EXPT", "number_name", "normal", "hrpi_upgemp:dept", "hrpi_upgemp:phone");
        long full = template("UPG_3", "IMPT", "name", "full", "hrpi_upgemp:dept");
        // One row naming hrpi_upgnone is enough to leave the whole template untouched: its format
        // column stays 'name', and even its valid dept row gets no import attribute.
        long unknownChild = template("UPG_4", "IMPT", "name", "normal", "hrpi_upgemp:dept", "hrpi_upgnone:dept");

        UpdateTplDataService.updateAll();

        assertEquals("number_name", field(expt, "dept").getString("exptattr"));
        assertTrue(field(expt, "dept").getString("imptattr") == null
            || field(expt, "dept").getString("imptattr").trim().isEmpty());
        assertTrue(field(expt, "phone").getString("exptattr") == null
            || field(expt, "phone").getString("exptattr").trim().isEmpty());
        assertEquals(" ", columns(expt)[0]);
        // full templates are dropped; a template naming an entity outside its relations is left for a later run
        assertNull(TPLS.queryOriginalOne("id", full));
        assertEquals("name", columns(unknownChild)[0]);
        assertTrue(field(unknownChild, "dept").getString("imptattr") == null
            || field(unknownChild, "dept").getString("imptattr").trim().isEmpty());
    }

    @Test
    void legacyDescriptionsBecomeLocaleMapsAndQueryEntityIsKept() {
        // The template-level format is a single space and the rows carry legacy descriptions: a
        // space-separated pair, a single word, and a text that is already JSON.
        long tpl = template("UPG_5", "IMPT", " ", "normal", "hrpi_upgemp:dept:编码 名称", "hrpi_upgemp:phone:电话",
            "hrpi_upgemp:number:{\"number\":\"x\"}");
        // A query entity set beforehand lets the last assertion show that the upgrade keeps an
        // existing value.
        DB.execute(HMP, "update t_hies_diaetplconf set fqueryentityid = 'hrpi_upgqry' where fid = " + tpl);

        UpdateTplDataService.updateAll();

        // The upgraded description is a JSON object keyed by property (number and name for base
        // data, the field number for a text field), and each value is itself JSON keyed by locale.
        JSONObject dept = JSONObject.parseObject(field(tpl, "dept").getString("entitydescription"));
        assertEquals("编码", JSONObject.parseObject(dept.getString("number")).getString("zh_CN"));
        assertEquals("名称", JSONObject.parseObject(dept.getString("name")).getString("zh_CN"));
        JSONObject phone = JSONObject.parseObject(field(tpl, "phone").getString("entitydescription"));
        assertEquals("电话", JSONObject.parseObject(phone.getString("phone")).getString("zh_CN"));
        // A description that already parses as JSON is left exactly as it was.
        assertEquals("{\"number\":\"x\"}", field(tpl, "number").getString("entitydescription"));
        assertEquals("hrpi_upgqry", columns(tpl)[2]);
    }
}
