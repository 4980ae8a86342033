/*
 * Copies platform import templates into hies templates through the tool form
 * hies_platformtpltranslate. Each test resets the store and seeds one entity object, then builds
 * platform templates with three tree rows and existing hies templates to collide with. It then
 * sets the form's type and comma-separated numbers and clicks its button. The tool's result entry
 * is read back per template number, with flags for success, existence and preset plus a remark.
 * The copied templates are then loaded to check their header values and renumbered field rows.
 */
package kd.hr.hies.formplugin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Platform import templates copied into hies templates from the tool form. */
class PlatformTemplateTranslatePluginTest {

    @BeforeEach
    void data() {
        DB.reset();
        // The templates' bizobject eo_person resolves to the number hrpi_person, which the copies
        // carry as their entity.
        DynamicObject person = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        person.set("id", "eo_person");
        person.set("number", "hrpi_person");
        person.set("name", "人员");
        save(person);
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /** A platform template with a head row, two fields (one an id field) and rows given out of seq order. */
    private static void platformTpl(String entity, long id, String number, String name) {
        // Entry templates name their entry in mulcombo; entity templates carry templatetype IMPT
        // instead.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject(entity);
        tpl.set("id", id);
        tpl.set("number", number);
        tpl.set("name", name);
        tpl.set("bizobject", "eo_person");
        boolean entry = "bos_importentry_template".equals(entity);
        if (entry) {
            tpl.set("mulcombo", ",entryentity,");
        } else {
            tpl.set("templatetype", "IMPT");
        }
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("treeentryentity");
        // Row ids derive from the template id, and rows are added out of seq order. For id 1000
        // the head row is 1001 (pid 0, seq 10), and 1002 (seq 20) and 1003 (seq 30) hang under it,
        // with 1003 added first.
        row(rows, id + 3, id + 1, 30, "name", true, false);
        row(rows, id + 1, 0, 10, entry ? "hrpi_person" : "billhead", false, false);
        // For an entity template the second row is the required id field number.id; for an entry
        // template it is the entry row entryentity, also required but not a field.
        row(rows, id + 2, id + 1, 20, entry ? "entryentity" : "number.id", !entry, true);
        save(tpl);
    }

    private static void row(DynamicObjectCollection rows, long id, long pid, int seq, String field, boolean isfield,
            boolean mustInput) {
        DynamicObject r = rows.addNew();
        r.set("id", id);
        r.set("pid", pid);
        r.set("seq", seq);
        r.set("entitynumber", field);
        r.set("isimport", true);
        r.set("ismustinput", mustInput);
        r.set("importprop", "number");
        r.set("entitydescription", "desc " + field);
        // isfield and exportpropname are set only when the row type defines isfield, so one helper
        // serves both platform entities.
        if (r.getDynamicObjectType().getProperties().get("isfield") != null) {
            r.set("isfield", isfield);
            r.set("exportpropname", "name");
        }
    }

    /**
     * An existing hies template, used to collide with a copy on its number or its name.
     */
    private static void hiesTpl(String entity, long id, String number, String name, boolean preset) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject(entity);
        tpl.set("id", id);
        tpl.set("number", number);
        tpl.set("name", name);
        tpl.set("issyspreset", preset);
        save(tpl);
    }

    private static Map<String, DynamicObject> run(String type, String val) {
        AbstractFormView view = FormView.open("hies_platformtpltranslate", null);
        view.getModel().setValue("type", type);
        view.getModel().setValue("val", val);
        // The button reads the type and number list from the model; the finished tip is expected
        // whatever each template's outcome.
        view.click("buttonap");
        assertTrue(view.getTipNotifications().contains("finished"));
        Map<String, DynamicObject> rows = new HashMap<>();
        // Result rows are keyed by template number, so a number listed twice would keep only its
        // last row.
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            rows.put(row.getString("txttpl"), row);
        }
        return rows;
    }

    private static DynamicObject load(String entity, String number) {
        DynamicObject[] found = new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[] {new QFilter("number", "=", number)});
        // Returns null when no template has the number.
        return found.length == 0 ? null : found[0];
    }

    @Test
    void entityTemplatesAreCopiedOrReported() {
        // tpl_a has no clash; tpl_b's number already exists as a preset template; tpl_c's name is
        // taken by another number; tpl_d's name contains a space.
        platformTpl("bos_importtemplate", 1000L, "tpl_a", "模板A");
        platformTpl("bos_importtemplate", 2000L, "tpl_b", "模板B");
        platformTpl("bos_importtemplate", 3000L, "tpl_c", "模板C");
        platformTpl("bos_importtemplate", 4000L, "tpl_d", "模板 D");
        hiesTpl("hies_diaetplconf", 9001L, "tpl_b", "旧模板B", true);
        hiesTpl("hies_diaetplconf", 9002L, "other", "模板C", false);

        Map<String, DynamicObject> rows = run("entity", "tpl_a,tpl_b,tpl_c,tpl_d");

        assertEquals(4, rows.size());
        assertTrue(rows.get("tpl_a").getBoolean("ckresult"));
        assertFalse(rows.get("tpl_a").getBoolean("ckexist"));
        DynamicObject b = rows.get("tpl_b");
        assertTrue(b.getBoolean("ckexist") && b.getBoolean("ckissyspreset") && !b.getBoolean("ckresult"));
        assertEquals("the issyspreset data can not translate.", b.getString("txtremark"));
        assertEquals("has repeat name template.", rows.get("tpl_c").getString("txtremark"));
        assertEquals("the name is illegle", rows.get("tpl_d").getString("txtremark"));
        // A template refused for its name is not copied.
        assertNull(load("hies_diaetplconf", "tpl_c"));

        DynamicObject copy = load("hies_diaetplconf", "tpl_a");
        assertNotNull(copy);
        // The copy keeps the source template's id.
        assertEquals(1000L, copy.getLong("id"));
        assertEquals("IMPT", copy.getString("tmpltype"));
        assertEquals("hrpi_person", copy.getString("entity.number"));
        assertEquals("C", copy.getString("status"));
        List<String> fields = new ArrayList<>();
        // Each row is encoded as seq:fieldnumber:isimport:ismustinput:childentity.
        for (DynamicObject r : copy.getDynamicObjectCollection("tpltreeentryentity")) {
            fields.add(r.getInt("seq") + ":" + r.getString("fieldnumber") + ":" + r.getBoolean("isimport") + ":"
                + r.getBoolean("ismustinput") + ":" + r.getString("childentity"));
        }
        // sorted by the source seq and renumbered; the billhead row has no field number, the id field is not imported
        assertEquals("[1::false:false:hrpi_person, 2:number.id:false:true:hrpi_person, "
            + "3:name:true:false:hrpi_person]", fields.toString());
    }

    @Test
    void entryTemplatesCheckNamesInEntryTemplates() {
        // Both entry templates use the same ids as entity templates would, so their rows are 1001
        // to 1003 as well.
        platformTpl("bos_importentry_template", 1000L, "etpl_a", "分录模板A");
        platformTpl("bos_importentry_template", 2000L, "etpl_b", "分录模板B");
        // an entity template of the same name does not block an entry template; an entry template does
        hiesTpl("hies_diaetplconf", 9001L, "some_entity_tpl", "分录模板A", false);
        hiesTpl("hies_entry_tpl", 9002L, "other_entry_tpl", "分录模板B", false);

        // The entry type selects the entry-template path, which checks name clashes in
        // hies_entry_tpl.
        Map<String, DynamicObject> rows = run("entry", "etpl_a,etpl_b");

        assertTrue(rows.get("etpl_a").getBoolean("ckresult"), rows.get("etpl_a").getString("txtremark"));
        assertEquals("has repeat name template.", rows.get("etpl_b").getString("txtremark"));
        DynamicObject copy = load("hies_entry_tpl", "etpl_a");
        // The entry type comes from the source's mulcombo ,entryentity, with its commas dropped.
        assertEquals("entryentity", copy.getString("entrytype"));
        assertEquals("IMPT", copy.getString("tmpltype"));
        assertEquals("updateandnew", copy.getString("importtype"));
        List<String> fields = new ArrayList<>();
        // Each row is encoded as seq:fieldnumber:isfield:pid, with pid 1001 being the source head
        // row's id.
        for (DynamicObject r : copy.getDynamicObjectCollection("tpltreeentryentity")) {
            fields.add(r.getInt("seq") + ":" + r.getString("fieldnumber") + ":" + r.getBoolean("isfield") + ":"
                + r.getLong("pid"));
        }
        // Sorted as strings so the check does not depend on the stored row order.
        fields.sort(null);
        // seq 3 holds the entry's id field under the last field's parent
        assertEquals("[1:hrpi_person:false:0, 2:entryentity:false:1001, 3:entryentity.id:true:1001, "
            + "4:name:true:1001]", fields.toString());
    }

    @Test
    void noTemplateNumberGivenFindsNoData() {
        // No numbers are entered, so the tool reports no data, leaves the result entry empty and
        // copies nothing, even though tpl_a exists.
        platformTpl("bos_importtemplate", 1000L, "tpl_a", "模板A");
        AbstractFormView view = FormView.open("hies_platformtpltranslate", null);
        view.getModel().setValue("type", "entity");
        view.click("buttonap");
        assertTrue(view.getTipNotifications().contains("no data"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertNull(load("hies_diaetplconf", "tpl_a"));
    }
}
