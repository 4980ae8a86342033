/*
 * Tests HRBizAppHelper's wildcard searches against data saved once before all tests. The data has
 * three clouds, of which c_hr and c_hrs are registered as HR clouds, and eight apps covering
 * hidden, portal, foreign-cloud and extension cases. It also has five entities that differ in
 * model type, template flag and import flag, plus runtime AppInfo entries for a_core and a_old.
 */
package kd.hr.hies.business;

import static kd.hr.hies.BizAppFixture.app;
import static kd.hr.hies.BizAppFixture.cloud;
import static kd.hr.hies.BizAppFixture.entity;
import static kd.hr.hies.BizAppFixture.hrCloud;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/** Wildcard searches over the business apps of the HR clouds. */
class HRBizAppHelperTest {

    @BeforeAll
    static void data() {
        DB.reset();
        // Cloud sequences are c_hrs 1, c_hr 2 and c_fi 3, while the HR cloud indexes are c_hr 1
        // and c_hrs 2.
        cloud("c_hr", "人力资源云", 2);
        cloud("c_hrs", "人力共享云", 1);
        cloud("c_fi", "财务云", 3);
        hrCloud("c_hr", 1);
        hrCloud("c_hrs", 2);
        // a_hidden is not visible, a_gl sits in the non-HR cloud c_fi, a_portal has number portal,
        // and a_ext and a_oldext extend a_core and a_old.
        app("a_core", "hrcore", "核心人力", "c_hr", true, null);
        app("a_hidden", "hrhidden", "隐藏人力", "c_hr", false, null);
        app("a_share", "hrshare", "共享服务", "c_hrs", true, null);
        app("a_gl", "gl", "总账人力", "c_fi", true, null);
        app("a_portal", "portal", "人力门户", "c_hr", true, null);
        app("a_ext", "hrcore_ext", "核心人力扩展", "c_hr", false, "a_core");
        app("a_old", "hrold", "旧人力", "c_hr", true, null);
        app("a_oldext", "hrold_ext", "旧人力扩展", "c_hr", false, "a_old");
        // hrpi_person is an importable, non-template bill of a_share and hrpi_worker a base form
        // of a_core. The other three, all of a_gl, are a template, a dynamic form and a
        // non-importable bill.
        entity("hrpi_person", "人员", "BillFormModel", false, true, "a_share");
        entity("hrpi_worker", "员工", "BaseFormModel", false, true, "a_core");
        entity("hrpi_persontpl", "人员模板", "BillFormModel", true, true, "a_gl");
        entity("hrpi_personform", "人员动态", "DynamicFormModel", false, true, "a_gl");
        entity("hrpi_personlog", "人员日志", "BillFormModel", false, false, "a_gl");
        // a_core's runtime name differs from its stored name; a_old's runtime app is marked as not
        // real.
        AppMetadataCache.register(new AppInfo("a_core", "hrcore", new LocaleString("核心人力(运行时)"), "HR"));
        AppInfo old = new AppInfo("a_old", "hrold", new LocaleString("旧人力"), "HR");
        old.setRealRuntime(false);
        AppMetadataCache.register(old);
    }

    /**
     * Keeps the list's order so tests can check the order of results.
     */
    private static List<String> ids(List<DynamicObject> apps) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject app : apps) {
            ids.add(app.getString("id"));
        }
        return ids;
    }

    @Test
    void searchFindsVisibleAppsOfHrCloudsWithTheirCloud() {
        // wildcardSearchApp gives a map from app id to cloud id.
        Map<String, String> byName = new HashMap<>();
        byName.put("a_core", "c_hr");
        // a_old is extended and its runtime app is not real; hidden, portal and other clouds' apps are out
        assertEquals(byName, HRBizAppHelper.wildcardSearchApp("人力"));
        // a_share's own name does not match: its entity hrpi_person does
        Map<String, String> byEntity = new HashMap<>();
        byEntity.put("a_share", "c_hrs");
        assertEquals(byEntity, HRBizAppHelper.wildcardSearchApp("person"));
    }

    @Test
    void onlyImportableNonTemplateEntitiesOfFormModelsLeadToApps() {
        // Of the four entities whose number contains person, only hrpi_person's app is returned; a
        // blank search adds a_core through hrpi_worker.
        assertEquals(Arrays.asList("a_share"), HRBizAppHelper.wildcardSearchBillApp("person"));
        assertEquals(new HashSet<>(Arrays.asList("a_share", "a_core")),
                new HashSet<>(HRBizAppHelper.wildcardSearchBillApp("")));
    }

    @Test
    void blankSearchGivesTheAppsOfImportableEntitiesOrderedByCloud() {
        // The expected order a_share then a_core follows the ascending cloud sequence; the
        // ascending hbss_cloud index would give the reverse.
        List<DynamicObject> apps = HRBizAppHelper.wildcardSearchRuntimeApps("");
        assertEquals(Arrays.asList("a_share", "a_core"), ids(apps));
        // an extended app shows under its runtime name
        assertEquals("核心人力(运行时)", apps.get(1).getString("name"));
    }

    @Test
    void outsideRuntimeHiddenAndPortalAppsAreKept() {
        // With false, the hidden, portal, extension and a_old apps are kept; a_gl still drops out
        // although its name contains the search text, since c_fi is not an HR cloud.
        assertEquals(new HashSet<>(Arrays.asList("a_core", "a_hidden", "a_portal", "a_ext", "a_old", "a_oldext")),
                new HashSet<>(ids(HRBizAppHelper.wildcardSearchVisibleApps("人力", false))));
    }

    @Test
    void cloudNodesAreFoundByTheirText() {
        // The tree spans all three clouds; the names of c_hr and c_hrs contain 人力 and that of c_fi
        // does not.
        TreeNode root = BizAppServiceHelp.getRuntimeSubsysTree(new String[] {"c_hr", "c_hrs", "c_fi"}, null, null, "app");
        assertEquals(new HashSet<>(Arrays.asList("c_hr", "c_hrs")), HRBizAppHelper.searchCloud(root, "人力"));
        // No match gives an empty set, not null.
        assertEquals(new HashSet<String>(), HRBizAppHelper.searchCloud(root, "供应链"));
    }
}
