package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A registration on hies_hrvirentityreg (SetEntityRelPlugin): the left and right fields of each
 * relation row are chosen through hies_selectentityfields (SelectEntityFieldsPlugin), the right one of
 * the second row as a value list of the base data of the chosen entity's field (one the person virtual
 * entity does not have), and the save checks and stores the rows.
 */
class SetEntityRelPluginTest {

    private AbstractFormView form;

    /** Clicks the cell, focuses the field node in the chooser and confirms it. */
    private AbstractFormView choose(String cell, int row, String fieldAlias) {
        form.clickCell(cell, row);
        AbstractFormView chooser = form.getChildView("hies_selectentityfields");
        // A null alias leaves the chooser open and unconfirmed, so the caller can go on inside it,
        // as with the value list.
        if (fieldAlias != null) {
            TreeNode node = chooser.getTreeView("treeviewap").findNode(fieldAlias);
            chooser.getTreeView("treeviewap").focusNode(node);
            // ok must run before close, or no field is returned to the row.
            chooser.invokeOperation("ok");
            chooser.close();
        }
        return chooser;
    }

    @Test
    void relationRowsAreChosenThroughTheFieldChooserAndSaved() {
        VirFixture.data();
        VirFixture.personConfig();
        VirFixture.entity("hrpi_testleave", "测试请假单", "BillFormModel", "a_core");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hies_hrvirentityreg");
        p.setStatus(OperationStatus.ADDNEW);
        form = FormView.open(p);
        IDataModel model = form.getModel();
        // the first row is joined on the person's number, fixed
        assertEquals("工号 | number", model.getValue("relentityfield", 0));
        // The right side of the first row is locked.
        assertTrue(!form.isEnable("relentityfield", 0));

        // no entity chosen yet
        form.clickCell("entityfield", 0);
        // Clicking the left cell before an entity is chosen only shows this tip.
        assertEquals(Arrays.asList("请选择“实体”。"), form.getTipNotifications());

        model.setValue("entity", "hrpi_testleave");
        AbstractFormView left = choose("entityfield", 0, "employee.id");
        // only base-data fields of the entity are offered on the left
        assertEquals("string", left.getFormShowParameter().getCustomParam("otherFieldType"));
        // The stored value carries the entity name as a prefix. It is stripped so only the field
        // part is compared.
        assertEquals("员工 | employee.id", ((String) model.getValue("entityfield", 0)).replace("测试请假单.", ""));
        assertEquals("string", model.getValue("leftvaluetype", 0));

        // second row: cost department in a list of departments picked from the department F7
        form.invokeOperation("newentry");
        choose("entityfield", 1, "costdept.id");
        // The condition is set before the right cell is clicked. The chooser opened next must
        // offer the base data of costdept.
        model.setValue("condition", "in", 1);
        AbstractFormView right = choose("relentityfield", 1, null);
        assertEquals("hrpi_testdept", right.getFormShowParameter().getCustomParam("baseDataNum"));
        right.getModel().setValue("style", "selectvalue");
        right.click("basedatavalue");
        // The department F7 is the newest child of the chooser.
        AbstractFormView f7 = right.getChildViews().get(right.getChildViews().size() - 1);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        // Ids and names are kept in pick order. The names join into the cell ("研发部,财务部") and the
        // ids into rightbasedataid ("11,12").
        for (Object[] dept : new Object[][] {{11L, "研发部"}, {12L, "财务部"}}) {
            ListSelectedRow row = new ListSelectedRow(dept[0]);
            row.setName((String) dept[1]);
            picked.add(row);
        }
        f7.returnDataToParent(picked);
        f7.close();
        right.invokeOperation("ok");
        right.close();
        assertEquals("研发部,财务部", model.getValue("relentityfield", 1));
        assertEquals("11,12", model.getValue("rightbasedataid", 1));
        // "value" marks a right side holding a value list rather than a field.
        assertEquals("value", model.getValue("righttype", 1));

        assertTrue(form.click("btnsave"));
        assertTrue(form.invokeOperation("save").isSuccess());
        DynamicObject saved = BusinessDataServiceHelper.load("hies_hrvirentityreg", "entity,entryentity.entityfield,"
                + "entryentity.condition,entryentity.relentityfield,entryentity.rightbasedataid",
                new QFilter[] {new QFilter("entity", "=", "hrpi_testleave")})[0];
        // Both relation rows are stored, the second with its id list.
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("11,12", saved.getDynamicObjectCollection("entryentity").get(1).getString("rightbasedataid"));
    }
}
