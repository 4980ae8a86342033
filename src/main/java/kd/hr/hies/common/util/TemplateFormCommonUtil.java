/*
 * Builds and keeps in step a template configuration form. A parent form holds the chosen entity,
 * its related sub-entities (entityrelation) and a tree entry of template fields
 * (tpltreeentryentity). Each entity gets a tab page that hosts a child field form
 * (hies_tplfieldconf_new), which has its own tree entry (treeentryentity) and field tree
 * (treeviewap). addTabPage records each page under the page-cache key tabPage and the opened child
 * pageId under tabPageId, and later refreshes reach the child view through that second map. Child
 * edits are mirrored into the parent entry, and unchecked rows are serialized under disableEntry
 * so that rechecking can restore them.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.enu.OprCategory;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 模板配置功能通用业务类
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateFormCommonUtil {
    // 自定义tabPage content内panel的后缀
    private static final String KEY_PANEL_SUFFIX = "panel";

    /**
     * Collects the distinct ids held in column idPropertyName of entry listKey. The loop runs over
     * getEntryRowCount(listKey) while reading rows from getEntryEntity(listKey), so the two are
     * assumed to agree. A String value is used as it is, a DynamicObject gives its primary key as
     * text, and a Long gives its decimal text; empty ids are skipped.
     */
    public static Set<String> getAllListIdSet(IDataModel iDataModel, String listKey, String idPropertyName) {
        Set<String> idSet = new HashSet<>();
        int listRowCount = iDataModel.getEntryRowCount(listKey);
        String id = null;
        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            Object value = entryEntity.get(index).get(idPropertyName);
            // id is declared outside the loop, so a row whose value is none of the three handled
            // types keeps the previous row's id; because the result is a set, adding that id again
            // leaves it unchanged.
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }
            if (!StringUtils.isEmpty(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * Maps each row's "number" column to the JSON form of its multilingual value in propertyName,
     * in row order. A repeated number keeps its first position in the LinkedHashMap but takes the
     * later row's value.
     */
    public static Map<String, String> getAllListPropSet(IDataModel iDataModel, String listKey, String propertyName) {
        LinkedHashMap<String, String> idSet = Maps.newLinkedHashMapWithExpectedSize(16);
        String key;
        int listRowCount = iDataModel.getEntryRowCount(listKey);
        DynamicObjectCollection entryEntity = iDataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            key = (String) entryEntity.get(index).get("number");
            OrmLocaleValue display = (OrmLocaleValue) entryEntity.get(index).get(propertyName);
            // The cast requires propertyName to hold an OrmLocaleValue; the value is stored as a
            // JSON string so that callers can pass it on as text.
            idSet.put(key, SerializationUtils.toJsonString(display));
        }
        return idSet;
    }


    /**
     * 添加自定义tabPage
     *
     * @param formView
     * @param tabPage
     * @param number
     * @param isImport
     * @param isDownloadCond
     * @param isOpen
     * @param isClear
     * @param canEdit
     */
    public static void addTabPage(IFormView formView, CustomTabPage tabPage, String number,
                                  String queryEntityNumber,
                                  boolean isImport, boolean isDownloadCond, Boolean isOpen,
                                  Boolean isClear, Boolean canEdit, Boolean baseCanEdit, String uniqueval, OperationStatus operationStatus,
                                  boolean isShowVirEntity) {
        // Convenience overload that passes a null dataMap, so the child form receives the JSON
        // text of null under the datamap parameter.
        addTabPage(formView, tabPage, number, queryEntityNumber,
                isImport, isDownloadCond, isOpen,
                isClear, canEdit, baseCanEdit, uniqueval, null, operationStatus, isShowVirEntity);
    }

    public static void addTabPage(IFormView formView, CustomTabPage tabPage, String number,
                                  String queryEntityNumber,
                                  boolean isImport, boolean isDownloadCond, Boolean isOpen,
                                  Boolean isClear, Boolean canEdit, Boolean baseCanEdit,
                                  String uniqueval, Map<String, LinkedHashMap<String, Object>> dataMap, OperationStatus operationStatus, boolean isShowVirEntity) {
        // The parent must have a container with key objtabap. The new tab page uses
        // tabPage.getTabPageKey() as both id and key, and the same key is later the target
        // container of the child form and the key of both page caches.
        Container container = formView.getControl("objtabap");
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
        // 将子表单添加到tabPage里content中
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // The inner flex panel is keyed as the tab key plus the suffix "panel"; for a tab key
        // "hrpi_person" the panel key is "hrpi_personpanel".
        flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        // The tab control must be added and pushed to the client with updateView before
        // showFormInContainer targets it, otherwise the child form has no container to open in.
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView("objtabap");
        // The custom params become the child form's start parameters. The child form reads entity,
        // flags, unique value, data map and operation status from them under these exact keys.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("queryentityId", queryEntityNumber);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        // 详细数据编辑按钮
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        // 是否下载参数条件模板按钮
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        // dataMap is passed as a JSON string, so the child must parse it back rather than read a
        // map.
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus", operationStatus);
        customParams.put("isShowVirEntity", isShowVirEntity);
        // The page definition is cached before the form opens; showFormInContainer then caches the
        // child pageId under the same tab key, so both cache maps end up with an entry for this
        // key.
        putTabPageToCache(formView, tabPage);
        showFormInContainer(formView, "hies_tplfieldconf_new", tabPage.getTabPageKey(), customParams);

    }


    /**
     * 对已生成关联的单据实体进行更新(实体字段唯一性字段)
     *
     * @param parentView     父视图
     * @param tabPageKey     tabPage 唯一键
     * @param mustInputField 需要必填且禁用的字段
     * @param cancelUnique   取消必填且禁用的字段
     */
    public static void refreshTabPage(IFormView parentView, String tabPageKey, String mustInputField, String cancelUnique, Boolean isEnable) {

        // Finds the child field form of the given tab and re-applies mandatory flags.
        // mustInputField and cancelUnique are comma-separated field numbers. Mandatory and import
        // changes are applied only when tmpltype is IMPT, compared without regard to case. Nothing
        // happens if the tab has no cached pageId.
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        String importType = (String) parentModel.getValue("importtype");
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            boolean isUpdateType = OprCategory.isUpdate(importType);
            // All row edits are made between beginInit and endInit, and the grid is refreshed with
            // updateView only after endInit.
            childModel.beginInit();
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                // Rows with a blank fieldname are tree grouping rows (entity or parent nodes);
                // their descriptive and attribute columns are disabled so that only real field
                // rows can be edited.
                if (StringUtils.isBlank(fieldName)) {
                    childView.setEnable(Boolean.FALSE, row,
                            new String[]{"entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr", "issheet", "sheetbdfieldnames"});
                }
                // Only rows marked isfield are touched, so grouping rows and non-entity rows keep
                // their flags.
                if (dyn.getBoolean("isfield") && isImport) {
                    if (TemplateFormCommonUtil.isUniqueval(mustInputField, fieldNumber)) {
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        // For an update-type import (OprCategory.isUpdate on importtype) a unique
                        // field stays mandatory, so its ismustinput cell is locked.
                        if (isUpdateType) {
                            childView.setEnable(Boolean.FALSE, row, new String[]{"ismustinput"});
                        }
                    }
                    // A field listed in cancelUnique loses both mandatory and import flags and
                    // gets its mandatory cell unlocked. This check runs after the mustInputField
                    // check, so a field in both lists ends up not mandatory and unlocked.
                    if (TemplateFormCommonUtil.isCancelUnique(cancelUnique, fieldNumber)) {
                        TemplateUtil.setIsMustInputFalse(childModel, row);
                        TemplateUtil.setIsImportFalse(childModel, row);
                        childView.setEnable(Boolean.TRUE, row, new String[]{"ismustinput"});
                    }
                }
            }
            // Display rules are re-applied before endInit so that their setEnable and style calls
            // see the updated flags; sendFormAction then passes the child view's pending actions
            // out through the parent's response.
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);
        }
    }

    /**
     * Same walk as refreshTabPage but driven by two comma lists and without the IMPT check. Fields
     * in checkUniqueVal become mandatory (locked on update imports), and fields in cancelUniqueVal
     * only have ismustinput re-enabled, keeping their current value.
     */
    public static void refreshTabPage4UniqueVal(IFormView parentView, String tabPageKey, String checkUniqueVal, String cancelUniqueVal) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String importType = (String) parentModel.getValue("importtype");
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            boolean isUpdateType = OprCategory.isUpdate(importType);
            // Both arguments must be non-null. Splitting "number,name" gives [number, name]; an
            // empty string gives a list with one empty element, which matches no real field
            // number.
            List<String> checkFields = Arrays.stream(checkUniqueVal.split(",")).collect(Collectors.toList());
            List<String> cancelFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());

            childModel.beginInit();
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");

                // Same grouping-row rule as in refreshTabPage: rows without a fieldname get their
                // editable columns disabled.
                if (StringUtils.isBlank(fieldName)) {
                    childView.setEnable(Boolean.FALSE, row,
                            new String[]{"entitydescription", "displayname", "fieldimportdesc", "imptattr", "exptattr", "issheet", "sheetbdfieldnames"});
                }
                if (dyn.getBoolean("isfield")) {
                    if (checkFields.contains(fieldNumber)) {
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        if (isUpdateType) {
                            childView.setEnable(Boolean.FALSE, row, new String[]{"ismustinput"});
                        }
                    }
                    // Unlike refreshTabPage, a cancelled field keeps its current mandatory and
                    // import values here; only the lock on ismustinput is lifted.
                    if (cancelFields.contains(fieldNumber)) {
                        childView.setEnable(Boolean.TRUE, row, new String[]{"ismustinput"});
                    }
                }
            }

            // Re-applies the display rules inside the init block and then sends the child's
            // actions through the parent view, as in refreshTabPage.
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);
        }

    }

    /**
     * 清空子表单字段列表中的实体描述和显示名称
     *
     * @param parentView
     * @param tabPageKey
     */
    public static void clearDisplayName(IFormView parentView, String tabPageKey) {
        // Blanks entitydescription and displayname on every row of the tab's child field grid;
        // does nothing when the tab has no cached child pageId.
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel model = childView.getModel();
            DynamicObjectCollection dynColl = model.getEntryEntity("treeentryentity");
            // Values are set by row index inside beginInit and endInit, and the grid is refreshed
            // once afterwards.
            model.beginInit();
            for (int i = 0; i < dynColl.size(); i++) {
                model.setValue("entitydescription", "", i);
                model.setValue("displayname", "", i);
            }
            model.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);
        }
    }

    /**
     * True when fieldNumber is exactly one of the comma-separated entries; a blank list always
     * gives false. For "number,name" and "name" the result is true, and for "nam" it is false.
     */
    private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber) {
        boolean isUniqueval = false;
        if (StringUtils.isNotBlank(mainentityuniqueval)) {
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)) {
                isUniqueval = true;
            }
        }
        return isUniqueval;
    }

    /**
     * Same exact-match test on a comma list, used for the cancel list. A blank cancelUnique gives
     * false.
     */
    private static boolean isCancelUnique(String cancelUnique, String fieldNumber) {
        boolean isCancelUnique = false;
        if (StringUtils.isNotBlank(cancelUnique)) {
            String[] split = cancelUnique.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)) {
                isCancelUnique = true;
            }
        }
        return isCancelUnique;
    }

    /**
     * 在容器（panel）内打开表单view
     *
     * @param formView
     * @param formId
     * @param containerKey
     * @param customParams
     */
    public static void showFormInContainer(IFormView formView, String formId, String containerKey,
                                           Map<String, Object> customParams) {
        // Opens formId inside the control keyed containerKey of formView. Custom params are set
        // only when non-empty. After the form is shown, its generated pageId is stored under
        // containerKey so that later calls can reach the child with parentView.getView.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }
        // 容器中显示
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key is the tab page key itself, not the inner panel key built in addTabPage.
        showParameter.getOpenStyle().setTargetKey(containerKey);
        // 打开表单
        formView.showForm(showParameter);
        // showParameter.getPageId() is read after showForm, and that pageId is the one stored in
        // the tabPageId cache.
        putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
    }

    /**
     * 移除自定义tapPage及其缓存
     *
     * @param view
     * @param tabPageKey
     */
    public static void removeTabPage(IFormView view, String tabPageKey) {
        // Deletes the tab control, drops its entry from the tabPage cache and switches the tab
        // back to the main entity. Parent entry rows that refer to this entity are left in place.
        Tab tab = (Tab) view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        // Only the tabPage map is rewritten here; removeTabPageCache does not touch the tabPageId
        // map.
        TemplateFormCommonUtil.removeTabPageCache(view, tabPageKey);
        // 重新激活主实体
        TemplateFormCommonUtil.activeMainEntityTabPage(view);
    }

    /**
     * 移除自定义tapPage以及对应的实体关联数据
     *
     * @param view
     * @param tabPageKey
     */
    public static void removeTabPageAndEntry(IFormView view, String tabPageKey) {
        // Like removeTabPage, but also deletes every parent tree entry row whose childentity
        // equals tabPageKey, so the tab key must be the entity number stored in childentity.
        Tab tab = (Tab) view.getControl("objtabap");
        // 删除tabPage控件
        tab.deleteControls(tabPageKey);
        TemplateFormCommonUtil.removeTabPageCache(view, tabPageKey);
        // 重新激活主实体
        TemplateFormCommonUtil.activeMainEntityTabPage(view);
        IDataModel model = view.getModel();
        int rows = model.getEntryRowCount("tpltreeentryentity");
        // 删除子实体关联数据行
        for (int i = rows - 1; i >= 0; i--) {
            // Rows are scanned from the last to the first so that deleting row i does not shift
            // rows not yet visited. Calling toString on childentity requires every row to have a
            // non-null value.
            String id = model.getValue("childentity", i).toString();
            if (id.equals(tabPageKey)) {
                model.deleteEntryRow("tpltreeentryentity", i);
            }
        }
    }


    /**
     * 移除所有自定义tapPage，并删除子实体关联数据
     *
     * @param formView
     */
    public static void removeAllTabPage(IFormView formView) {
        // Removes every cached tab page, then clears both the parent field tree entry and the
        // entity relation entry.
        IDataModel model = formView.getModel();
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        // The map is a fresh copy parsed from the cache, so removeTabPage can rewrite the cache
        // while this loop runs without affecting the iteration.
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
        // Both entries are cleared inside one init block, and only entityrelation is refreshed on
        // screen here.
        model.beginInit();
        // 删除子实体关联数据
        model.deleteEntryData("tpltreeentryentity");
        model.deleteEntryData("entityrelation");
        formView.updateView("entityrelation");
        model.endInit();
    }

    /**
     * 移除所有自定义tapPage(不删除实体关联数据)
     *
     * @param formView
     */
    public static void removeAllTabPageExEntity(IFormView formView) {
        // Removes every cached tab page but keeps tpltreeentryentity and entityrelation rows. The
        // body is the same as the single-argument removeTabPage.
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 移除所有自定义tapPage(不删除实体关联数据)
     *
     * @param formView
     */
    public static void removeTabPage(IFormView formView) {
        // Same effect as removeAllTabPageExEntity: each tab in the tabPage cache is deleted and
        // the main entity tab is activated again after each removal.
        LinkedHashMap<String, CustomTabPage> tabPageCache = TemplateFormCommonUtil.getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            TemplateFormCommonUtil.removeTabPage(formView, key);
        }
    }

    /**
     * 获取所有实体队列（包含业务实体  与  子实体）
     * key:实体id(或标识):实体标识
     * value:实体名称
     *
     * @param formView
     * @return
     */
    public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
        // Returns keys of the form "id:number" mapped to display names, with the main entity first
        // and then each related entity in entry order. For a query entity the key uses the
        // underlying main entity's name on both sides, e.g. "hrpi_person:hrpi_person".
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        // 获取主实体信息
        DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            // 兼容查询实体
            String entityNumber = mainDyObj.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // When the selected entity is a query entity, its real main entity is used for the key
            // and name.
            if (mainType instanceof QueryEntityType) {
                MainEntityType mainEntityType = ((QueryEntityType) mainType).getMainEntityType();
                String mainEntityNum = mainEntityType.getName();
                String mainEntityName = mainEntityType.getDisplayName().getLocaleValue();
                objectMap.put(mainEntityNum + ":" + mainEntityNum, mainEntityName);
            } else {
                objectMap.put(mainDyObj.getString("id") + ":" + mainDyObj.getString("number"), mainDyObj.getString("name"));
            }
        }
        // 获取子实体
        DynamicObjectCollection subEntityCollection = (DynamicObjectCollection) formView.getModel().getEntryEntity("entityrelation");
        if (subEntityCollection.size() > 0) {
            // Relation rows without an rentity are skipped. A related entity that repeats an
            // existing key replaces the name but keeps the key's first position in the
            // LinkedHashMap.
            subEntityCollection.stream().filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity"))).forEach(entityDynamicObject -> {
                String s = objectMap.put(((DynamicObject) entityDynamicObject.get("rentity")).getString("id") + ":" + ((DynamicObject) entityDynamicObject.get("rentity")).getString("number"), ((DynamicObject) entityDynamicObject.get("rentity")).getString("name"));
            });
        }
        return objectMap;
    }


    /**
     * 自定义tapPage缓存
     *
     * @param formView
     * @param tabPage
     */
    public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
        // Read-modify-write of the JSON map under page-cache key tabPage, keyed by tab page key.
        // Adding a page with an existing key replaces the stored page but keeps its position.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        } else {
            // A TypeReference keeps the generic LinkedHashMap<String, CustomTabPage> type, so the
            // values come back as CustomTabPage objects instead of plain JSON objects.
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * Same read-modify-write pattern under key tabPageId, storing CustomTabPageId objects keyed by
     * their tab page key; showFormInContainer is the caller that fills it.
     */
    public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        }
        formView.getPageCache().put("tabPageId", JSON.toJSONString(tabPageMap));
    }

    /**
     * 获取所有自定义tapPage缓存
     *
     * @param formView
     * @return
     */
    public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
        // Returns all cached tab pages in insertion order, or an empty map when nothing is cached.
        // The map is a new copy, so changing it does not change the cache.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Returns every tab key mapped to its CustomTabPageId, or an empty map when the cache is
     * blank.
     */
    public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Returns the CustomTabPageId of one tab, or null when the cache is blank or has no such key;
     * callers test the result with ObjectUtils.isNotEmpty or isEmpty before using it.
     */
    public static CustomTabPageId getTabPageIdCache(IFormView formView, String tabPageIdKey) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap.get(tabPageIdKey);
    }

    /**
     * 移除自定义tapPage缓存
     *
     * @param formView
     * @param tabPageKey
     */
    public static void removeTabPageCache(IFormView formView, String tabPageKey) {
        // Drops one key from the tabPage map and writes the map back. A blank cache is rewritten
        // as an empty JSON map, and a missing key leaves the map unchanged.
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
            tabPageMap.remove(tabPageKey);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * 激活自定义tapPage
     *
     * @param formView
     * @param tabPageKey
     */
    public static void activeTabPage(IFormView formView, String tabPageKey) {
        // Switches the objtabap control to the tab with the given key.
        Tab tab = (Tab) formView.getControl("objtabap");
        tab.activeTab(tabPageKey);
    }

    /**
     * 激活主实体tapPage
     *
     * @param formView
     */
    public static void activeMainEntityTabPage(IFormView formView) {
        // The main entity's tab key is its primary key value as text, so this activates that tab;
        // with no entity selected nothing is activated.
        Tab tab = (Tab) formView.getControl("objtabap");
        IDataModel model = formView.getModel();
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            tab.activeTab(mainDyObj.getPkValue().toString());
        }
    }

    /**
     * 实体字段唯一性字段、及关联字段
     *
     * @param model
     * @param entityNumber
     * @return
     */
    public static String getEntityMustInputField(IDataModel model, String entityNumber) {
        // Joins the entity's unique-value fields and relation fields into one comma list. With
        // uniqueVal "number" and relation ",org," the result is "number,,org,"; the empty entries
        // produced by splitting match no field number. An entity with neither gives ",".
        Map<String, Map<String, Object>> uniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
        // 实体没有唯一性字段时取空串
        Map<String, Object> uniqueDataMap = uniqueMap.get(entityNumber);
        String uniqueVal = ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String) uniqueDataMap.get("uniqueVal");

        Map<String, Map<String, Object>> relationFieldMap = TemplateFormCommonUtil.getAllEntityRelationField(model);
        // 实体没有关联字段时取空串
        Map<String, Object> relationFieldDataMap = relationFieldMap.get(entityNumber);
        String relationField = ObjectUtils.isEmpty(relationFieldDataMap) ? "" : (String) relationFieldDataMap.get("uniqueVal");
        return uniqueVal + "," + relationField;
    }

    /**
     * Builds a comma list, with a trailing comma, of field numbers in tpltreeentryentity that
     * belong to entityNumber and whose fieldname contains "*". A row "number" named "Code*" adds
     * "number,"; no match gives "".
     */
    public static String getEntityMetaMustInputField(IDataModel model, String entityNumber) {
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : dynColl) {
            String fieldNumber = (String) dyn.get("fieldnumber");
            String fieldName = dyn.getString("fieldname");
            String childEntityNumber = (String) dyn.get("childentity");
            if (HRStringUtils.equals(childEntityNumber, entityNumber)) {
                // The asterisk in the field name is what marks the field as mandatory here; rows
                // with a blank number or name are ignored.
                boolean isMustInput = StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
                if (isMustInput) {
                    sb.append(fieldNumber).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取所有实体的唯一性字段
     *
     * @param model
     * @return
     */
    public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
        // Maps entity number to a two-entry map holding "uniqueVal" (comma list text) and an empty
        // "cancelUnique" list. The main entity takes its list from mainentityuniqueval, and each
        // related entity takes its own from entityuniqueval on its relation row.
        Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
        // 获取主实体的唯一性字段
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            // 兼容查询实体
            String entityNumber = mainDyObj.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 查询实体，直接使用主实体的信息
            if (mainType instanceof QueryEntityType) {
                // For a query entity the main entity's unique list is filed under the underlying
                // main entity's name rather than the query entity number.
                MainEntityType mainEntityType = ((QueryEntityType) mainType).getMainEntityType();
                String mainEntityNum = mainEntityType.getName();
                Map<String, Object> data = new HashMap<>(2);
                String value = (String) model.getValue("mainentityuniqueval");
                data.put("uniqueVal", value);
                data.put("cancelUnique", new ArrayList<>());
                uniqueMap.put(mainEntityNum, data);

            } else {
                // 普通实体
                Map<String, Object> data = new HashMap<>(2);
                String value = (String) model.getValue("mainentityuniqueval");
                data.put("uniqueVal", value);
                data.put("cancelUnique", new ArrayList<>());
                uniqueMap.put(entityNumber, data);
            }
        }
        // 获取子实体的唯一性字段
        DynamicObjectCollection subEntityCollection = (DynamicObjectCollection) model.getEntryEntity("entityrelation");
        // Related entities are added after the main entity; a related entity with the same number
        // as the main entity replaces its data.
        if (subEntityCollection.size() > 0) {
            subEntityCollection.stream()
                    .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
                        String uniqueVal = entityDynamicObject.getString("entityuniqueval");
                        Map<String, Object> data = new HashMap<>(2);
                        data.put("uniqueVal", uniqueVal);
                        data.put("cancelUnique", new ArrayList<>());
                        uniqueMap.put(entityNumber, data);
                    });
        }
        return uniqueMap;
    }

    /**
     * 获取所有实体的关联字段
     *
     * @param model
     * @return
     */
    public static Map<String, Map<String, Object>> getAllEntityRelationField(IDataModel model) {
        // Maps entity number to the fields used to join entities, in the same
        // uniqueVal/cancelUnique shape as getAllEntityUnique. The main entity collects each
        // relation's right-side field, and each related entity gets its own left-side field.
        // Nothing is added for the main entity when there are no relation rows.
        Map<String, Map<String, Object>> relationFieldMap = new LinkedHashMap<>(16);
        DynamicObjectCollection subEntityCollection = (DynamicObjectCollection) model.getEntryEntity("entityrelation");
        // 获取业务实体的字段
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String mainEntityNumber = mainDyObj.getString("number");
            if (subEntityCollection.size() > 0) {
                StringBuilder sb = new StringBuilder();
                subEntityCollection.stream()
                        .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                        .forEach(entityDynamicObject -> {
                            String rightPropVal = entityDynamicObject.getString("relationrightprop");
                            if (StringUtils.isNotBlank(rightPropVal)) {
                                // A property path is split on dots: "hrpi_person.org.number"
                                // (three parts) gives "org", and "hrpi_person.number" (two parts)
                                // gives "number". Other lengths add an empty entry, e.g. "," to
                                // the list.
                                String[] split = rightPropVal.split("\\.");
                                String propVal = "";
                                if (split.length == 3) {
                                    // 基础资料，一级字段
                                    propVal = split[1];
                                } else if (split.length == 2) {
                                    // 正常字段
                                    propVal = split[split.length - 1];
                                }
                                sb.append(propVal).append(",");
                            }
                        });
                // The main entity's list keeps a trailing comma, e.g. "org,number,".
                Map<String, Object> data = new HashMap<>(2);
                data.put("uniqueVal", sb.toString());
                data.put("cancelUnique", new ArrayList<>());
                relationFieldMap.put(mainEntityNumber, data);
            }
        }
        // 获取子实体的字段
        if (subEntityCollection.size() > 0) {
            // Each related entity's value is wrapped in commas, e.g. ",person,", so that appending
            // it to a unique list in getEntityMustInputField keeps entries apart.
            subEntityCollection.stream()
                    .filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
                        String leftPropVal = entityDynamicObject.getString("relationleftprop");
                        Map<String, Object> data = new HashMap<>(2);
                        String propVal = "";
                        if (StringUtils.isNotBlank(leftPropVal)) {
                            String[] split = leftPropVal.split("\\.");
                            if (split.length == 3) {
                                propVal = split[1];
                            } else if (split.length == 2) {
                                propVal = split[split.length - 1];
                            }
                        }
                        // A blank or unsplittable left property still stores ",,", which yields
                        // only empty entries when split.
                        data.put("uniqueVal", "," + propVal + ",");
                        data.put("cancelUnique", new ArrayList<>());
                        relationFieldMap.put(entityNumber, data);
                    });
        }
        return relationFieldMap;
    }

    /**
     * 根据关联到主表单的行号，修改父表单的指定实体的指定字段的某个属性值
     *
     * @param view
     * @param rowIndex
     * @param propertyName
     * @param newValue
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
        // Copies one property from the child grid row at rowIndex into the first parent row with
        // the same childentity and fieldnumber. Rows without a match are left alone, and the child
        // row must have a non-null childentity and fieldnumber.
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String fieldNumber = rowEntity.getString("fieldnumber");
        String entityId = rowEntity.getString("childentity");
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (isEntityId && isFieldNumber) {
                Object obj = dynamicObject.get(propertyName);
                parentDataModel.beginInit();
                // When the parent cell already holds a multilingual value, the child's
                // ILocaleString is copied so that every language is carried over; newValue is used
                // only for plain values.
                if (obj instanceof OrmLocaleValue) {
                    ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                    dynamicObject.set(propertyName, localeString);
                } else {
                    dynamicObject.set(propertyName, newValue);
                }
                parentDataModel.endInit();
                parentView.updateView("tpltreeentryentity", rowNum);
                // After the parent row is refreshed, the parent's pending actions are sent through
                // the child view's response; only the first matching row is updated.
                view.sendFormAction(parentView);
                break;
            }
        }
    }

    /**
     * 根据新的子实体唯一键，将相关字段更新为必填
     *
     * @param parentView
     */
    public static void updateParentEntry4UniqueVal(IFormView parentView, String tabPageKey, String newAddUniqueVal) {
        // Marks every parent tree row whose field number is in the comma list as mandatory and
        // imported, for any entity. tabPageKey is not read.
        IDataModel parentModel = parentView.getModel();
        List<String> checkFields = Arrays.stream(newAddUniqueVal.split(",")).collect(Collectors.toList());
        // The list is empty only when the text splits to no elements, e.g. "," or ",,", because
        // Java drops trailing empty strings; an empty string still gives one empty element.
        if (CollectionUtils.isEmpty(checkFields)) {
            return;
        }
        DynamicObjectCollection collection = parentModel.getEntryEntity("tpltreeentryentity");
        parentModel.beginInit();
        // Values are set directly on the row objects inside the init block, and the whole entry is
        // refreshed once afterwards.
        for (DynamicObject dynamicObject : collection) {
            String fieldNumber = dynamicObject.getString("fieldnumber");
            if (checkFields.contains(fieldNumber)) {
                dynamicObject.set("ismustinput", true);
                dynamicObject.set("isimport", true);
            }
        }
        parentModel.endInit();
        parentView.updateView("tpltreeentryentity");
    }

    /**
     * Locks the ismustinput cell of listed fields in a tab's child grid, but only for update-type
     * imports. Each early return covers one missing precondition: no cached child, an empty grid,
     * a non-update import type, or a list that splits to nothing.
     */
    public static void lockShowField4UniqueVal(IFormView parentView, String tabPageKey, String mustInputField) {

        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, tabPageKey);
        if (ObjectUtils.isEmpty(customTabPageId)) {
            return;
        }
        IFormView childView = parentView.getView(customTabPageId.getTabPageId());
        IDataModel childModel = childView.getModel();
        DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
        if (ObjectUtils.isEmpty(dynColl)) {
            return;
        }
        String importType = (String) parentView.getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if (!isUpdateType) {
            return;
        }
        // mustInputField must be non-null; with "number,name" both rows get locked, while other
        // rows keep their current lock state.
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(checkFields)) {
            return;
        }
        for (int rowNum = 0; rowNum < dynColl.size(); rowNum++) {
            DynamicObject dyn = dynColl.get(rowNum);
            String fieldNumber = (String) dyn.get("fieldnumber");
            if (checkFields.contains(fieldNumber)) {
                childView.setEnable(Boolean.FALSE, rowNum, new String[]{"ismustinput"});
            }
        }
        // Only enable states change, so the grid is not refreshed; the child's actions are
        // delivered through the parent view.
        parentView.sendFormAction(childView);
    }


    /**
     * 处理节点勾选和取消勾选逻辑
     *
     * @param checkedNode 选中的节点
     * @param treeNode
     * @param view
     * @param entityId
     * @param fieldNumber
     * @param checked
     */
    public static void updateEntryField(Set<TreeNode> checkedNode, TreeNode treeNode, IFormView view, String entityId, String fieldNumber, Boolean checked) {
        // Handles a field tree node being checked or unchecked in the child form. The matching
        // grid row gets ischecked and isimport set to the new state, and the change is mirrored to
        // the parent. Checking restores a previously removed row from the disableEntry cache;
        // unchecking caches and deletes the row.
        IDataModel model = view.getModel();
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            // targetIndex stays 0 when no row matches, which is also the index of the root row
            // that createParentNode inserts first into an empty grid.
            if (isEntityId && isFieldNumber) {
                targetIndex = i;
                // 修改实体字段选中、导入属性字段选中
                dynamicObject.set("ischecked", checked);
                dynamicObject.set("isimport", checked);
                /*************同步父表单的相关属性（选中和导入）*************/
                TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber, "ischecked", checked);
                TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber, "isimport", checked);
                break;
            }
            i++;
        }
        // Checking a node already in checkedNode returns early; the row flags and parent copies
        // have still been updated above.
        if (checked) {
            for (TreeNode node : checkedNode) {
                if (Objects.nonNull(node) && node.getId().equals(treeNode.getId())) {
                    return;
                }
            }
            // The cached row is looked up by tree node id, the key under which cacheDisableEntry
            // stored it when the node was unchecked.
            DynamicObject dynamicObject = TemplateFormCommonUtil.getEntryFromCache(view, treeNode.getId());
            //计算获取当前行号
            Integer curRow = TemplateUtil.computeRealRowNum(view.getModel(), dynamicObject);
            // computeRealRowNum gives the insertion row when it can place the row; otherwise the
            // missing root and parent rows are created first and the field row is appended at the
            // end.
            if (ObjectUtils.isNotEmpty(curRow)) {
                //插入行
                TemplateFormCommonUtil.creteNode(view, dynamicObject, curRow);
            } else {
                // 如果父节点不存在，先将父节点插入到实体中
                TemplateFormCommonUtil.createParentNode(view, dynamicObject);
                // 将上次取消勾选时缓存的分录信息插回实体
                TemplateFormCommonUtil.creteNode(view, dynamicObject, null);
            }

            // 记录已选中的treeNode，随后写入缓存
            checkedNode.add(treeNode);
            // Fields under the HR_VIRENTITY tree node are virtual fields. The cached row gets a
            // localized entity label loaded through ResManager and isvirfield set, and the parent
            // row is marked too.
            if ("HR_VIRENTITY".equals(treeNode.getParentid())) {
                String virFieldName = ResManager.loadKDString("人员信息", HiesCommonRes.TemplateFormCommonUtil_0.resId(), "hrmp-hies-common", new Object[0]);
                dynamicObject.set("tplentityname", virFieldName);
                dynamicObject.set("isvirfield", true);
                TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber, "isvirfield", true);
            }
            EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);
            // 同步父表单选中和导入属性
            TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber, "ischecked", true);
            TemplateFormCommonUtil.updateParentEntry(view, entityId, fieldNumber, "isimport", true);
        } else {
            // Unchecking never deletes row 0, so an unmatched node (targetIndex left at 0) deletes
            // nothing.
            if (targetIndex != 0) {
                TemplateFormCommonUtil.unchecked(checkedNode, treeNode.getId(), view, treeNode.getId(), targetIndex);
            }
        }

        // The model's entry cache is refreshed from the current collection before the grid is
        // redrawn, so later reads see the inserted or deleted rows.
        view.getModel().updateEntryCache(model.getEntryEntity("treeentryentity"));

        view.updateView("treeentryentity");
    }

    /**
     * Inserts a copy of a cached row into treeentryentity and copies its configuration columns
     * onto the new row. Rows with a blank field number (root or parent nodes) go to row 1. Field
     * rows go to row when it is given, or are appended otherwise.
     */
    private static void creteNode(IFormView view, DynamicObject dynamicObject, Integer row) {
        String fieldNumber = dynamicObject.getString("fieldnumber");
        Object entitydescription = dynamicObject.get("entitydescription");
        Object displayname = dynamicObject.get("displayname");
        Object defvalprop = dynamicObject.get("defvalprop");
        Object defvalname = dynamicObject.get("defvalname");
        // A restored row is always checked and imported, whatever the cached row held; all other
        // columns keep their cached values.
        Object isimport = true;
        Object ismustinput = dynamicObject.get("ismustinput");
        Object ischecked = true;
        Object isfield = dynamicObject.get("isfield");
        Object isdownloadcond = dynamicObject.get("isdownloadcond");
        Object imptAttr = dynamicObject.get("imptattr");
        Object exptAttr = dynamicObject.get("exptattr");
        Object iscondgetdata = dynamicObject.get("iscondgetdata");
        Object fieldimportdesc = dynamicObject.get("fieldimportdesc");
        boolean isCusField = dynamicObject.getBoolean("iscusfield");
        int newEntryRow;
        // 如果fieldNumber为空，说明需要插入的是根节点 | 父节点
        if (StringUtils.isBlank(fieldNumber)) {
            // Grouping rows are always placed at index 1, directly after the root row at index 0.
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", 1, dynamicObject);
        } else {
            if (ObjectUtils.isNotEmpty(row)) {
                newEntryRow = view.getModel().createNewEntryRow("treeentryentity", row, dynamicObject);
            } else {
                newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
            }
        }
        // The new row is read back by the index that createNewEntryRow returns before its columns
        // are set.
        DynamicObject newObject = (DynamicObject) view.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("entitydescription", entitydescription);
        newObject.set("displayname", displayname);
        newObject.set("defvalprop", defvalprop);
        newObject.set("defvalname", defvalname);
        newObject.set("isimport", isimport);
        newObject.set("ischecked", ischecked);
        newObject.set("isfield", isfield);
        newObject.set("ismustinput", ismustinput);
        newObject.set("isdownloadcond", isdownloadcond);
        newObject.set("iscondgetdata", iscondgetdata);
        newObject.set("fieldimportdesc", fieldimportdesc);
        newObject.set("iscusfield", isCusField);
        newObject.set("imptattr", imptAttr);
        newObject.set("exptattr", exptAttr);
    }

    /**
     * 判断当前节点的父节点是否在列表中存在，如果不存在需往里面添加
     *
     * @param view
     * @param dynamicObject
     */
    private static void createParentNode(IFormView view, DynamicObject dynamicObject) {
        // 先判断根节点是否存在
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // An empty grid means even the root is missing. The root row is cached under key "0",
        // which is why deleteParentNode also stores the last row under "0" before removing it.
        if (CollectionUtils.isEmpty(entryEntity)) {
            // 根节点不存在，先插入根节点
            DynamicObject rootEntry = TemplateFormCommonUtil.getEntryFromCache(view, "0");
            creteNode(view, rootEntry, null
            );
            TreeEntryGrid entryGrid = (TreeEntryGrid) view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
        // 再判断当前节点的父节点是否存在
        if (Objects.isNull(TemplateFormCommonUtil.getParentNode(view, dynamicObject))) {
            // 不存在，先插入父节点
            Long pid = dynamicObject.getLong("pid");
            // The parent row is restored from the cache entry keyed by the child's pid, and the
            // grid is expanded so that the restored branch is visible.
            DynamicObject entryFromCache = TemplateFormCommonUtil.getEntryFromCache(view, String.valueOf(pid));
            creteNode(view, entryFromCache, null);
            TreeEntryGrid entryGrid = (TreeEntryGrid) view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
    }

    /**
     * Returns the grid row whose id equals the row's pid, or null. The loop does not stop early,
     * so if several rows share that id the last one wins.
     */
    private static DynamicObject getParentNode(IFormView view, DynamicObject dynamicObject) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        DynamicObject parentObj = null;
        long pid = dynamicObject.getLong("pid");
        for (DynamicObject dyn : entryEntity) {
            long id = dyn.getLong("id");
            if (pid == id) {
                parentObj = dyn;
            }
        }
        return parentObj;
    }

    /**
     * Sets which attribute cells of an imported row may be edited. Import templates use the import
     * format config; export templates use the export config and the count of selectable reference
     * properties. Rows not marked isimport, and fields with no config entry, keep the disabled
     * state set by the caller.
     */
    private static void dealBDDisplay(IFormView fieldView, boolean isimport, int row, boolean isImportTpl, String isSheet) {
        IDataModel model = fieldView.getModel();
        // 仅处理已勾选导入的字段
        if (isimport) {
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            // The entity number is read from row 0's childentity, so every row in the child grid
            // is assumed to belong to that entity.
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
            //基础资料类型字段在导入模板时，按配置控制导入属性是否可编辑
            if (isImportTpl) {
                Map<String, Map<String, Object>> importF7BdFormatConfig = TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                Map<String, Object> formatConfigI = importF7BdFormatConfig.get(fieldnumber);
                // With a config entry, issheet becomes editable, and sheetbdfieldnames is opened
                // only when issheet is "1".
                if (formatConfigI != null) {
                    fieldView.setEnable(Boolean.TRUE, row, new String[]{"issheet"});
                    if ("1".equals(isSheet)) {
                        fieldView.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
                    }
                    //默认导入属性才能编辑
                    if (formatConfigI.get("canEdit") == Boolean.TRUE) {
                        // canEdit must be the Boolean.TRUE object itself; any other value,
                        // including a missing one, disables imptattr.
                        fieldView.setEnable(Boolean.TRUE, row, new String[]{"imptattr"});
                    } else {
                        fieldView.setEnable(Boolean.FALSE, row, new String[]{"imptattr"});
                    }
                }
            } else {
                //基础资料类型字段在导出模板时，可选属性多于一个时导出属性才可编辑
                Map<String, Map<String, Object>> exportF7BdFormatConfig = TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldnumber, fieldView.getParentView());
                Map<String, Object> formatConfigI = exportF7BdFormatConfig.get(fieldnumber);
                // exptattr is editable only when the field has a configured default and more than
                // one reference property to choose from, e.g. two ComboItems enable it and one
                // disables it.
                if (formatConfigI!=null && !ObjectUtils.isEmpty(formatConfigI.get("val"))) {
                    if(!CollectionUtils.isEmpty(refProps) && refProps.size() > 1){
                        fieldView.setEnable(Boolean.TRUE, row, new String[]{"exptattr"});
                    }else{
                        fieldView.setEnable(Boolean.FALSE, row, new String[]{"exptattr"});
                    }
                }
            }
        }
    }

    /**
     * For an imported row, writes the import or export attribute defaults through the matching
     * helper. The column is imptattr for IMPT templates (case ignored) and exptattr otherwise.
     */
    private static void changeImportBtn(IFormView view, boolean val, int row, String tmpltype, String oldVal, String isSheet) {
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = view.getModel();
        // 仅处理已勾选导入的字段
        if (val) {
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                Map<String, Map<String, Object>> importF7BdFormatConfig = TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                updateImptExptAttr(view, type, typeTemp, row, importF7BdFormatConfig, fieldnumber, oldVal, isSheet);
            } else {
                Map<String, Map<String, Object>> exportF7BdFormatConfig = TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                updateExptExptAttr(view, entityNumber, type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
            }
        }
    }

    /**
     * Writes the import attribute into the row and mirrors it to the parent. The value kept is the
     * row's existing oldVal when not empty, else the configured "val"; for oldVal "" and config
     * "number" the cell becomes "number". A missing config entry skips the row.
     */
    private static void updateImptExptAttr(IFormView view, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber, String oldVal, String isSheet) {
        IDataModel model = view.getModel();
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null) {
            String oldValue = oldVal;
            String newVal = (String) formatConfigI.get("val");
            // issheet defaults to "0" when empty, and sheetbdfieldnames is unlocked only for "1".
            String val = StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;
            String newIsSheet = StringUtils.isNotEmpty(isSheet) ? isSheet : "0";
            model.setValue(type, val, row);
            model.setValue("issheet", newIsSheet, row);
            if("1".equals(newIsSheet)){
                view.setEnable(Boolean.TRUE, row, new String[]{"sheetbdfieldnames"});
            }
            view.updateView("treeentryentity", row);
            //默认导入属性才能编辑
            if (formatConfigI.get("canEdit") == Boolean.TRUE) {
                // Enabling is decided after the row is redrawn. The parent copy then receives the
                // same val, and issheet is unlocked last.
                view.setEnable(Boolean.TRUE, row, new String[]{type});
            } else {
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            // 同步到父表单
            TemplateFormCommonUtil.updateParentEntry(view, row, type, val);
            view.setEnable(Boolean.TRUE, row, new String[]{"issheet"});
        }
    }

    /**
     * Writes the export attribute of a row. The raw comma list of properties comes from the parent
     * row of the same entity and field when it has one, else from the config default. The cell
     * shows its display names, exptattrtemp keeps the raw list, and the parent receives the raw
     * list.
     */
    private static void updateExptExptAttr(IFormView view, String entityId, String type, String typeTemp, int row, Map<String, Map<String, Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        String exptAttr = "";
        // Stops at the first parent row matching both entity and field; with no match exptAttr
        // stays "" and the config default is used.
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String entityNumber = next.getString("childentity");
            String field = next.getString("fieldnumber");
            if (HRStringUtils.equals(entityNumber, entityId) && HRStringUtils.equals(field, fieldnumber)) {
                exptAttr = next.getString("exptattr");
                break;
            }
        }

        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
        Map<String, Object> formatConfigI = f7BdFormatConfig.get(fieldnumber);
        if (formatConfigI != null && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(formatConfigI.get("val"))) {
            String oldValue = exptAttr;
            String newVal = (String) formatConfigI.get("val");
            // For a stored "name,number" the list [name, number] is turned into display names
            // through TemplateExportAttrUtil.
            String val = kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldValue) ? oldValue : newVal;
            List<String> lists = Arrays.asList(kd.bos.dataentity.utils.StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);
            // The exptattr cell gets display text while exptattrtemp keeps the property keys, so
            // code reading exptattr in the child sees names, not keys.
            model.setValue(type, displayName, row);
            model.setValue("exptattrtemp", val, row);
            view.updateView("treeentryentity", row);
            // Same rule as in dealBDDisplay: more than one reference property enables the cell,
            // otherwise it is disabled.
            if(!CollectionUtils.isEmpty(refProps) && refProps.size() > 1){
                view.setEnable(Boolean.TRUE, row, new String[]{type});
            }else{
                view.setEnable(Boolean.FALSE, row, new String[]{type});
            }
            // 同步到父表单
            TemplateFormCommonUtil.updateParentEntry(view, row, type, val);
        }
    }

    /**
     * The row must be cached before it is deleted, because cacheDisableEntry reads it by
     * targetIndex. The cache key (fieldNumber here) is the tree node id passed by
     * updateEntryField.
     */
    private static void unchecked(Set<TreeNode> checkedNode, String nodeId, IFormView view, String fieldNumber, int targetIndex) {
        // 取消勾选字段时需要将当前行缓存到cache，并删除该行
        // 1、缓存当前字段到cache
        TemplateFormCommonUtil.cacheDisableEntry(view, fieldNumber, targetIndex);
        // 2、删除字段所在行
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);
        // Removes the node from the checked set by id, since the set holds other TreeNode
        // instances; null entries are skipped.
        checkedNode.removeIf(e -> e != null && e.getId().equals(nodeId));
    }

    /**
     * Restores a row from the disableEntry cache by key, typed with the current grid's row type.
     * Only the first element of the deserialized array is returned.
     */
    private static DynamicObject getEntryFromCache(IFormView view, String fieldNumber) {
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();

        // The stored text is a one-element array written by cacheDisableEntry, so the row comes
        // back at index 0.
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
        return (DynamicObject) cacheObject[0];
    }

    /**
     * 将主表单中取消勾选的字段缓存到cache，如果再次勾选时，将对应字段恢复到配置页面中
     *
     * @param view
     * @param fieldNumber 缓存键
     * @param targetIndex
     */
    public static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        // Serializes the grid row at targetIndex under the given key in the disableEntry JSON map,
        // replacing any row already stored under that key. The map is read and rewritten on every
        // call.
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = (DynamicObject) view.getModel().getEntryEntity("treeentryentity").get(targetIndex);

        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        // The row is serialized with its DynamicObjectType so that getEntryFromCache can rebuild
        // it with the same type.
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }


    /**
     * 根据实体标识和关联的字段，修改父表单树形列表指定字段的某个属性值
     *
     * @param view
     * @param entityNumber
     * @param fieldNumber
     * @param propertyName
     * @param newValue
     */
    public static void updateParentEntry(IFormView view, String entityNumber, String fieldNumber, String propertyName, Object newValue) {
        // Sets propertyName to newValue on the first parent tpltreeentryentity row whose
        // childentity and fieldnumber match, redraws that row and sends the parent's actions
        // through this view. Both keys are compared with equals on the given arguments, so they
        // must be non-null.
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            boolean isEntityId = entityNumber.equals(dynamicObject.getString("childentity"));
            // Rows of other entities are skipped before the field number is compared.
            if (isEntityId) {
                boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
                if (isFieldNumber) {
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                    parentView.updateView("tpltreeentryentity", rowNum);
                    view.sendFormAction(parentView);
                    break;
                }
            }
        }
    }

    /**
     * 字段配置列表页面修改部分字段显示样式
     */
    public static void refreshChildEntryFieldDisplay(IFormView fieldView, boolean isRowUpd) {
        // Re-applies per-row edit states and styles in the child field grid and, when isRowUpd is
        // set, writes mandatory flags inside init blocks. An empty grid returns at once. Custom
        // fields are colored green in the tplentityname column.
        IDataModel fieldModel = fieldView.getModel();
        DynamicObjectCollection dynColl = fieldModel.getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(dynColl)) {
            return;
        }
        String tmpltype = (String) fieldView.getParentView().getModel().getValue("tmpltype");
        boolean isImportTpl = "IMPT".equals(tmpltype);
        AbstractGrid entryGrid = (AbstractGrid) fieldView.getControl("treeentryentity");
        List<CellStyle> csList = new ArrayList<>(8);
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");
        for (int rowNum = 0; rowNum < dynColl.size(); rowNum++) {
            DynamicObject dy = dynColl.get(rowNum);

            String fieldname = dy.getString("fieldname");
            String imptAttr = dy.getString("imptattr");
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");

            // Every row first has its four attribute cells disabled, and changeImportBtn then
            // unlocks them where the config allows; reversing the order would lock everything
            // again.
            fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"imptattr", "exptattr", "issheet", "sheetbdfieldnames"});
            // 默认undo（只读）
            boolean isimport = dy.getBoolean("isimport");
            // Unlike the one-argument overload, this also rewrites attribute values from the
            // config, preferring the row's current imptattr.
            changeImportBtn(fieldView, isimport, rowNum, tmpltype, imptAttr, isSheet);
            // isfield判断是否为实体字段（非实体字段会创建导入属性所属实体等子表单行的属性，此处禁用），同时控制是否显示删除按钮
            if (!isfield && !isCusField) {
                // Rows that are neither entity fields nor custom fields lose their editable text
                // cells and the delete action; with isRowUpd they are also forced mandatory.
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"entitydescription",
                        "displayname", "fieldimportdesc", "imptattr", "exptattr"});
                // 不显示删除
                entryGrid.hideOperateItems("operationcolumnap", rowNum, Lists.newArrayList("delete"));
                if (isRowUpd) {
                    fieldModel.beginInit();
                    fieldModel.setValue("ismustinput", true, rowNum);
                    fieldModel.endInit();
                }
            }
            // 自定义字段除了字段编号和字段名称可编辑，其他字段都不可编辑
            if (isCusField) {
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"displayname", "issheet", "sheetbdfieldnames", "imptattr", "exptattr"});
                // Each custom row gets its own clone of the style with its row set. The growing
                // list is passed on every time, so earlier rows keep their color.
                CellStyle csClone = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(rowNum);
                csList.add(csClone);
                entryGrid.setCellStyle(csList);
            } else {
                // 主实体字段控制字段属性名显示，可编辑
                fieldView.setEnable(isfield, rowNum, new String[]{"displayname", "fieldimportdesc"});
            }
            // Field number and name are editable only on custom rows. setChildEntryRootInput then
            // clears the mandatory flag on the parent and root when this row is not mandatory.
            fieldView.setEnable(isCusField, rowNum, new String[]{"fieldnumber", "fieldname"});
            // 当前行非必填时，父节点和根节点也设为非必填
            setChildEntryRootInput(fieldView, dynColl, dy, isRowUpd);
        }
    }

    /**
     * Re-applies edit states and colors only, without changing values. Virtual fields are handled
     * in addition to entity and custom fields.
     */
    public static void refreshChildEntryFieldDisplay(IFormView fieldView) {
        IDataModel fieldModel = fieldView.getModel();
        DynamicObjectCollection dynColl = fieldModel.getEntryEntity("treeentryentity");
        if (CollectionUtils.isEmpty(dynColl)) {
            return;
        }
        String tmpltype = (String) fieldView.getParentView().getModel().getValue("tmpltype");
        boolean isImportTpl = "IMPT".equals(tmpltype);
        AbstractGrid entryGrid = (AbstractGrid) fieldView.getControl("treeentryentity");
        List<CellStyle> csList = new ArrayList<>(8);
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");
        for (int rowNum = 0; rowNum < dynColl.size(); rowNum++) {
            DynamicObject dy = dynColl.get(rowNum);
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");
            boolean isVirField = dy.getBoolean("isvirfield");
            // Attribute cells start disabled; dealBDDisplay unlocks them only for imported rows
            // whose base-data config allows it.
            fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"imptattr", "exptattr", "issheet", "sheetbdfieldnames"});
            // 默认undo（只读）
            boolean isimport = dy.getBoolean("isimport");
            TemplateFormCommonUtil.dealBDDisplay(fieldView, isimport, rowNum, isImportTpl, isSheet);
            // isfield判断是否为实体字段（非实体字段会创建导入属性所属实体等子表单行的属性，此处禁用），同时控制是否显示删除按钮
            if (!isfield && !isCusField) {
                // Non-entity, non-custom rows lose editable text cells and the delete action.
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"entitydescription",
                        "displayname", "fieldimportdesc", "imptattr", "exptattr"});
                // 不显示删除
                entryGrid.hideOperateItems("operationcolumnap", rowNum, Lists.newArrayList("delete"));
            }
            // 虚拟实体字段禁用实体描述、显示名称、导入导出属性等
            if (isVirField) {
                // For a virtual row this enable state is temporary: the later virtual-field block
                // disables ismustinput again, and it re-enables displayname and fieldimportdesc
                // after they are disabled here.
                fieldView.setEnable(isCusField, rowNum, new String[]{"ismustinput"});
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"entitydescription",

                        "displayname", "fieldimportdesc", "imptattr", "exptattr"});
            }

            // 自定义、虚拟字段禁用显示名称及导入导出相关属性，虚拟字段另开放显示名称和导入说明
            if (isCusField || isVirField) {
                // Net result for a virtual field: displayname and fieldimportdesc are editable,
                // while ismustinput, issheet, sheetbdfieldnames, imptattr and exptattr are not. A
                // custom, non-virtual field keeps all five columns of this line disabled.
                fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"displayname", "issheet", "sheetbdfieldnames", "imptattr", "exptattr"});
                if (isVirField) {
                    fieldView.setEnable(Boolean.FALSE, rowNum, new String[]{"ismustinput"});
                    fieldView.setEnable(Boolean.TRUE, rowNum, new String[]{"displayname", "fieldimportdesc"});
                }
                CellStyle csClone = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(rowNum);
                csList.add(csClone);
                entryGrid.setCellStyle(csList);
            } else {
                // 主实体字段控制字段属性名显示，可编辑
                fieldView.setEnable(isfield, rowNum, new String[]{"displayname", "fieldimportdesc"});
            }
            // Field number and name can be edited on custom rows only.
            fieldView.setEnable(isCusField, rowNum, new String[]{"fieldnumber", "fieldname"});
        }
    }

    /**
     * 当前行非必填时，将子表单父节点和根节点设为非必填
     *
     * @param fieldView
     * @param collection
     * @param dynamicObject
     */
    public static DynamicObject setChildEntryRootInput(IFormView fieldView, DynamicObjectCollection collection, DynamicObject dynamicObject, boolean isRowUpd) {
        // Finds the row whose id equals this row's pid. If this row is not mandatory, it clears
        // ismustinput on that parent row and on row 0, the root. The return value is null.
        DynamicObject targetObj = null;
        int targetIndex = 0;
        long pId = dynamicObject.getLong("pid");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dyn = collection.get(rowNum);
            long id = dyn.getLong("id");
            // Only the first row with that id counts; a row whose parent is not in the grid
            // changes nothing.
            if (pId == id) {
                targetObj = dyn;
                targetIndex = rowNum;
                break;
            }
        }
        boolean isMustInput = dynamicObject.getBoolean("ismustinput");
        // With isRowUpd the changes are wrapped in beginInit and endInit; otherwise they are plain
        // setValue calls.
        if (!isMustInput && targetObj != null) {
            IDataModel fieldModel = fieldView.getModel();
            if (isRowUpd) {
                fieldModel.beginInit();
                fieldModel.setValue("ismustinput", false, targetIndex);
                fieldModel.setValue("ismustinput", false, 0);
                fieldModel.endInit();
            } else {
                fieldModel.setValue("ismustinput", false, targetIndex);
                fieldModel.setValue("ismustinput", false, 0);
            }
        }
        return null;
    }


    /**
     * Returns the display name text of a field found among all fields of the entity, or "" when
     * the entity has no field of that key.
     */
    public static String getDisplayName(String entityNumber, String prop) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty dataEntityProperty = allFields.get(prop);
        if (Objects.nonNull(dataEntityProperty)) {
            return dataEntityProperty.getDisplayName().toString();
        }
        return "";
    }


    /**
     * @param rightProp
     * @Description 根据属性获取属性的显示名称
     */
    public static String getDisplayName(String rightProp) {
        // Turns a dotted property path into display text. Two parts give the field's name; three
        // give "Base.Field" for a base-data field or only the field name for an entry field; four
        // give "Base.Sub.Field". One part, or a last part of "billhead", returns "".
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        // Paths are split on literal dots: "hrpi_person.org.name" gives entity hrpi_person, base
        // field org and property name.
        String[] split = rightProp.split("\\.");
        if (split.length == 1) {
            mainEntityNumber = rightProp;
            return "";
        } else if (split.length == 2) {
            mainEntityNumber = split[0];
            propName = split[1];
        } else if (split.length == 3) {
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        } else if (split.length == 4) {
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        // A path ending in billhead refers to the bill head itself, not a field, so it has no
        // display name.
        if ("billhead".equals(propName)) {
            return "";
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
        String displayName = null;
        // 三级情况
        if (StringUtils.isNotBlank(subData)) {
            // baseData 是基础资料
            DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData)).getComplexType().getProperties();
            // In the four-part case both baseData and subData must be base-data properties,
            // because the casts assume it.
            BasedataProp subEntityProperty = (BasedataProp) baseProperties.get(subData);
            String baseEntityId = subEntityProperty.getBaseEntityId();
            DataEntityPropertyCollection properties = subEntityProperty
                    .getComplexType()
                    .getProperties();
            // Each name falls back to the property key when the property has no display name.
            propName = properties
                    .get(propName)
                    .getDisplayName() == null ? properties
                    .get(propName)
                    .getName() : properties.get(propName).getDisplayName().getLocaleValue();
            baseData = mainEntityProperties
                    .get(baseData)
                    .getDisplayName() == null ? mainEntityProperties
                    .get(baseData)
                    .getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
            subData = baseProperties
                    .get(subData)
                    .getDisplayName() == null ? baseProperties
                    .get(subData)
                    .getName() : baseProperties.get(subData).getDisplayName().getLocaleValue();
            // Three display names joined with dots, e.g. "Organization.Company.Name".
            displayName = baseData + "." + subData + "." + propName;
        } else if (StringUtils.isNotBlank(baseData)) {
            // baseData 为二级字段
            IDataEntityProperty dataEntityProperty = mainEntityProperties.get(baseData);
            // In the three-part case a base-data property prefixes its own display name, while an
            // entry property is looked up among all fields and shown alone. Other property kinds
            // leave displayName null.
            if (dataEntityProperty instanceof BasedataProp) {
                DataEntityPropertyCollection baseProperties = ((BasedataProp) mainEntityProperties.get(baseData)).getComplexType().getProperties();
                propName = baseProperties
                        .get(propName)
                        .getDisplayName() == null ? baseProperties
                        .get(propName)
                        .getName() : baseProperties.get(propName).getDisplayName().getLocaleValue();
                baseData = mainEntityProperties
                        .get(baseData)
                        .getDisplayName() == null ? mainEntityProperties
                        .get(baseData)
                        .getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
                displayName = baseData + "." + propName;
            } else if (dataEntityProperty instanceof EntryProp) {
                Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                propName = allFields.get(propName).getDisplayName() == null ? allFields
                        .get(propName)
                        .getName() : allFields.get(propName).getDisplayName().getLocaleValue();
                displayName = propName;
            }
        } else {
            // baseData为主表属性
            propName = mainEntityProperties
                    .get(propName)
                    .getDisplayName() == null ? mainEntityProperties
                    .get(propName)
                    .getName() : mainEntityProperties.get(propName).getDisplayName().getLocaleValue();
            // Two-part paths resolve the property directly on the main entity.
            displayName = propName;
        }
        return displayName;
    }

    /**
     * 根据属性路径获取字段标识
     *
     * @param prop
     */
    public static String getFieldNumber(String prop) {
        // Returns the last part of a dotted property path when it has two to four parts, e.g.
        // "ent.org.name" gives "name". One part, more than four parts, or a last part of
        // "billhead" give "".
        String mainEntityNumber = "";
        String propName = "";
        String baseData = "";
        String subData = "";
        String[] split = prop.split("\\.");
        if (split.length == 1) {
            mainEntityNumber = prop;
            return "";
        } else if (split.length == 2) {
            mainEntityNumber = split[0];
            propName = split[1];
        } else if (split.length == 3) {
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        } else if (split.length == 4) {
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }
        if ("billhead".equals(propName)) {
            return "";
        }
        return propName;
    }

    /**
     * 刷新树，并将可唯一性校验和关联校验的字段选中
     *
     * @param parentView
     * @param mainEntityNumber
     * @param mustInputField
     */
    public static void refreshTree(IFormView parentView, String mainEntityNumber, String mustInputField, String cancelUniqueVal) {
        // Checks and disables the tree nodes whose fields are in mustInputField, and unchecks and
        // re-enables those in cancelUniqueVal. It works on the child form of the given entity's
        // tab and uses the tree stored under rootNode in the child's page cache. With no cached
        // child or no stored tree it does nothing.
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, mainEntityNumber);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            // Both lists must be non-null; an empty string gives one empty entry, which is then
            // passed to checkNodes.
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            TreeView treeView = (TreeView) view.getControl("treeviewap");
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            // checkNodes collects the matching nodes under the root's children into each set; a
            // root without children leaves both sets empty.
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
            }
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
            }
            // A checked unique field is also reported as checked through treeNodeCheck and then
            // disabled, so it cannot be unchecked from the tree.
            for (TreeNode treeNode : checkedTreeNode) {
                treeView.checkNode(treeNode);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
                treeNode.setDisabled(true);
                treeView.updateNode(treeNode);
            }
            // Cancelled fields are unchecked and enabled again; a field named in both lists is
            // first checked and then unchecked, ending unchecked and enabled.
            for (TreeNode treeNode : unCheckedTreeNode) {
                treeView.uncheckNode(treeNode.getId());
                treeNode.setDisabled(false);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), false);
                treeView.updateNode(treeNode);
            }
            view.updateView("treeviewap");
            parentView.sendFormAction(view);
        }
    }

    /**
     * Variant of refreshTree that checks and disables the unique-field nodes and only re-enables
     * the cancelled nodes without unchecking them. All changed nodes are sent in one updateNodes
     * call.
     */
    public static void refreshTree4UniqueVal(IFormView parentView, String mainEntityNumber, String mustInputField, String cancelUniqueVal) {
        CustomTabPageId customTabPageId = TemplateFormCommonUtil.getTabPageIdCache(parentView, mainEntityNumber);
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            TreeView treeView = (TreeView) view.getControl("treeviewap");
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, checkFields, checkedTreeNode);
            }
            if (!CollectionUtils.isEmpty(children)) {
                EntityTreeServiceHelper.checkNodes(children, uncheckFields, unCheckedTreeNode);
            }

            // Nodes are changed in memory here; they reach the client only through the updateNodes
            // call below.
            for (TreeNode treeNode : checkedTreeNode) {
                treeView.checkNode(treeNode);
                treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
                treeNode.setDisabled(true);
            }
            // Cancelled nodes keep their current check state; only the disabled flag is cleared.
            for (TreeNode treeNode : unCheckedTreeNode) {
                treeNode.setDisabled(false);
            }
            // Checked nodes come first, so a node in both sets appears twice, and its single
            // object ends with disabled false.
            List<TreeNode> updateNodes = new ArrayList<>(checkedTreeNode.size() + unCheckedTreeNode.size());
            updateNodes.addAll(checkedTreeNode);
            updateNodes.addAll(unCheckedTreeNode);
            treeView.updateNodes(updateNodes);
            parentView.sendFormAction(view);
        }
    }

    /**
     * Removes grouping rows that no longer have children. The root is the first row with pid 0;
     * its direct children with no rows under them are cached and deleted. If only one row is left
     * afterwards, it is cached under its id and under "0" and then deleted.
     */
    public static void deleteParentNode(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // 获取根节点
        Long rootId = null;
        // When no row has pid 0, rootId stays null and no row counts as a direct child of the
        // root.
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if (ObjectUtils.isEmpty(pid) || pid == 0L) {
                rootId = dynamicObject.getLong("id");
                break;
            }
        }
        List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
        // Only direct children of the root are examined; deeper grouping rows are not checked.
        for (DynamicObject dynamicObject : entryEntity) {
            Long pid = dynamicObject.getLong("pid");
            if (pid.equals(rootId)) {
                entryNodeList.add(dynamicObject);
            }
        }
        // 判断子节点数量是否为0，如果是，则删除父节点
        for (DynamicObject dynamicObject : entryNodeList) {
            // The children list is used only to test whether any row has this node as parent, so
            // what it holds does not matter.
            Long id = dynamicObject.getLong("id");
            List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject dy : entryEntity) {
                Long pid = dy.getLong("pid");
                if (pid.equals(id)) {
                    children.add(dynamicObject);
                }
            }
            // The row index is searched again in the current collection because earlier deletions
            // in this loop shift row positions.
            if (CollectionUtils.isEmpty(children)) {
                // 如果下面没有子节点了，就删除当前节点
                int targetIndex = 0;
                int i = 0;
                DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
                for (DynamicObject object : collection) {
                    boolean isId = id.equals(object.getLong("id"));
                    if (isId) {
                        targetIndex = i;
                        break;
                    }
                    i++;
                }
                // The row is cached under its id before deletion, so createParentNode can restore
                // it later from the cache by pid.
                TemplateFormCommonUtil.cacheDisableEntry(view, String.valueOf(id), targetIndex);
                view.getModel().deleteEntryRow("treeentryentity", targetIndex);
            }
        }
        // 判断根节点下面是不是已经没有子节点了，如果已经没有子节点，直接将根节点也删掉
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // A single row left must be the root, since all child-less parents were removed above.
        if (collection.size() == 1) {
            DynamicObject dynamicObject = collection.get(0);
            TemplateFormCommonUtil.cacheDisableEntry(view, String.valueOf(dynamicObject.getLong("id")), 0);
            // The root is also stored under "0" because createParentNode reads the root from the
            // cache under that key when the grid is empty.
            TemplateFormCommonUtil.cacheDisableEntry(view, String.valueOf(0), 0);
            view.getModel().deleteEntryRow("treeentryentity", 0);
        }
    }

    /**
     * 获取查询实体的组装数据
     */
    public static Map<String, List<String>> getQueryEntityTypeFieldMap(String queryEntityNumber) {
        // For a query entity, maps each joined entity and the main entity to the property keys
        // that appear in the query's select list. Anything that is not a query entity gives an
        // empty map.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(queryEntityNumber);
        Map<String, List<String>> queryFieldMap = Maps.newHashMapWithExpectedSize(16);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            String mainEntityNumber = queryType.getMainEntityType().getName();
            List<QuerySelectField> selectFields = queryType.getSelectFields();
            // 子实体+业务实体
            List<MainEntityType> allJoinEntityType = queryType.getAllJoinEntityType();
            // The main entity is added to the join list so that main-entity fields are matched in
            // the same loops.
            allJoinEntityType.add(queryType.getMainEntityType());
            List<String> joinEntityList = TemplateFormCommonUtil.getJoinEntityList(queryType);
            for (MainEntityType mainEntityType : allJoinEntityType) {
                String entityNumber = mainEntityType.getName();
                MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> allFields = joinEntityType.getAllFields();
                // Every field of every entity is compared with every select alias, so the work
                // grows with fields times aliases.
                for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                    String fieldNumber = entry.getKey();
                    String newFieldNumber = fieldNumber;
                    IDataEntityProperty prop = entry.getValue();
                    // For each alias the owning entity is found first; the field is considered
                    // only when that owner is the entity being scanned.
                    for (QuerySelectField selectField : selectFields) {
                        String alias = selectField.getAlias();
                        // An alias belongs to the first joined entity whose name plus a dot it
                        // starts with, otherwise to the main entity.
                        String queryFieldEntity = TemplateFormCommonUtil.getFieldEntity(alias, joinEntityList);
                        if (HRStringUtils.isEmpty(queryFieldEntity)) {
                            queryFieldEntity = mainEntityNumber;
                        }
                        if (entityNumber.equals(queryFieldEntity)) {
                            // A field inside an entry or tree entry is matched as "entry.field",
                            // since that is how the alias names it, e.g. "workentry.startdate".
                            if (prop.getParent() instanceof EntryType || prop.getParent() instanceof TreeEntryType) {
                                newFieldNumber = prop.getParent().getName() + "." + prop.getName();
                            }
                            // Main-entity aliases have no entity prefix and are compared whole.
                            // The key is put back even without a match, so every entity owning an
                            // alias gets at least an empty list.
                            if (StringUtils.equalsIgnoreCase(mainEntityNumber, queryFieldEntity)) {
                                List<String> queryFields = queryFieldMap.getOrDefault(queryFieldEntity, new ArrayList<>(16));
                                if (newFieldNumber.equals(alias)) {
                                    queryFields.add(prop.getName());
                                }
                                queryFieldMap.put(queryFieldEntity, queryFields);
                            } else {
                                List<String> queryFields = queryFieldMap.getOrDefault(queryFieldEntity, new ArrayList<>(16));
                                // For joined entities the "entity." prefix is stripped before
                                // comparing: alias "hrpi_org.name" on entity hrpi_org compares
                                // "name".
                                String replace = alias.replace(queryFieldEntity + ".", "");
                                if (newFieldNumber.equals(replace)) {
                                    queryFields.add(prop.getName());
                                }
                                queryFieldMap.put(queryFieldEntity, queryFields);
                            }
                        }
                    }
                }
            }

        }
        return queryFieldMap;
    }

    /**
     * The prefix test includes the dot separator, so an entity name that is a prefix of another
     * does not claim its aliases. Returns "" when none matches.
     */
    private static String getFieldEntity(String queryField, List<String> joinEntityList) {
        // Joined entities are tested in join order, and the first whose name plus a dot starts the
        // alias wins.
        String entity = "";
        for (String joinEntity : joinEntityList) {
            if (queryField.startsWith(joinEntity + ".")) {
                entity = joinEntity;
                break;
            }
        }
        return entity;
    }

    /**
     * Lists the entity names of the query's joins in declaration order, the order in which
     * getFieldEntity tests them.
     */
    private static List<String> getJoinEntityList(QueryEntityType queryEntityTpe) {
        List<JoinEntity> joinEntityList = queryEntityTpe.getJoinEntitys();
        List<String> entityList = new ArrayList<>(joinEntityList.size());
        for (JoinEntity joinEntity : joinEntityList) {
            entityList.add(joinEntity.getEntityName());
        }
        return entityList;
    }

}
