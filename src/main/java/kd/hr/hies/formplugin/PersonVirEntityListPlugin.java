/*
 * Replaces the list's viewdetail operation with opening one fixed hies_virentitycfg record in view
 * mode on a new main tab. That tab's page id is remembered in the session under a key built from
 * this list's page id, so repeated clicks activate the open tab instead of opening another.
 * Closing the tab refreshes the billlistap list. The plugin also sets the list order and filters
 * the filter container's entity and application F7 pickers.
 */
package kd.hr.hies.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.business.HRBizAppHelper;
import kd.hr.hies.common.HiesCommonRes;

import org.apache.commons.collections4.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class PersonVirEntityListPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(PersonVirEntityListPlugin.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Cancelling stops the standard viewdetail operation so that only openViewDetailPage runs.
        if ("viewdetail".equals(operateKey)) {
            args.setCancel(true);
            openViewDetailPage();
        }
    }

    /**
     * 关联实体信息
     */
    private void openViewDetailPage() {

        // The session key is this list's page id plus showForm plus viewdetail, and it also
        // becomes the new tab's page id. If no page id is stored under it, or the stored page has
        // no view, a new tab is opened; otherwise the client activates the existing page.
        Object pkId = "viewdetail";
        String newPageId = this.getView().getPageId() + "showForm" + pkId;
        String pageId = SessionManager.getCurrent().get(newPageId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (HRStringUtils.isEmpty(pageId) || view == null) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("hies_virentitycfg");
            parameter.setStatus(OperationStatus.VIEW);
            OpenStyle openStyle = parameter.getOpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // The record shown is fixed by this primary key, and the page opens read-only.
            parameter.setPkId(1996679082250610688L);
            parameter.setCustomParam("customTitle", ResManager.loadKDString("HR人员信息虚实体",
                HiesCommonRes.PersonVirEntityListPlugin_0.resId(), "hrmp-hies-common"));
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_VIEWDETAIL"));
            parameter.setPageId(newPageId);
            // Stores the key under itself, so the next lookup returns the new tab's page id, which
            // was set to the same value just above.
            SessionManager.getCurrent().put(newPageId, newPageId);
            this.getView().showForm(parameter);
        } else {
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("activate", pageId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("CLOSECALLBACK_VIEWDETAIL".equals(actionId)) {
            // Only the detail tab's close refreshes the list; other callbacks are ignored.
            BillList billlist = (BillList) this.getControl("billlistap");
            billlist.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces the ordering without calling super: pre-set rows come first, then rows sort by
        // entity name, then by field number.
        e.setOrderBy("issyspreset DESC, entity.name, fieldnumber");
    }

    /**
     * Entity pickers get the same filters as in the tree list plugin, but the application branch
     * here reacts only to entity.bizappid.name.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if ("entity.id".equals(fieldName) || "entity.number".equals(fieldName)
                || "entity.name".equals(fieldName)) {
            QFilter modelTypeFilter = new QFilter("modeltype", QCP.in,
                    Arrays.asList("BaseFormModel", "BillFormModel"));
            QFilter isTemplateFilter = new QFilter("istemplate", QCP.equals, Boolean.FALSE);
            QFilter enableImport = new QFilter("enableimport", QCP.equals, true);
            args.addCustomQFilter(modelTypeFilter);
            args.addCustomQFilter(isTemplateFilter);
            args.addCustomQFilter(enableImport);
        } else if ("entity.bizappid.name".equals(fieldName)) {
            List<DynamicObject> dynRuntimeApps = HRBizAppHelper.wildcardSearchRuntimeApps("");
            if (CollectionUtils.isNotEmpty(dynRuntimeApps)) {
                Set<String> apps = new HashSet<>(dynRuntimeApps.size());
                for (DynamicObject object : dynRuntimeApps) {
                    apps.add(object.getString("id"));
                }
                QFilter hrAppIdsFilter = new QFilter("id", QCP.in, apps);
                args.addCustomQFilter(hrAppIdsFilter);
            }
            QFilter deployStatusFilter = new QFilter("deploystatus", QCP.equals, "2");
            args.addCustomQFilter(deployStatusFilter);
        }
    }

}
