/*
 * Carries a form view, its data model and a set of flags to code that looks up an entity's fields
 * during template setup. The main constructor derives three values from the view: whether
 * entitytype is "SE", the main entity number, and whether virtual fields should show, which
 * requires SE and an entity equal to the query entity. On the field-config page these values are
 * read from the parent view's model, and views tied to an entry template skip the derivation. All
 * other flags, the unique value and dataMap are stored as passed or set later.
 */
package kd.hr.hies.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * <p>
 * 导入模板字段上下文
 * 用于在查询不同实体下字段时传递参数
 * </p>
 */
public class EntityFieldContext {
    private IDataModel model;
    private IFormView view;
    /**
     * Set only by the main constructor from the model's entity value or by setMainEntityNumber,
     * and null for entry-template views.
     */
    private String mainEntityNumber;// 主实体标识，模板设置公式时需用到
    private String entityNumber;
    private String treeEntryEntity;
    private boolean importFlag;
    private boolean openFlag;
    private boolean editFlag;// 事务高级复制-是否高级复制包含子分录
    private boolean baseEditFlag;// 导入模板外键字段-是否需要配置基础字段
    /**
     * uniqueVal and dataMap have no access modifier, so classes in this package can read or write
     * them directly as well as through the accessors.
     */
    String uniqueVal;// 主实体唯一标识
    /**
     * The inner maps are LinkedHashMap, so iterating them returns values in the order they were
     * put.
     */
    Map<String, LinkedHashMap<String, Object>> dataMap;// 模板设置-不同实体的自定义因子值
    private boolean inhRelation;// 是否继承状态
    /**
     * No constructor sets this flag or inhRelation; both stay false until their setters run.
     */
    private boolean isNeedPrimaryKey;// 实体是否需要取主键，基础资料需要取number，其他实体取主键即可
    private boolean isEntityTypeSE;//是否虚拟实体
    private boolean isShowVirEntity;//是否展示虚拟字段

    public EntityFieldContext() {
    }

    /**
     * The view must be non-null. Unless its own entity id is hies_entry_tpl, it must also have a
     * parent view, because the entry-template test below calls getParentView() in left-to-right
     * evaluation order.
     */
    public EntityFieldContext(IFormView view, String entityNumber, String treeEntryEntity,
                              boolean isImport, boolean isOpen, boolean canEdit, boolean baseCanEdit, String uniqueVal) {
        this.model = view.getModel();
        this.view = view;
        this.entityNumber = entityNumber;
        this.treeEntryEntity = treeEntryEntity;
        this.importFlag = isImport;
        this.openFlag = isOpen;
        this.editFlag = canEdit;
        this.baseEditFlag = baseCanEdit;
        this.uniqueVal = uniqueVal;
        //由于模板设置和分录类型设置都可能传递虚拟实体字段，所以设置字段值
        boolean isEntryTpl = "hies_entry_tpl".equals(this.view.getEntityId()) || "hies_entry_tpl".equals(this.view.getParentView().getEntityId()) ||
                "hies_entrytplfieldconf".equals(this.view.getEntityId()) || "hies_entrytplfieldconf".equals(this.view.getParentView().getEntityId());//普通结构分录处理方式（分录不支持虚拟实体和非主实体）
        // When isEntryTpl is true, meaning the view or its parent is hies_entry_tpl or
        // hies_entrytplfieldconf, neither branch does anything. In that case isEntityTypeSE and
        // isShowVirEntity stay false and mainEntityNumber stays null.
        if("hies_tplfieldconf_new".equals(view.getEntityId())){//字段配置页取父视图的模型
            // This local variable shadows the field, so the values below come from the parent
            // view's model while getModel() still returns the field-config view's own model.
            IDataModel model = view.getParentView().getModel();
            if(!isEntryTpl) {
                this.isEntityTypeSE = "SE".equals(model.getValue("entitytype"));
                DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
                // The model must hold DynamicObjects for both entity and queryentity, and the
                // entity must have a number; a null at any of these points makes the following
                // calls throw NullPointerException.
                mainEntityNumber = mainDyObj.getString("number");
                //非主实体不处理
                DynamicObject mainQueryDyObj = (DynamicObject) model.getValue("queryentity");
                boolean isNormalEntity = mainEntityNumber.equals(mainQueryDyObj.getString("number"));
                //虚拟情况下才展示虚拟字段
                this.isShowVirEntity = isEntityTypeSE && isNormalEntity;
            }
        }else{
            // Outside the field-config page the same derivation reads the model field, which is
            // the view's own model.
            if(!isEntryTpl) {
                //由于模板设置和分录类型设置都可能传递虚拟实体字段，所以设置字段值
                this.isEntityTypeSE = "SE".equals(model.getValue("entitytype"));
                DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
                mainEntityNumber = mainDyObj.getString("number");
                //非主实体不处理
                DynamicObject mainQueryDyObj = (DynamicObject) model.getValue("queryentity");
                // Example: entitytype "SE" with entity number A and queryentity number A gives
                // isShowVirEntity true. A queryentity number B, or any entitytype other than "SE",
                // gives false.
                boolean isNormalEntity = mainEntityNumber.equals(mainQueryDyObj.getString("number"));
                //虚拟情况下才展示虚拟字段
                this.isShowVirEntity = isEntityTypeSE && isNormalEntity;
            }
        }
    }

    public EntityFieldContext(IFormView view, String entityNumber, String treeEntryEntity,
                              boolean isImport, boolean isOpen, boolean canEdit, boolean baseCanEdit, String uniqueVal,
                              Map<String, LinkedHashMap<String, Object>> dataMap) {
        // Delegation runs first, so all view-based fields are derived before dataMap is assigned;
        // dataMap keeps the caller's map, not a copy.
        this(view,entityNumber,treeEntryEntity,isImport,isOpen,canEdit,baseCanEdit,uniqueVal);
        this.dataMap = dataMap;
    }

    public boolean isNeedPrimaryKey() {
        return isNeedPrimaryKey;
    }

    public void setNeedPrimaryKey(boolean needPrimaryKey) {
        isNeedPrimaryKey = needPrimaryKey;
    }

    public boolean isInhRelation() {
        return inhRelation;
    }

    public void setInhRelation(boolean inhRelation) {
        this.inhRelation = inhRelation;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTreeEntryEntity() {
        return treeEntryEntity;
    }

    public void setTreeEntryEntity(String treeEntryEntity) {
        this.treeEntryEntity = treeEntryEntity;
    }

    public boolean isImportFlag() {
        return importFlag;
    }

    public void setImportFlag(boolean importFlag) {
        this.importFlag = importFlag;
    }

    public boolean isOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(boolean openFlag) {
        this.openFlag = openFlag;
    }

    public boolean isEditFlag() {
        return editFlag;
    }

    public void setEditFlag(boolean editFlag) {
        this.editFlag = editFlag;
    }

    public boolean isBaseEditFlag() {
        return baseEditFlag;
    }

    public void setBaseEditFlag(boolean baseEditFlag) {
        this.baseEditFlag = baseEditFlag;
    }

    public String getUniqueVal() {
        return uniqueVal;
    }

    public void setUniqueVal(String uniqueVal) {
        this.uniqueVal = uniqueVal;
    }

    public Map<String, LinkedHashMap<String, Object>> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, LinkedHashMap<String, Object>> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isEntityTypeSE() {
        return isEntityTypeSE;
    }

    /**
     * Changing isEntityTypeSE here does not update isShowVirEntity, which the constructor computed
     * from it, so each must be set on its own.
     */
    public void setEntityTypeSE(boolean entityTypeSE) {
        isEntityTypeSE = entityTypeSE;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public boolean isShowVirEntity() {
        return isShowVirEntity;
    }

    public void setShowVirEntity(boolean showVirEntity) {
        isShowVirEntity = showVirEntity;
    }
}
