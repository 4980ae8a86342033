/*
 * Tests hies_hrimptbuttonanalysis, which lists HR import and export buttons with their enabled
 * operation plug-ins and the list plug-ins registered through ApiService. It also lists import and
 * export templates that have enabled plug-ins, and sends unreadable pages to an error entry. Setup
 * gives one operation its plug-ins under a nested "parameter" and another directly, to show that
 * both layouts are read.
 */
package kd.hr.hies.formplugin;

import static kd.hr.hies.formplugin.ButtonAnalysisFixture.basedataRoot;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.button;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.entity;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.form;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.op;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.page;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.pluginList;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.plugins;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.rows;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.api.servicehelper.ApiService;

/** The HR import/export buttons, their plug-ins and the templates' plug-ins, from the analysis form. */
class GenerateHRImptButtonAnalysisReporterPluginTest {

    private static final String FORM = "hies_hrimptbuttonanalysis";

    @BeforeEach
    void pages() {
        ButtonAnalysisFixture.appsAndClouds();
        page("p_person", "hrpi_person", "a_core", "kingdee");
        // The person page has an enabled and a disabled page plug-in and one list plug-in. Its HR
        // import button sits on the list toolbar, and the platform "importdata" button is expected
        // to be left out.
        form("p_person", "hrpi_person", null,
            basedataRoot(Arrays.asList("kd.demo.PersonEdit", "-kd.demo.OffEdit"), Collections.singletonList("kd.demo.PersonList"),
                button(new BarItemAp(), "tblhrimport", "导入", "hrimport", "new,edit,view")),
            button(new BarItemAp(), "tblhrexport", "导出", "hrexport", "new,edit,view"),
            button(new BarItemAp(), "tblimport", "平台导入", "importdata", "new,edit,view"));
        // one operation keeps its plug-ins in a nested "parameter", the other directly
        Map<String, Object> nested = new LinkedHashMap<>();
        // The wrapping map puts the {"plugins": [...]} map one level deeper, under "parameter".
        nested.put("parameter", plugins("kd.demo.HrImportOp", "-kd.demo.OffOp"));
        entity("p_person", "hrpi_person", op("hrimport", "importdata_hr", nested),
            op("hrexport", "export_from_list_hr", plugins("kd.demo.HrExportOp")), op("importdata", "importdata", null));

        page("p_worker", "hrpi_worker", "a_perf", "kingdee");
        FormAp root = new FormAp();
        root.setKey("root");
        form("p_worker", "hrpi_worker", null, root,
            button(new ButtonAp(), "btnimpentry", "分录导入", "impentry", "edit"));
        // The worker's entry import operation has no plug-ins, so its row expects false and two
        // empty plug-in columns.
        entity("p_worker", "hrpi_worker", op("impentry", "import_entrydata_hr", null));
        ButtonAnalysisFixture.brokenPage();

        // Registrations are cleared first so plug-ins registered by an earlier test do not show up
        // in this one.
        ApiService.clearPlugins();
        // After registering "kd.demo.PersonList" for "beforeImport", it appears as the list
        // plug-in of both person rows.
        ApiService.registerPlugin("kd.demo.PersonList", "beforeImport");
        // tpl_a lists only its enabled plug-in. tpl_b, whose only plug-in is disabled, is still
        // listed with an empty plug-in column. tpl_c, with a null plug-in, is not listed.
        template("tpl_a", "IMPT", JSON.toJSONString(pluginList("kd.demo.TplPlugin", "-kd.demo.TplOff")));
        template("tpl_b", "EXPT", JSON.toJSONString(pluginList("-kd.demo.TplOff")));
        template("tpl_c", "IMPT", null);
    }

    private static void template(String number, String type, String plugin) {
        // Every template is saved for entity "eo_person", and its name equals its number.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", number);
        tpl.set("name", number);
        tpl.set("tmpltype", type);
        tpl.set("entity", "eo_person");
        tpl.set("plugin", plugin);
        ButtonAnalysisFixture.save(tpl);
    }

    @Test
    void appPagesListHrButtonsPluginsAndTemplates() {
        AbstractFormView view = run(FORM, "app", "hrcore,hrperf");

        assertEquals(Arrays.asList(
            "HR|hrcore|hrpi_person|导入(tblhrimport)|导入数据(importdata_hr)|true|kd.demo.HrImportOp;|kd.demo.PersonList;",
            "HR|hrcore|hrpi_person|导出(tblhrexport)|按列表导出(export_from_list_hr)|true|kd.demo.HrExportOp;|kd.demo.PersonList;",
            "HR|hrperf|hrpi_worker|分录导入(btnimpentry)|导入分录数据(import_entrydata_hr)|false||"),
            rows(view, "entryentity", "txtcloud", "txtapp", "txtpage", "txtbtn", "txtop", "ckhasplugin", "txtopplugin",
                "txtlistplugin"));
        assertEquals(Collections.singletonList("hrpi_broken|页面已经被删除。"),
            rows(view, "entryentity2", "txtpage2", "txterror"));
        assertEquals(Arrays.asList("tpl_a|eo_person|IMPT|kd.demo.TplPlugin;", "tpl_b|eo_person|EXPT|"),
            rows(view, "entryentity1", "txtbtpl", "txtentity", "ddltype", "txtplugin1"));
    }

    @Test
    void noObjectValueGiven() {
        // A missing object value gives the Chinese error and leaves both the button entry and the
        // template entry empty.
        AbstractFormView view = run(FORM, "app", null);
        assertEquals(Collections.singletonList("请填写对象值。"), view.getErrorNotifications());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(0, view.getModel().getEntryEntity("entryentity1").size());
    }
}
