/*
 * Tests hies_buttonanalysis, which lists the platform import and export buttons of chosen pages
 * with their operation and enabled operation plug-ins. Pages that cannot be read go to a separate
 * error entry. Setup builds a person page with list toolbar and page buttons, a worker page with
 * an entry import button, a page with no metadata, and a page whose entity is missing. The tests
 * then run the tool by app numbers or by page numbers.
 */
package kd.hr.hies.formplugin;

import static kd.hr.hies.formplugin.ButtonAnalysisFixture.basedataRoot;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.button;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.dropdown;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.entity;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.form;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.op;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.page;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.plugins;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.rows;
import static kd.hr.hies.formplugin.ButtonAnalysisFixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;

/** The platform import/export buttons of the chosen pages, from the analysis form. */
class GenerateButtonAnalysisReporterPluginTest {

    private static final String FORM = "hies_buttonanalysis";

    @BeforeEach
    void pages() {
        // Must come first, since it resets the database that the page rows below are saved into.
        ButtonAnalysisFixture.appsAndClouds();
        page("p_person", "hrpi_person", "a_core", "kingdee");
        // The export button carries a dropdown item with its own operation, and the expected rows
        // list that item separately as "ddexpt".
        BarItemAp export = button(new BarItemAp(), "tblexport", "导出", "exportlist", "new,edit,view");
        export.getDropdownItems().add(dropdown("ddexpt", "按导出模板", "exportlist_expt"));
        // This button is invisible, and no expected row lists it even though its operation is
        // importdata.
        BarItemAp hidden = button(new BarItemAp(), "tblhidden", "隐藏导入", "importdata", "new");
        hidden.setInvisible(true);
        // The import and export buttons sit on the base-data list toolbar, while "tblnew",
        // "btnmyimp" and the hidden button sit on the page itself.
        form("p_person", "hrpi_person", null,
            basedataRoot(Collections.<String>emptyList(), Collections.<String>emptyList(),
                button(new BarItemAp(), "tblimport", "导入", "importdata", "new,edit,view"), export),
            button(new BarItemAp(), "tblnew", "新增", "new", "new,edit,view"),
            button(new ButtonAp(), "btnmyimp", "我的导入", "myop", "edit"),
            hidden);
        // Only the enabled plug-in shows in the expected row ("kd.demo.PersonImportOp,"), and only
        // importdata has a plug-in, so only its row has true.
        entity("p_person", "hrpi_person",
            op("importdata", "importdata", plugins("kd.demo.PersonImportOp", "-kd.demo.OffOp")),
            op("exportlist", "exportlist", null), op("exportlist_expt", "exportlist_expt", null),
            op("new", "new", null), op("myop", "donothing", null));

        page("p_worker", "hrpi_worker", "a_perf", "kingdee");
        FormAp root = new FormAp();
        root.setKey("root");
        form("p_worker", "hrpi_worker", null, root,
            button(new ButtonAp(), "btnimpentry", "分录导入", "impentry", "edit"));
        entity("p_worker", "hrpi_worker", op("impentry", "importentry", null));

        // This page has a row but no design metadata, and none of the expected entries or error
        // rows mention it.
        page("p_isv", "isv_page", "a_core", "isv_x");
        ButtonAnalysisFixture.brokenPage();
    }

    @Test
    void appPagesListTheirImportExportButtons() {
        AbstractFormView view = run(FORM, "app", "hrcore,hrperf");
        // The fragment "myimp" adds "btnmyimp", whose operation type "donothing" is not an import
        // or export type.
        view.getModel().setValue("txtlikeop", "myimp");
        view.click("buttonap");

        // "tblnew" (operation type new) is absent, since its operation is neither import nor
        // export.
        assertEquals(Arrays.asList(
            "HR|hrcore|hrpi_person|导入(tblimport)|导入数据(importdata)|true|kd.demo.PersonImportOp,",
            "HR|hrcore|hrpi_person|导出(tblexport)|导出数据（按导入模板）(exportlist)|false|",
            "HR|hrcore|hrpi_person|我的导入(btnmyimp)|btnmyimp(donothing)|false|",
            "HR|hrcore|hrpi_person|按导出模板(ddexpt)|导出数据（按导出模板）(exportlist_expt)|false|",
            "HR|hrperf|hrpi_worker|分录导入(btnimpentry)|单据体导入(importentry)|false|"),
            rows(view, "entryentity", "txtcloud", "txtapp", "txtpage", "txtbtn", "txtop", "ckhasplugin", "txtplugin"));
        // The page whose entity has no metadata appears only in the error entry, with a Chinese
        // message saying the page was deleted.
        assertEquals(Collections.singletonList("hrpi_broken|页面已经被删除。"),
            rows(view, "entryentity2", "txtpage2", "txterror"));

        // a run without the fragment no longer lists the button it matched
        view.getModel().setValue("txtlikeop", null);
        view.click("buttonap");
        // Clearing the fragment leaves 4 rows: the 5 above minus "btnmyimp".
        assertEquals(4, rows(view, "entryentity", "txtbtn").size());
    }

    @Test
    void metaPagesWithoutCustomKeys() {
        AbstractFormView view = run(FORM, "meta", "hrpi_worker,isv_page");
        assertEquals(Collections.singletonList("HR|hrperf|hrpi_worker|分录导入(btnimpentry)"),
            rows(view, "entryentity", "txtcloud", "txtapp", "txtpage", "txtbtn"));
        assertEquals(0, view.getModel().getEntryEntity("entryentity2").size());
    }

    /** A page whose app is not among the apps is listed without cloud and app, beside the other pages. */
    @Test
    void pageOfAnUnknownAppIsListedWithTheOthers() {
        // App "a_gone" is never saved, so the page has no cloud or app to show.
        page("p_orphan", "hrpi_orphan", "a_gone", "kingdee");
        FormAp root = new FormAp();
        root.setKey("root");
        form("p_orphan", "hrpi_orphan", null, root, button(new ButtonAp(), "btnimp", "导入", "imp", "edit"));
        entity("p_orphan", "hrpi_orphan", op("imp", "importdata", null));
        AbstractFormView view = run(FORM, "meta", "hrpi_worker,hrpi_orphan");
        assertEquals(Arrays.asList("HR|hrperf|hrpi_worker|分录导入(btnimpentry)", "null||hrpi_orphan|导入(btnimp)"),
            rows(view, "entryentity", "txtcloud", "txtapp", "txtpage", "txtbtn"));
    }

    @Test
    void noObjectValueGiven() {
        // With no object value the tool shows a Chinese error asking for the object value, tips
        // "No data." and fills no rows.
        AbstractFormView view = run(FORM, "meta", null);
        assertEquals(Collections.singletonList("请填写对象值。"), view.getErrorNotifications());
        assertTrue(view.getTipNotifications().contains("No data."));
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
    }
}
