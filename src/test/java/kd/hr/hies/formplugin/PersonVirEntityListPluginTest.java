/*
 * Tests the person virtual-entity list, where the viewdetail operation opens the configuration
 * designer as a child tab and later clicks reuse that tab until it is closed. Both tests seed data
 * through VirFixture before opening the list, and the first also stores the person configuration
 * that the designer shows. The second test fires the filter container's F7 event, then loads
 * business apps with the filters that event collected, to see which apps the filter offers.
 */
package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.util.HRVirEntityUtil;

/** "View detail" on the person virtual-entity field list opens the designer once, then activates it. */
class PersonVirEntityListPluginTest {

    @Test
    void viewDetailOpensTheDesignerInANewTabAndASecondClickActivatesIt() {
        VirFixture.data();
        VirFixture.personConfig();
        AbstractFormView list = FormView.open("hies_person_virentity", null);

        // The operation reports no success even though it opens the designer, so the test checks
        // for the child view instead of the result.
        assertFalse(list.invokeOperation("viewdetail").isSuccess());
        AbstractFormView designer = list.getChildView("hies_virentitycfg");
        assertEquals(ShowType.MainNewTabPage, designer.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, designer.getFormShowParameter().getStatus());
        assertEquals("HR人员信息虚实体", designer.getFormTitle().getLocaleValue());
        // the designer shows the stored configuration read-only
        CustomControl control = designer.getControl("customcontrolap");
        // The first message sent to the custom control is the init call, and its entityNodes list
        // holds the one stored entity node.
        Map<String, Object> init = control.getSentData().get(0);
        assertEquals("init", init.get("method"));
        assertEquals("VIEW", init.get("status"));
        assertEquals(1, ((List<?>) init.get("entityNodes")).size());

        // With the designer still open, this click adds no child view; the last client action
        // activates the existing page by its page id.
        list.invokeOperation("viewdetail");
        assertEquals(1, list.getChildViews().size());
        Object[] activate = list.getClientActions().get(list.getClientActions().size() - 1);
        assertArrayEquals(new Object[] {"activate", designer.getPageId()}, activate);

        // closing the tab refreshes the list; the next click opens the designer again
        designer.close();
        // After the close the list refreshes once, and the next click opens a second designer
        // view, so the count becomes 2.
        assertEquals(1, ((BillList) list.getControl("billlistap")).getRefreshCount());
        list.invokeOperation("viewdetail");
        assertEquals(2, list.getChildViews().size());

        // the template side: a registered entity gets the person fields other than base data
        assertEquals(2, HRVirEntityUtil.getFields("hrpi_testperson").length);
        assertEquals(0, HRVirEntityUtil.getFields("hrpi_testdept").length);
    }

    @Test
    void appF7OfTheFilterOffersTheDeployedHrApps() {
        VirFixture.data();
        AbstractFormView list = FormView.open("hies_person_virentity", null);
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(list, "entity.bizappid.name");
        ((FilterContainer) list.getControl("filtercontainerap")).fireBeforeF7Select(f7);
        List<String> apps = new ArrayList<>();
        // Only apps that pass every collected filter are loaded; sorting makes the comparison
        // independent of load order.
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                f7.getAllQFilters().toArray(new QFilter[0]))) {
            apps.add(app.getString("id"));
        }
        Collections.sort(apps);
        assertEquals(Arrays.asList("a_core", "a_org", "a_share"), apps);
    }
}
