/*
 * Tests TaskInfoHelper.showHistory, which opens the task history from an import dialog.
 * historyFrom opens the dialog under a parent view, which is either a list or a bill, asks it for
 * the history and expects exactly one shown form: a bos_list over hies_taskinfo in a new main tab.
 * The custom parameters of that list carry the operation type and the parent's form, and the last
 * test shows that the list uses them to filter the tasks inserted through doInsert.
 */
package kd.hr.hies.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.OprType;

/** The task history list opened from an import dialog (form hrpi_upgimport, test metadata). */
class TaskInfoHelperTest {

    /** Opens the import dialog from the parent view and asks it for the history; returns what it showed. */
    private static ListShowParameter historyFrom(AbstractFormView parent, String oprType) {
        // The dialog's ServiceAppId custom parameter is the value the history list is expected to
        // pass on as ServiceAppId.
        FormShowParameter dialogParam = new FormShowParameter();
        dialogParam.setFormId("hrpi_upgimport");
        dialogParam.setCustomParam("ServiceAppId", "hrpi");
        parent.showForm(dialogParam);
        // The dialog is found as a child view of the parent, keyed by its form id.
        AbstractFormView dialog = parent.getChildView("hrpi_upgimport");
        TaskInfoHelper.showHistory(dialog, oprType);
        List<FormShowParameter> shown = dialog.getShownForms();
        // showHistory must show exactly one form, and it must be a ListShowParameter, or the cast
        // below fails.
        assertEquals(1, shown.size());
        return (ListShowParameter) shown.get(0);
    }

    @Test
    void historyOfAListsImportOpensTheTaskList() {
        ListShowParameter listParam = new ListShowParameter();
        listParam.setFormId("bos_list");
        // From a list, the form recorded as oprFormId is the list's bill form, hrpi_upgemp.
        listParam.setBillFormId("hrpi_upgemp");
        AbstractFormView list = FormView.open(listParam);

        ListShowParameter history = historyFrom(list, "import");

        assertEquals("bos_list", history.getFormId());
        assertEquals("hies_taskinfo", history.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, history.getOpenStyle().getShowType());
        assertEquals("import", history.getCustomParam("oprtype"));
        assertEquals(Boolean.FALSE, history.getCustomParam("isHyperlink4Oprtype"));
        assertEquals("15NPDX/GJFOO", history.getCustomParam("checkRightAppId"));
        assertEquals("hrpi", history.getCustomParam("ServiceAppId"));
        assertEquals("hrpi_upgemp", history.getCustomParam("oprFormId"));
        // The history list opens as a child of the dialog, not of the list that opened the dialog.
        assertNotNull(list.getChildView("hrpi_upgimport").getChildView("bos_list"));
    }

    @Test
    void historyFromABillNamesTheBillsEntity() {
        // From a bill the oprFormId is the bill's own form, and the oprtype passed to showHistory
        // comes through unchanged.
        AbstractFormView bill = FormView.open("hrpi_upgemp", Collections.<String, Object>emptyMap());
        ListShowParameter history = historyFrom(bill, "export");
        assertEquals("export", history.getCustomParam("oprtype"));
        assertEquals("hrpi_upgemp", history.getCustomParam("oprFormId"));
    }

    /**
     * Inserts a task whose entityid is the page form and returns the id from doInsert, so the list
     * rows can be matched by primary key.
     */
    private static long task(String page, OprType type) {
        TaskInfo task = new TaskInfo();
        task.setEntityid(page);
        task.setOprtype(type);
        return TaskInfoHelper.doInsert(task);
    }

    @Test
    void historyListsOnlyTheTasksOfItsPageAndType() {
        long mine = task("hrpi_upgemp", OprType.IMPORT);
        long export = task("hrpi_upgemp", OprType.EXPORT);
        long otherPage = task("hrpi_upgdept", OprType.IMPORT);
        AbstractFormView bill = FormView.open("hrpi_upgemp", Collections.<String, Object>emptyMap());
        historyFrom(bill, "import");
        ListView history = (ListView) bill.getChildView("hrpi_upgimport").getChildView("bos_list");
        // Collects the primary keys of the rows the history list shows.
        List<Object> ids = history.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(ids.contains(mine));
        // A task of the same page with another type, and a task of another page with the same
        // type, are both filtered out.
        assertFalse(ids.contains(export) || ids.contains(otherPage));
    }
}
