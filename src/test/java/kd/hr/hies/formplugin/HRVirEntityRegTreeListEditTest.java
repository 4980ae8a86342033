package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * The registration list of hies_hrvirentityreg with its business-app tree
 * (HRVirEntityRegTreeListEdit on HRTreeListBizAppsPlugin).
 */
class HRVirEntityRegTreeListEditTest {

    private AbstractFormView list;
    private ITreeModel tree;

    @BeforeEach
    void open() {
        // Fixture data is loaded before the list opens, and the list is reopened for each test, so
        // each test starts with no focused node.
        VirFixture.data();
        list = FormView.open("hies_hrvirentityreg_list", null);
        tree = ((IListView) list).getTreeListView().getTreeModel();
    }

    /**
     * Keeps node order, because the assertions compare ordered lists.
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    @Test
    void treeShowsCloudsOfRegisteredEntitiesInHrCloudOrderAndLoadsAndFindsApps() {
        // c_fi holds no registered entity; hbss_cloud puts c_hrs before c_hr
        assertEquals(Arrays.asList("c_hrs", "c_hr"), ids(tree.getRoot().getChildren()));
        // expanding a cloud loads its apps that hold registered entities (a_org holds none)
        TreeNode hr = tree.refreshNode("c_hr");
        assertEquals(Arrays.asList("a_core"), ids(hr.getChildren()));
        // "app" in the node data marks an app node, as opposed to a cloud node.
        assertEquals("app", hr.getChildren().get(0).getData());
        // search by part of an app's name focuses it
        list.search("searchap", "核心");
        assertEquals("a_core", ((IListView) list).getTreeListView().getTreeView().getTreeState().getFocusNodeId());
    }

    /** The registrations the list shows after a click on the node, by entity. */
    private List<String> rowsUnder(String parentId, String nodeId) {
        ((IListView) list).getTreeListView().getTreeView().treeNodeClick(parentId, nodeId);
        // Every click asserts this order: system-preset registrations first, then by entity
        // number. The expected lists below depend on it.
        assertEquals("issyspreset DESC, entity.number", ((ListView) list).getOrderBy());
        return shownEntities();
    }

    /** The entities of the registrations the list shows. */
    private List<String> shownEntities() {
        List<String> entities = new ArrayList<>();
        for (DynamicObject row : ((ListView) list).getRows()) {
            entities.add(row.getDynamicObject("entity").getString("number"));
        }
        return entities;
    }

    @Test
    void cloudAndAppNodesFilterTheRegistrations() {
        // Parent "0" is the root, so a cloud node filters across all of its apps.
        assertEquals(Arrays.asList("hrpi_testperson"), rowsUnder("0", "c_hr"));
        assertEquals(Arrays.asList("hrpi_share"), rowsUnder("0", "c_hrs"));
        assertEquals(Arrays.asList("hrpi_testperson"), rowsUnder("c_hr", "a_core"));
    }

    @Test
    void newOpensTheRegistrationWhoseSaveAndCloseRefreshTheList() {
        VirFixture.entity("hrpi_testleave", "测试请假单", "BillFormModel", "a_core");
        assertEquals(Arrays.asList("hrpi_testperson"), rowsUnder("c_hr", "a_core"));
        list.itemClick("toolbarap", "tblnew");
        AbstractFormView reg = list.getChildView("hies_hrvirentityreg");
        assertEquals(ShowType.Modal, reg.getFormShowParameter().getOpenStyle().getShowType());
        reg.getModel().setValue("entity", "hrpi_testleave");
        reg.getModel().setValue("entityfield", "员工 | employee.id", 0);
        assertTrue(reg.click("btnsave"));
        assertTrue(reg.invokeOperation("save").isSuccess());
        // the save clicks the focused app node again, so the list shows the new registration
        assertEquals(Arrays.asList("hrpi_testleave", "hrpi_testperson"), shownEntities());
        reg.close();
        // Closing the registration runs exactly one operation on the list, the refresh.
        assertEquals(Arrays.asList("refresh"), list.getInvokedOperations());
    }

    /** The values of the field of the rows of the entity that an F7 opened from the filter container offers. */
    private List<String> f7Choices(String fieldName, String entity, String field) {
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(list, fieldName);
        ((FilterContainer) list.getControl("filtercontainerap")).fireBeforeF7Select(f7);
        List<String> choices = new ArrayList<>();
        for (DynamicObject e : BusinessDataServiceHelper.load(entity, field,
                f7.getAllQFilters().toArray(new QFilter[0]))) {
            choices.add(e.getString(field));
        }
        // Sorted so the assertion does not depend on load order.
        Collections.sort(choices);
        return choices;
    }

    @Test
    void filterF7sNarrowEntitiesAppsAndClouds() {
        VirFixture.entity("hrpi_dyn", "动态表单", "DynamicFormModel", "a_core");
        List<String> entities = f7Choices("entity.number", "bos_entityobject", "number");
        assertTrue(entities.contains("hrpi_testperson"));
        // The DynamicFormModel entity is left out, while the BillFormModel entity hrpi_testperson
        // is offered.
        assertTrue(!entities.contains("hrpi_dyn"));
        // a_org is offered here even though the tree hides it for holding no registration. The F7
        // is not limited to apps with registrations.
        assertEquals(Arrays.asList("a_core", "a_org", "a_share"), f7Choices("entity.bizappid.name", "bos_devportal_bizapp", "id"));
        assertEquals(Arrays.asList("c_hr", "c_hrs"), f7Choices("app.bizcloud.name", "bos_devportal_bizcloud", "id"));
    }

    @Test
    void relationColumnShowsFieldConditionAndRelatedFieldOfTheFirstRelationRow() {
        // the registration of hrpi_testperson has two relation rows
        assertEquals(Arrays.asList("hrpi_share", "hrpi_testperson"), shownEntities());
        // Row 0 is hrpi_share by the sort order. Each cell shows only the first relation row of
        // its registration.
        assertEquals("工号 | number = 工号 | number", ((ListView) list).getFormatValue(0, "dtextentityrel"));
        assertEquals("部门 | dept.id = 部门 | dept.id", ((ListView) list).getFormatValue(1, "dtextentityrel"));
    }
}
