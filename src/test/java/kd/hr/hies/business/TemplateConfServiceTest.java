/*
 * Seeds the store once with two entity objects, an import template of hrpi_person and the HR
 * virtual entity data, then checks the lookups of TemplateConfService against it. The template has
 * one relation row to hrpi_empentrel and a two-row field tree, and there is one virtual
 * registration and two query fields. Both tests read the data saved by the @BeforeAll method and
 * share the template id kept in tplId. DB.reset() runs first, so counts such as the two tree rows
 * and the two query fields see only what this class saves.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Template configuration and HR virtual entity lookups. */
class TemplateConfServiceTest {

    /**
     * Primary key of the saved template, set by data() after the save; the first test passes it
     * back as text.
     */
    private static Object tplId;

    @BeforeAll
    static void data() {
        DB.reset();
        // Both entities are saved as bos_entityobject rows whose id equals their number, so the
        // template's entity and rentity can be set by number and read back as entity.number or
        // rentity.id.
        entityObject("hrpi_person", "人员");
        entityObject("hrpi_empentrel", "雇佣关系");
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", "tpl_person");
        tpl.set("name", "人员引入");
        tpl.set("entity", "hrpi_person");
        tpl.set("entitytype", "MESS");
        tpl.set("tmpltype", "IMPT");
        tpl.set("importtype", "new");
        tpl.set("plugin", "kd.hr.x.ImportPlugin");
        // One relation row: hrpi_empentrel joins the template entity where its person field
        // matches the person's id.
        DynamicObject rel = tpl.getDynamicObjectCollection("entityrelation").addNew();
        rel.set("rentity", "hrpi_empentrel");
        rel.set("relationleftprop", "id");
        rel.set("relationrightprop", "person");
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // The first tree row is the entity node (isfield false); the second is the name field
        // under it.
        DynamicObject root = tree.addNew();
        root.set("childentity", "hrpi_person");
        root.set("fieldnumber", "hrpi_person");
        root.set("isfield", false);
        DynamicObject field = tree.addNew();
        field.set("childentity", "hrpi_person");
        field.set("fieldnumber", "name");
        field.set("isfield", true);
        field.set("isimport", true);
        field.set("ismustinput", true);
        // pid is checked only for a round trip; seq is never set here, yet the test reads 2 on
        // this row after the save.
        field.set("pid", 7L);
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        // The key is read after the save, once the store has assigned it.
        tplId = tpl.getPkValue();

        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hies_hrvirentityreg");
        reg.set("number", "reg_person");
        reg.set("entity", "hrpi_person");
        SaveServiceHelper.save(new DynamicObject[] {reg});
        // One query-field row is saved per field number; the second test expects exactly these two
        // back.
        for (String f : new String[] {"name", "number"}) {
            DynamicObject q = BusinessDataServiceHelper.newDynamicObject("hies_virobjqueryfield");
            q.set("entitynumber", "hrpi_person");
            q.set("fieldnumber", f);
            SaveServiceHelper.save(new DynamicObject[] {q});
        }
    }

    private static void entityObject(String number, String name) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        e.set("id", number);
        e.set("number", number);
        e.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {e});
    }

    @Test
    void templateIsLoadedByTextPkAndFoundByNumberWithItsTree() {
        // the task service passes the template id as text
        DynamicObject loaded = TemplateConfService.load(String.valueOf(tplId));
        // The template is found from its id given as a string, and its entity comes back resolved
        // to the referenced entity object.
        assertEquals("tpl_person", loaded.getString("number"));
        assertEquals("hrpi_person", loaded.getString("entity.number"));

        DynamicObject tpl = TemplateConfService.getByNumber("tpl_person");
        assertEquals("MESS", tpl.getString("entitytype"));
        // rentity.id is the id of the referenced entity object, which data() made equal to its
        // number.
        assertEquals("hrpi_empentrel", tpl.getDynamicObjectCollection("entityrelation").get(0).getString("rentity.id"));
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        assertEquals(2, tree.size());
        DynamicObject field = tree.get(1);
        assertEquals("name", field.getString("fieldnumber"));
        assertEquals(true, field.getBoolean("ismustinput"));
        assertEquals(7L, field.getLong("pid"));
        // Entry rows are numbered from 1, so the second added tree row has seq 2.
        assertEquals(2, field.getInt("seq"));
        // An unknown number yields null, not an exception.
        assertNull(TemplateConfService.getByNumber("no_such_tpl"));
    }

    @Test
    void virtualEntityConfigIsFoundByTheRegisteredEntityNumber() {
        assertEquals("reg_person", TemplateConfService.getHRVirtualEntityConfig("hrpi_person").getString("number"));
        // Only hrpi_person was registered, so the relation entity finds no configuration.
        assertNull(TemplateConfService.getHRVirtualEntityConfig("hrpi_empentrel"));
        // The call takes no argument and returns every saved query field; comparing sets ignores
        // the order they come back in.
        DynamicObject[] fields = TemplateConfService.getHRVirtualField();
        HashSet<String> numbers = new HashSet<>();
        for (DynamicObject f : fields) {
            numbers.add(f.getString("fieldnumber"));
        }
        assertEquals(new HashSet<>(Arrays.asList("name", "number")), numbers);
    }
}
