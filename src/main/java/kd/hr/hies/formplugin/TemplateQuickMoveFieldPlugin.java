/*
 * Dialog for quickly moving a template field. Clicking the "choosefield" text opens the modal
 * "hies_subentityfieldf7" picker and passes it every custom parameter of this dialog. The picker's
 * close callback stores the chosen field name and a field index taken from the node id. OK is
 * cancelled when no field has been chosen; otherwise OK returns the zero-based target index and
 * the chosen position to the parent and closes.
 */
package kd.hr.hies.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.HiesCommonRes;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述：模板配置-快捷字段调整弹窗
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateQuickMoveFieldPlugin extends HRDynamicFormBasePlugin {

    private static final String STATUS_VIEW = "VIEW";
    private static final String CALLBACK_CONFIRM = "callBackId_confirm";
    private static final String FIELD_CHOOSEFIELD = "choosefield";
    private static final String FIELD_FIELDINDEX = "fieldindex";
    private static final String FIELD_SELECT_FORM = "hies_subentityfieldf7";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The text edit gets its own click listener so that clicking it opens the picker.
        TextEdit chooseFieldText = (TextEdit) this.getView().getControl(FIELD_CHOOSEFIELD);
        chooseFieldText.addClickListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (evt.getSource() instanceof TextEdit) {
            // In VIEW status, clicking the text does nothing, so the choice cannot be changed.
            if (source.getView().getFormShowParameter().getStatus().name()
                    .equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            if (HRStringUtils.equals(FIELD_CHOOSEFIELD, key)) {
                showFieldForm();
            }
        }else if(HRStringUtils.equals("btnok", key)){
            Map<String, Object> returnVal = new HashMap<>();
            // The stored index is one-based and is returned zero-based; a field index of 5 is
            // returned as targetFieldIndex 4.
            int rowNum = ((Integer)this.getModel().getValue("fieldindex")).intValue() - 1;
            returnVal.put("targetFieldIndex", rowNum);
            returnVal.put("position", this.getModel().getValue("position"));
            this.getView().returnDataToParent(returnVal);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Because this cancels the click when no field is chosen, the OK branch in click only runs
        // with a non-blank choice.
        if(StringUtils.equals(source.getKey(), "btnok") && StringUtils.isBlank((String)this.getModel().getValue(FIELD_CHOOSEFIELD))){
            this.getView().showTipNotification(ResManager.loadKDString("选择字段不能为空", HiesCommonRes.TemplateQuickMoveFieldPlugin_1.resId(), "hrmp-hies-common", new Object[0]));
            evt.setCancel(true);
        }
    }

    /**
     * 字段选择form
     */
    private void showFieldForm() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT_FORM);
        showParameter.getCustomParams().putAll(formShowParameter.getCustomParams());
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_CONFIRM));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置标题
        String caption = ResManager.loadKDString("字段选择", HiesCommonRes.TemplateQuickMoveFieldPlugin_0.resId(), "hrmp-hies-common", new Object[0]);
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is matched with contains rather than equality.
        if (actionId.contains(CALLBACK_CONFIRM)) {
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // When the picker returns no data, the current choice and index stay unchanged.
            if (!ObjectUtils.isEmpty(returnData)) {
                String currNodeId = (String) returnData.get("currNodeId");
                // The part after the last "_" in the node id becomes the field index;
                // "entry_field_3" gives "3".
                String[] split = currNodeId.split("_");
                this.getModel().setValue(FIELD_CHOOSEFIELD, returnData.get("currNodeName"));
                this.getModel().setValue(FIELD_FIELDINDEX, split[split.length - 1]);
            }
        }
    }
}
