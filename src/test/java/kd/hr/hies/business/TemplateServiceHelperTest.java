/*
 * Checks how TemplateServiceHelper builds, reuses and replaces the system-generated full template
 * of an entity. Before each test the store is reset and seeded with three parts: the entity
 * object, a three-link form version chain in t_meta_formdesign (f_emp extends f_mid, which extends
 * f_base) and designer metadata with five text fields. The template's metaversion is the MD5 of
 * the chain's versions joined by underscores, from the entity's form outward. When any version
 * changes, the next getFullTemplate call builds a new template and the old one of that type is
 * removed. Import and export templates are kept apart, one of each type.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.FieldFeatures;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The full template of an entity, made from its metadata and made again when a version in
 * its form's version chain (T_META_FORMDESIGN) changes.
 */
class TemplateServiceHelperTest {

    /**
     * Entity number, also the key of its designer metadata and of its form.
     */
    private static final String EMP = "hrpi_fullemp";

    @BeforeEach
    void data() {
        // A reset before each test keeps the version change and the templates of one test out of
        // the counts of another.
        DB.reset();
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", EMP);
        entity.set("number", EMP);
        entity.set("name", "全量员工");
        SaveServiceHelper.save(new DynamicObject[] {entity});
        // the form extends a middle form that extends a base form
        version("f_emp", EMP, "v3", "f_mid");
        version("f_mid", "hrpi_fullemp_mid", "v2", "f_base");
        // A single-space parent id ends the chain, so exactly three versions go into the
        // metaversion.
        version("f_base", "hrpi_fullemp_base", "v1", " ");
        designMetadata();
    }

    /**
     * Inserts one row of the version chain straight into the metadata database; parentId is the
     * fid of the form this one extends.
     */
    private static void version(String id, String number, String version, String parentId) {
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fversion, fparentid) values ('" + id
                + "', '" + number + "', '" + version + "', '" + parentId + "')");
    }

    /** The designer's view of the entity: its fields (all importable) and its form's field order. */
    private static void designMetadata() {
        EntityMetadata em = new EntityMetadata();
        em.setKey(EMP);
        List<EntityItem<?>> items = new ArrayList<>();
        List<ControlAp<?>> aps = new ArrayList<>();
        int index = 0;
        for (String key : new String[] {"name", "gender", "number", "dept", "company"}) {
            TextField f = new TextField();
            f.setKey(key);
            // Every field gets the same features; the first test finds all five in the generated
            // tree, yet only number is must-input.
            f.setFeatures(new FieldFeatures(true, true));
            items.add(f);
            FieldAp ap = new FieldAp();
            ap.setKey(key);
            // Indexes 0 to 4 give the form's field order.
            ap.setIndex(index++);
            aps.add(ap);
        }
        em.setItems(items);
        // Entity and form metadata are registered under the same key, the form pointing to the
        // entity through setEntityId.
        MetadataDao.register(em);
        FormMetadata fm = new FormMetadata();
        fm.setKey(EMP);
        fm.setEntityId(EMP);
        fm.setItems(aps);
        MetadataDao.register(fm);
    }

    /**
     * Counts every hies_diaetplconf row of any type; the null filter selects them all.
     */
    private static int fullTemplateCount() {
        return new HRBaseServiceHelper("hies_diaetplconf").query("id", null).length;
    }

    @Test
    void fullTemplateIsMadeFromTheEntityMetadata() throws Exception {
        // With no unique value given, the builder falls back to the entity's number property, as
        // asserted below.
        DynamicObject tpl = TemplateServiceHelper.getFullTemplate(EMP, null, "IMPT");

        assertEquals("full", tpl.getString("source"));
        assertEquals("sysgen", tpl.getString("tplgenmode"));
        assertEquals("IMPT", tpl.getString("tmpltype"));
        assertEquals(EMP, tpl.getString("entity.number"));
        assertEquals("updateandnew", tpl.getString("importtype"));
        assertEquals("0", tpl.getString("allocationpolicy"));
        // no unique value given: the entity's number property
        assertEquals("number", tpl.getString("mainentityuniqueval"));
        // The generated number is the entity number, an underscore and a suffix, so only the
        // prefix is checked.
        assertTrue(tpl.getString("number").startsWith(EMP + "_"));
        // Example: versions v3, v2 and v1 of f_emp, f_mid and f_base join to v3_v2_v1, and its MD5
        // is stored.
        assertEquals(TemplateServiceHelper.md5Str("v3_v2_v1"), tpl.getString("metaversion"));

        Set<String> fields = new HashSet<>();
        Set<String> mustInput = new HashSet<>();
        // Every tree row, entity node or field, names the entity as childentity; only the field
        // rows are collected.
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            assertEquals(EMP, row.getString("childentity"));
            if (row.getBoolean("isfield")) {
                fields.add(row.getString("fieldnumber"));
                if (row.getBoolean("ismustinput")) {
                    mustInput.add(row.getString("fieldnumber"));
                }
            }
        }
        assertTrue(fields.containsAll(Arrays.asList("number", "name", "gender", "dept", "company")), fields.toString());
        // Only the unique-value field is must-input, though all five fields are in the tree.
        assertEquals(Collections.singleton("number"), mustInput);

        // the lookups by id
        long id = tpl.getLong("id");
        assertEquals(tpl.getString("number"), TemplateServiceHelper.getTemplateByPkId(id).getString("number"));
        // An unknown id gives null.
        assertNull(TemplateServiceHelper.getTemplateByPkId(-1L));
        assertEquals(1, TemplateServiceHelper.getTemplateByPkIds(Collections.singleton(id)).length);
        // A full template of a single entity has no relation rows.
        assertTrue(TemplateServiceHelper.getRelationEntitys(id).isEmpty());
    }

    @Test
    void sameTemplateWhileVersionsStandNewOneAfterAVersionInTheChainChanges() {
        long first = TemplateServiceHelper.getFullTemplate(EMP, "number", "IMPT").getLong("id");
        // With the versions unchanged, the second call returns the stored template with the same
        // id.
        assertEquals(first, TemplateServiceHelper.getFullTemplate(EMP, "number", "IMPT").getLong("id"));

        // only the middle form of the chain changes
        DB.execute(DBRoute.meta, "update t_meta_formdesign set fversion = 'v2b' where fid = 'f_mid'");
        // The chain now joins to v3_v2b_v1, whose MD5 differs from the stored metaversion, so a
        // new template with a new id takes the first one's place.
        long second = TemplateServiceHelper.getFullTemplate(EMP, "number", "IMPT").getLong("id");
        assertNotEquals(first, second);
        assertEquals(1, fullTemplateCount(), "the old full template is deleted");
        // a template of the other type is a template of its own
        TemplateServiceHelper.getFullTemplate(EMP, "number", "EXPT");
        // Adding the EXPT template leaves the IMPT one in place, so the store holds two.
        assertEquals(second, TemplateServiceHelper.getFullTemplate(EMP, "number", "IMPT").getLong("id"));
        assertEquals(2, fullTemplateCount());
    }

    @Test
    void queryEntitiesAndMissingArgumentsGetNoTemplate() {
        // No template is made for this number: the call returns null and saves nothing.
        assertNull(TemplateServiceHelper.getFullTemplate("hrpi_fullempquery", null, "IMPT"));
        assertEquals(0, fullTemplateCount());
        // A blank entity number or a null template type throws KDBizException.
        assertThrows(KDBizException.class, () -> TemplateServiceHelper.getFullTemplate(" ", null, "IMPT"));
        assertThrows(KDBizException.class, () -> TemplateServiceHelper.getFullTemplate(EMP, null, null));
    }
}
