/*
 * Form plugin for the virtual entity configuration page that handles the page's lifecycle,
 * toolbar, operation and dialog events by handing work to six processors, each built with this
 * plugin so they share its view, model and page cache. Custom events from the front-end control go
 * to the entity, field and data processors, and dialog results return through the close and
 * confirm callbacks. A save click is cancelled here and its key is passed to the form processor.
 * When the save operation itself runs, beforeSave checks the field definitions and attaches the
 * joined entities, entity relations and query fields from the page cache as operation variables.
 */
package kd.hr.hies.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;
import kd.hr.hies.common.constant.VirEntityCfgConstants;
import kd.hr.hies.formplugin.processor.VirEntityCfgCommonProcessor;
import kd.hr.hies.formplugin.processor.VirEntityCfgDataProcessor;
import kd.hr.hies.formplugin.processor.VirEntityCfgEntityProcessor;
import kd.hr.hies.formplugin.processor.VirEntityCfgFieldProcessor;
import kd.hr.hies.formplugin.processor.VirEntityCfgFormProcessor;
import kd.hr.hies.formplugin.processor.VirEntityCfgInitProcessor;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Description:封装的虚拟实体自定义页面
 */
@ExcludeFromJacocoGeneratedReport
public class VirEntityCfgEdit extends HRDataBaseEdit implements VirEntityCfgConstants {

    // 虚拟实体配置页面各处理器
    private final VirEntityCfgCommonProcessor commonProcessor = new VirEntityCfgCommonProcessor(this);
    /**
     * Each processor holds this plugin, so a page cache entry written by one processor can be read
     * by any other.
     */
    private final VirEntityCfgInitProcessor initProcessor = new VirEntityCfgInitProcessor(this);
    private final VirEntityCfgEntityProcessor entityProcessor = new VirEntityCfgEntityProcessor(this);
    private final VirEntityCfgFieldProcessor fieldProcessor = new VirEntityCfgFieldProcessor(this);
    private final VirEntityCfgDataProcessor dataProcessor = new VirEntityCfgDataProcessor(this);
    private final VirEntityCfgFormProcessor formProcessor = new VirEntityCfgFormProcessor(this);

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        args.getProperty().getName();
    }

    /**
     * Branches on the event name sent by the custom control; a name that matches none of the five
     * branches is ignored.
     */
    public void customEvent(CustomEventArgs eventArgs) {
        String eventName = eventArgs.getEventName();
        if (HRStringUtils.equals(eventName, "dragEntity")) {
            entityProcessor.dragEntity(eventArgs);
        }else if (HRStringUtils.equals(eventName, "clickRelevance")) {
            entityProcessor.clickRelevance(eventArgs);
        }else if (HRStringUtils.equals(eventName, "delEntity")) {
            entityProcessor.delEntity(eventArgs);
        }else if (HRStringUtils.equals(eventName, "modifyFieldName")) {
            fieldProcessor.openModifyFieldPage(eventArgs);
        }else if (HRStringUtils.equals(eventName, "getAllData")) {
            dataProcessor.getAllData(eventArgs);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record always initialises the custom control, while a loaded record does so only
        // when the initCompleted flag is missing.
        super.afterCreateNewData(e);
        initProcessor.initCustomControl(true);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Record data is initialised first; the custom control is then set up only if the page
        // cache does not hold "1" under initCompleted.
        initProcessor.initData();

        final String initCompleted = this.getPageCache().get("initCompleted");
        if(!HRStringUtils.equals(initCompleted, "1")){
            initProcessor.initCustomControl(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object customTitle = this.getView().getFormShowParameter().getCustomParam("customTitle");
        // A non-empty customTitle show parameter replaces the form title; null or an empty string
        // keeps the default.
        if(ObjectUtils.isNotEmpty(customTitle)){
            this.getView().setFormTitle(new LocaleString(customTitle.toString()));
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Repeats the initCompleted guard so that the first toolbar click also initialises the
        // control if loading did not.
        final String initCompleted = this.getPageCache().get("initCompleted");
        if(!HRStringUtils.equals(initCompleted, "1")){
            initProcessor.initCustomControl(true);
        }

        // Only the save item is intercepted: its click is cancelled and the key is passed to the
        // form processor, while every other item goes ahead unchanged.
        boolean needGetAllConfigData = HRStringUtils.equals(evt.getOperationKey(), "save");
        if(needGetAllConfigData){
            evt.setCancel(true);
            formProcessor.sendFlagForGetAllData(evt.getOperationKey());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate, so its key can select the case below
        // and beforeSave can set variables on its options.
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();

        switch (operateKey){
            case "save":
                this.beforeSave(args,op);
                // This runs even when beforeSave has cancelled the operation, because nothing
                // checks the cancel flag in between.
                BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
                Long pkId = (Long)formShowParameter.getPkId();
                // A null or zero primary key means the record has not been saved, so a fixed
                // number and a localised default name are written before saving.
                if(pkId == null || pkId == 0){
                    //组装虚拟实体唯一标识
                    setModelVal("number","hrPersonVirEntity");
                    setModelVal("name", new LocaleString(ResManager.loadKDString("HR人员基本信息虚拟实体", "VirEntityCfgEdit_2", "hrmp-hies-common")));

                }
                break;
            case "modify":
                // Both the show parameter and the init processor are switched to EDIT, so the page
                // becomes editable.
                this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
                initProcessor.initStatus(OperationStatus.EDIT);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // The action id tells which dialog closed; a null return value is ignored for both the
        // entity relation dialog and the field rename dialog.
        if(HRStringUtils.equals("hbp_setentityrelation",event.getActionId()) && (returnData != null)){
            entityProcessor.updateEntityRelation(returnData);
        }else if(HRStringUtils.equals("hbp_modifyfieldname",event.getActionId()) && (returnData != null)){
            fieldProcessor.setFieldNewName(returnData);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        int result = event.getResult().getValue();
        // Both delete prompts delete only on Yes, but delRefCalculateFieldNums is cleared whatever
        // the answer, so it does not carry over to the next prompt.
        if(HRStringUtils.equals(event.getCallBackId(),"deleteMainEntity") || HRStringUtils.equals(event.getCallBackId(),"deleteEntity")){
            if(result == MessageBoxResult.Yes.getValue()){
                entityProcessor.deleteEntityCustomEvent();
            }
            this.getPageCache().remove("delRefCalculateFieldNums");
        }
    }

    /**
     * 在保存之前设置参数传到后端保存接口
     * @param args 操作事件类
     * @param op 操作构造类
     */
     private void beforeSave(BeforeDoOperationEventArgs args, AbstractOperate op){
        //必填字段校验
        boolean validateResult = dataProcessor.validateFieldDefineData();
        // If validation fails, the loading indicator is hidden and the save is cancelled, and
        // nothing is attached to the operation.
        if(!validateResult){
            this.getView().hideLoading();
            args.setCancel(true);
            return;
        }
        // 获取已加入实体
        List<ObjJoinEntity> allJoinEntity = commonProcessor.getAllJoinEntity();
        // The first joined entity's virtual flag decides the handling for all fields; if
        // joinEntities is empty in the cache, the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();//获取虚拟标识

        // 设置取数对象字段为 基础资料字段
        List<ObjQueryField> queryFieldBos = fieldProcessor.setBaseDataIdFields(virtualEntity);

        //非虚拟实体时设置字段的复杂类型和控件类型
        if(!virtualEntity){
            // Complex types and control types are set only for non-virtual entities.
            fieldProcessor.setFieldComplexType(queryFieldBos);
            fieldProcessor.setFieldControlType(queryFieldBos);
        }

        // The join and relation strings go to the operation as cached JSON, and are null if the
        // key is absent, while query fields are serialised from the list just processed.
        String joinEntities = this.getPageCache().get("joinEntities");
        String entityRelations = this.getPageCache().get("entityRelations");
        op.getOption().setVariableValue("joinEntities", joinEntities);
        op.getOption().setVariableValue("queryFields", SerializationUtils.toJsonString(queryFieldBos));
        op.getOption().setVariableValue("entityRelations", entityRelations);
    }

}
