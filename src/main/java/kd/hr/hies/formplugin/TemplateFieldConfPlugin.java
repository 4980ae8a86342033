/*
 * Configures the fields of an import or export template in a child form whose tree grid
 * "treeentryentity" lists entities and their fields. beforeBindData builds the tree from the
 * opener's custom parameters. Clicks on text cells open modal forms whose callback ids carry the
 * row, and closedCallBack writes the returned values back into that grid and into the parent
 * page's entry through TemplateFormCommonUtil.updateParentEntry. Checkbox changes spread down to
 * child rows and up to parent rows, which are matched by id and pid in row order. The parent
 * view's model supplies the template type, the main entity and the entity relations.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.constant.TemplateConfConst;
import kd.hr.hies.common.dto.DisplayField;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Describe 导入导出模板字段配置插件
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateFieldConfPlugin extends HRDynamicFormBasePlugin implements TemplateConfConst {
    /**
     * Logs entity-description JSON that fails to parse; the caller then goes on as if there were
     * no description.
     */
    private static final Log LOGGER = LogFactory.getLog(TemplateFieldConfPlugin.class);

    /**
     * Compared case-insensitively with the name of the form show parameter's status; in that
     * status both click handlers return at once.
     */
    private static final String STATUS_VIEW = "VIEW";

    /**
     * closedCallBack matches this action id exactly and reads the return data as the list of
     * chosen export property keys.
     */
    private static final String CALLBACK_SELECTREFPROPS = "selectrefprops";

    /**
     * Every setting comes from the opener's custom parameters. isClear, isImport and
     * isDownloadCond are unboxed below, and operationStatus goes to OperationStatus.valueOf. So
     * these must be present, and operationStatus must name an enum constant, or binding throws.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam("entityId");
        String queryEntityNumber = (String) formShowParameter.getCustomParam("queryentityId");
        Boolean isImport = (Boolean) formShowParameter.getCustomParam("isImport");
        Boolean isOpen = (Boolean) formShowParameter.getCustomParam("isOpen");
        Boolean isClear = (Boolean) formShowParameter.getCustomParam("isClear");
        Boolean canEdit = (Boolean) formShowParameter.getCustomParam("canEdit");
        Boolean baseCanEdit = (Boolean) formShowParameter.getCustomParam("baseCanEdit");
        Boolean isDownloadCond = (Boolean) formShowParameter.getCustomParam("isDownloadCond");
        String uniqueval = (String) formShowParameter.getCustomParam("mainentityuniqueval");
        String operationStatus = (String) formShowParameter.getCustomParam("operationStatus");
        String dataMapString = (String) formShowParameter.getCustomParam("datamap");

        // The TypeReference keeps both map levels as LinkedHashMap, so key order from the JSON
        // survives into the tree build and the style reset.
        LinkedHashMap<String, LinkedHashMap<String, Object>> dataMap = JSON.parseObject(dataMapString,
                new TypeReference<LinkedHashMap<String, LinkedHashMap<String, Object>>>() {
                });
        IDataModel model = this.getModel();
        IFormView view = getView();
        // 导入模板显示配置项
        getView().setVisible(isImport, "ismustinput", "iscondgetdata", "fieldimportdesc", "imptattr", "flexpanelap5");
        // 导入模板显示是否启用获取表格sheet值
        getView().setVisible(isImport, "issheet", "sheetbdfieldnames");
        // 导出模板显示导出属性列
        getView().setVisible(!isImport, "exptattr");
        //按条件下载默认值
        getView().setVisible(isDownloadCond & isImport, "isdownloadcond");
        // 页面导航模板字段配置列表数据显示
        TemplateEntityFieldUtil templateFieldUtil = TemplateEntityFieldUtil.newInstance();
        // Bundles the view, the root entity, the grid key, the edit flags and the parsed data map,
        // so buildBillTreeFieldsExt can fill the tree grid rows in one call.
        EntityFieldContext entityFieldContext = new EntityFieldContext(
                view,
                entityNumber,
                "treeentryentity",
                isImport,
                isOpen,
                canEdit,
                baseCanEdit,
                uniqueval,
                dataMap);
        // Must run before the style reset and the status change below, because both of those work
        // on the rows this call creates.
        templateFieldUtil.buildBillTreeFieldsExt(entityFieldContext);
        // Custom row styles are re-applied only when the opener did not ask to clear the
        // configuration.
        if (!isClear) {
            templateFieldUtil.resetCustomStyles(view, model, "treeentryentity", entityNumber, dataMap, isImport);
        }

        // 设置页面状态
        view.setStatus(OperationStatus.valueOf(operationStatus));

        // The operation column stays visible in every status except VIEW. The comparison uses the
        // enum's toString against the raw parameter string.
        view.setVisible(!OperationStatus.VIEW.toString().equals(operationStatus), "operationcolumnap");

    }

    /**
     * 界面事件注册
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TextEdit entityUniqueNameText = getView().getControl("displayname");
        TextEdit defvalNameText = getView().getControl("defvalname");
        TextEdit exptattrText = getView().getControl("exptattr");
        Label lblconfigdefaut = (Label) this.getView().getControl("lblconfigdefaut");
        entityUniqueNameText.addClickListener(this);
        exptattrText.addClickListener(this);
        defvalNameText.addClickListener(this);
        // The label may not exist on every layout of this form, so it is checked for null. The
        // three text edits are used without a check and must be present.
        if (Objects.nonNull(lblconfigdefaut))
            lblconfigdefaut.addClickListener(this);
    }


    /**
     * Cancels a click on the isimport or ismustinput cell of the tree grid. It does nothing in
     * VIEW status, or when no row is selected. Other keys and other grids pass through untouched.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            if (source.getView().getFormShowParameter().getStatus().name()
                    .equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            if ("treeentryentity".equals(entryKey)) {
                EntryGrid entryGrid = getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }

                String fieldKey = source.getKey();
                // HRStringUtils.equals compares case-sensitively with the exact field keys.
                if (HRStringUtils.equals("isimport", fieldKey) || HRStringUtils.equals("ismustinput", fieldKey)) {
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Dispatches a click on a tree-grid text cell by its field key. Only the first selected row is
     * used. That row number is passed on to the opened form and is built into the callback action
     * id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            if (source.getView().getFormShowParameter().getStatus().name()
                    .equalsIgnoreCase(STATUS_VIEW)) {
                return;
            }
            if ("treeentryentity".equals(entryKey)) {
                // 获取单据体当前点击行
                EntryGrid entryGrid = getView().getControl("treeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    return;
                }
                // With several rows selected, only the first index in the selection array is used.
                int rowNum = selectRows[0];
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("displayname", fieldKey)) {
                    this.openDisplayField(rowNum, source);
                } else if (HRStringUtils.equals("exptattr", fieldKey)) {
                    // 弹出导出属性名，供用户勾选
                    TemplateExportAttrUtil.showSelectExportPropForm(getView(), this);
                } else if (HRStringUtils.equals("defvalname", fieldKey)) {
                    // 弹出默认值选择界面
                    this.showDefValForm(rowNum, source);
                }
            }
        }
    }

    /**
     * Opens the default-value form for one field row. The child entity, the field number and the
     * current defvalprop go in as custom parameters, so that form can show the right editor and
     * its current value.
     */
    private void showDefValForm(int rowNum, TextEdit source) {
        DynamicObject entity = getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        String fieldNumber = entity.getString("fieldnumber");
        String fieldName = entity.getString("fieldname");
        Boolean isField = entity.getBoolean("isfield");
        // Entity (non-leaf) rows have no default value, so nothing opens for them.
        if (!isField) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(
                ResManager.loadKDString("%s字段默认值配置", HiesCommonRes.TemplateFieldConfPlugin_1.resId(), "hrmp-hies-common", new Object[]{fieldName}));
        showParameter.setFormId("hies_fielddefaultval");
        showParameter.getCustomParams().put("childentity", entityNumber);
        showParameter.getCustomParams().put("fieldnumber", fieldNumber);
        showParameter.getCustomParams().put("defvalprop", entity.getString("defvalprop"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("600");
        styleCss.setHeight("300");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The action id is "defvalname_" plus the row. closedCallBack only checks that the id
        // contains "defvalname", and it writes to the grid's current row rather than to the row in
        // the id.
        showParameter.setCloseCallBack(new CloseCallBack(this, "defvalname_" + rowNum));
        getView().showForm(showParameter);
    }

    /**
     * 打开实体描述字段对应的页面(不是重写)
     */
    private void openDisplayField(int rowNum, TextEdit source) {
        // The template type is read from the parent page, not from this form's parameters. It
        // decides whether the import or the export display list is built.
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObject entity = getModel().getEntryRowEntity("treeentryentity", rowNum);
        String entityNumber = entity.getString("childentity");
        String fieldNumber = entity.getString("fieldnumber");
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isField = entity.getBoolean("isfield");
        boolean isCusField = entity.getBoolean("iscusfield");
        // Entity rows and custom fields have no metadata property to describe, so they are
        // skipped.
        if (!isField || isCusField) {
            return;
        }
        // The property is looked up by field number among all fields of the row's own child
        // entity, not of the root entity.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
        List<DisplayField> displayFieldList = new LinkedList<>();
        // 根据模板类型获取显示字段
        if ("IMPT".equalsIgnoreCase(tmpltype)) {
            // 导入模板的显示字段
            displayFieldList = this.getImptDisplayField(property, entity);
        }
        if ("EXPT".equalsIgnoreCase(tmpltype)) {
            // 导出模板的显示字段
            displayFieldList = this.getExptDisplayField(property, entity);
        }
        // An empty list opens nothing. This happens when the template type is neither IMPT nor
        // EXPT, when a base-data import field has no import attribute (a tip is shown), or when no
        // export attribute matches.
        if (CollectionUtils.isEmpty(displayFieldList)) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hies_displayfield");
        String displayFieldJson = SerializationUtils.toJsonString(displayFieldList);
        showParameter.getCustomParams().put("fieldJson", displayFieldJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The row in "entitydescription_<row>" is parsed back out in closedCallBack, but the
        // values are written to the grid's current row.
        showParameter.setCloseCallBack(new CloseCallBack(this, "entitydescription_" + rowNum));
        getView().showForm(showParameter);
    }

    /**
     * 属性值改变
     *
     * @param args
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Handles checkbox cascades, rebuilds the display name, and mirrors tree-grid edits to the
        // parent page, in that order. Only the first entry of the change set is used, so a change
        // touching several rows is treated as a change to the first one.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        String propertyName = args.getProperty().getName();
        if ("imptattrtemp".equalsIgnoreCase(propertyName) || "exptattrtemp".equalsIgnoreCase(propertyName)) { // 隐藏字段不触发更新属性
            return;
        }
        String entryEntity = args.getProperty().getParent().getName();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        // This row index is used by every step below, including the cascades and the parent-page
        // update.
        int row = args.getChangeSet()[0].getRowIndex();
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
        // isImport is true only when the changed property is "isimport". It says nothing about the
        // template type, which is held in isImportTpl.
        boolean isImport = "isimport".equalsIgnoreCase(propertyName);
        boolean isMustInput = "ismustinput".equalsIgnoreCase(propertyName);
        boolean isDownloadCond = "isdownloadcond".equals(propertyName);
        boolean isCondGetData = "iscondgetdata".equals(propertyName);

        if (isMustInput) {
            // Cast to a primitive boolean, so the cell must hold a non-null value.
            boolean isMustInputVal = (boolean) model.getValue("ismustinput", row);
            // 叶子节点可编辑，当编辑非叶子节点时选中子节点
            boolean isField = Boolean.TRUE.equals(model.getValue("isfield", row));
            if (!isField) {
                // 非叶子节点处理子节点
                checkChildren(isImportTpl, model, proxy, "ismustinput", isMustInputVal, row);
            }
            // 处理父节点
            checkParent(model, proxy, "ismustinput", isMustInputVal, row);
            DynamicObjectCollection entryEntityDyn = model.getEntryEntity("treeentryentity");
            // Inside this branch the changed property is ismustinput, so isImport is always false
            // here. The sync therefore runs exactly when must-input was turned on: a must-input
            // field is then also marked for import, down the subtree and up the parents.
            boolean isCheckMustInput = !isImport && isMustInputVal;
            if (isCheckMustInput) {
                String syncPropertyName = "isimport";
                // Unlike the cascades, this setValue is not in init mode. The isimport change can
                // come back through propertyChanged and be forwarded to the parent page by the
                // last step.
                model.setValue(syncPropertyName, isMustInputVal, row);
                if (!isField) {
                    checkChildren(isImport, model, proxy, syncPropertyName, isMustInputVal, row);
                }
                // 处理父节点
                checkParent(model, proxy, syncPropertyName, isMustInputVal, row);
                getView().updateView("ismustinput", row);
            }
            // Runs for both checking and unchecking, after the whole must-input cascade is done.
            TemplateFormCommonUtil.setChildEntryRootInput(this.getView(), entryEntityDyn, entryEntityDyn.get(row), true);
        }

        if (isDownloadCond || isCondGetData) {
            // Download-condition and conditional-fetch flags use the same rules as must-input, but
            // without the isimport sync. Because isImport is false here, unique fields are not
            // exempt when child rows are changed.
            boolean val = (boolean) model.getValue(propertyName, row);
            // 叶子节点可编辑，当编辑非叶子节点时选中子节点
            boolean isField = Boolean.TRUE.equals(model.getValue("isfield", row));
            if (!isField) {
                // 非叶子节点处理子节点
                checkChildren(isImport, model, proxy, propertyName, val, row);
            }

            // 处理父节点
            checkParent(model, proxy, propertyName, val, row);
        }

        IFormView view = getView();
        // 导入导出属性隐藏字段赋值
        if ("imptattr".equalsIgnoreCase(propertyName) ||
                "exptattr".equalsIgnoreCase(propertyName) ||
                "displayname".equalsIgnoreCase(propertyName)) {
            // A change to the import attribute, the export attribute or the display name rebuilds
            // the display name from the description and exptattrtemp. An import attribute change
            // also uses the export list.
            this.imptExptAttrPropertyChange(args);
        }

        // 如果是单据体字段，向父页面更新
        if ("treeentryentity".equals(entryEntity)) {
            // 树单据体特殊处理
            if ("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) {
                return;
            }
            // Mirrors every other tree-grid change to the same row of the parent page's entry. The
            // field number and name are left out.
            TemplateFormCommonUtil.updateParentEntry(view, row, propertyName, newValue);
        }
    }

    /**
     * 处理勾选父节点
     *
     * @param model
     * @param proxy
     * @param propertyName
     * @param val
     * @param row
     */
    private void checkParent(IDataModel model, IClientViewProxy proxy, String propertyName, boolean val, int row) {
        // Finds the parent row by scanning upward for the row whose id equals this row's pid. This
        // relies on every parent row coming before its children. A parent that already holds val
        // is skipped, and since ids are unique the loop then ends without changing anything.
        long parentEntryId = (long) model.getEntryRowEntity("treeentryentity", row).get("pid");
        // 从row-1倒序找到entryId=parentEntryId，表明找到父节点的位置
        for (int i = row - 1; i >= 0; i--) {
            long entryId = (long) model.getEntryRowEntity("treeentryentity", i).get("id");
            // Rows with another id are passed over, and so is a parent whose value already
            // matches.
            if (parentEntryId != entryId || val == (boolean) model.getValue(propertyName, i)) {
                continue;
            }
            // Children are counted among the rows after the parent whose pid is the parent's id.
            // Example: a parent with 3 children of which 2 are checked, and the third is now
            // checked, gives checkCount 3 of 3, so the parent becomes checked.
            int totalCount = 0;
            int checkCount = 0;
            // 统计总行数和勾选行数
            int count = model.getEntryRowCount("treeentryentity");
            // 统计同父节点的被选中的子节点数
            for (int j = i + 1; j < count; j++) {
                if (entryId == (long) model.getEntryRowEntity("treeentryentity", j).get("pid")) {
                    totalCount++;
                    if (Boolean.TRUE.equals(model.getValue(propertyName, j))) {
                        checkCount++;
                    }
                }
            }

            // 全部时才选中父节点
            if (totalCount > 0 && ((val && checkCount == totalCount) || (!val && checkCount < totalCount))) {
                // The parent is set in init mode, so its change does not come back through
                // propertyChanged and cascade down to its children again. For this reason the
                // client cell and the parent page are updated by hand in the next steps.
                model.beginInit();
                model.setValue(propertyName, val, i);
                model.endInit();
                // Recursion moves one level up each time, and stops at the first parent that does
                // not meet the rule or already matches.
                update(proxy, propertyName, val, i);

                // 同步到父页面单据体
                TemplateFormCommonUtil.updateParentEntry(this.getView(), i, propertyName, val);
                // 继续向上处理父节点
                checkParent(model, proxy, propertyName, val, i);
            } else {
                // Unchecking always has one unchecked child, the changed row. Checking stops here
                // while any sibling is still unchecked, and then the parent stays as it was.
                return;
            }
        }
    }

    /**
     * 递归找到所有子节点，且按传入的状态更改属性
     *
     * @param model
     * @param proxy
     * @param propertyName
     * @param val
     * @param row
     */
    private void checkChildren(boolean isImport, IDataModel model, IClientViewProxy proxy, String propertyName,
                               boolean val, int row) {
        // Changes every direct child row that holds a different value, and recurses into child
        // rows that are entities. Children are looked for only after this row, so they must come
        // after their parent. In an import context, fields that getMustInputField names for this
        // row's entity keep their current value.
        long entryId = (long) model.getEntryRowEntity("treeentryentity", row).get("id");
        String entityNumber = (String) model.getEntryRowEntity("treeentryentity", row).get("childentity");
        IDataModel parentModel = getView().getParentView().getModel();
        // 获取唯一值字段
        String uniqueval = getMustInputField(entityNumber);
        // 从row+1开始找到当前节点的子节点
        int count = model.getEntryRowCount("treeentryentity");
        // The row count is read once. The rows only change value here, and none are added or
        // removed.
        for (int i = row + 1; i < count; i++) {
            if (entryId == (long) model.getEntryRowEntity("treeentryentity", i).get("pid")) {
                // Children that already hold val are skipped, and their own subtrees are not
                // visited.
                if (val == (boolean) model.getValue(propertyName, i)) {
                    continue;
                }
                String fieldNumber = (String) model.getValue("fieldnumber", i);
                boolean iscusfield = (Boolean) model.getValue("iscusfield", i);

                Boolean isSpinUI = ("isimport".equals(propertyName) || "ismustinput".equals(propertyName)) ? true : false;

                // With isImport false every child is changed. Otherwise isMustInput protects the
                // unique and relation fields, so they are left as they are when the parent is
                // toggled.
                if (!isImport || !isMustInput(model, propertyName, uniqueval, entityNumber, i, fieldNumber)) {
                    model.setValue(propertyName, val, i);
                    update(proxy, propertyName, val, i);
                    if (!Boolean.TRUE.equals(model.getValue("isfield", i))) {
                        // Each recursive call works out the unique fields again, for the child
                        // row's own entity.
                        checkChildren(isImport, model, proxy, propertyName, val, i);
                    }
                }
            }
        }
    }

    /**
     * Returns the unique-value string configured for the entity, with that entity's relation-field
     * string appended. It returns "" when the entity has no unique entry. Both maps are rebuilt
     * from the parent page on every call.
     */
    private String getMustInputField(String entityNumber) {
        String uniqueVal = "";
        Map<String, Map<String, Object>> importTypeUniqueMap = getAllEntityUnique();     // 获取所有实体的唯一字段
        Map<String, Map<String, Object>> importTypeRelationFieldMap = getAllEntityRelationField(); // 获取所有实体的关联字段

        for (Map.Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
            if (entityEntry.getKey().equals(entityNumber)) {
                Map<String, Object> uniqueDataMap = entityEntry.getValue();
                Map<String, Object> relationFieldDataMap = importTypeRelationFieldMap.get(entityNumber);

                // The relation string is added to the end with no separator in between.
                uniqueVal = (String) uniqueDataMap.get("uniqueVal");
                if (!ObjectUtils.isEmpty(relationFieldDataMap)) {
                    uniqueVal += relationFieldDataMap.get("uniqueVal");
                }
            }

        }
        return uniqueVal;
    }

    /**
     * 获取所有实体及唯一标识信息，结构为：
     * {实体编码: {"uniqueVal": "", "cancelUnique": []}}
     *
     * @return
     */
    private Map<String, Map<String, Object>> getAllEntityUnique() {
        // The main entity's unique value comes from mainentityuniqueval. Each relation row that
        // has an entity adds an entry from its entityuniqueval. If a later row has the same entity
        // number, it replaces the earlier entry, including the main entity's. cancelUnique is
        // always an empty list.
        IDataModel model = this.getView().getParentView().getModel();
        Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
        // 主实体
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String entityNumber = (mainDyObj).getString("number");
            Map<String, Object> data = new HashMap<>(2);
            String value = (String) model.getValue("mainentityuniqueval");
            data.put("uniqueVal", value);
            data.put("cancelUnique", new ArrayList<String>());
            uniqueMap.put(entityNumber, data);
        }
        // 从实体
        DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");
        if (subEntityCollection.size() > 0) {
            // Relation rows without an entity are skipped.
            subEntityCollection.stream().filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
                        String value = entityDynamicObject.getString("entityuniqueval");
                        Map<String, Object> data = new HashMap<>(2);
                        data.put("uniqueVal", value);
                        data.put("cancelUnique", new ArrayList<String>());
                        uniqueMap.put(entityNumber, data);
                    });
        }
        return uniqueMap;
    }

    /**
     * 获取各实体的关联字段，主实体取关联右侧属性，从实体取关联左侧属性，结构为：
     * {实体编码: {"uniqueVal": "字段1,字段2,", "cancelUnique": []}}
     *
     * @return
     */
    private Map<String, Map<String, Object>> getAllEntityRelationField() {
        // Builds each entity's relation fields as the last dotted segment of the relation
        // properties. The main entity gets the right-side segments, each followed by a comma. Each
        // related entity gets its left-side segment with no comma. The main entity is added only
        // when there is at least one relation row.
        IDataModel model = this.getView().getParentView().getModel();
        Map<String, Map<String, Object>> relationFieldMap = new LinkedHashMap<>(16);
        // 从实体
        DynamicObjectCollection subEntityCollection = model.getEntryEntity("entityrelation");

        // 主实体
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String mainEntityNumber = ((DynamicObject) mainDyObj).getString("number");
            // Example: right properties "a.empid" and "orgid" give "empid,orgid,". Blank right
            // properties add nothing. If all are blank, the main entity still gets an empty
            // string.
            if (subEntityCollection.size() > 0) {
                StringBuilder sb = new StringBuilder();
                subEntityCollection.stream().filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                        .forEach(entityDynamicObject -> {
                            String rightPropVal = entityDynamicObject.getString("relationrightprop");
                            if (StringUtils.isNotBlank(rightPropVal)) {
                                // split takes a regular expression, so the dot is escaped. A value
                                // with no dot is kept whole as its own last segment.
                                String[] split = rightPropVal.split("\\.");
                                String propVal = split[split.length - 1];
                                sb.append(propVal).append(",");
                            }
                        });
                Map<String, Object> data = new HashMap<>(2);
                data.put("uniqueVal", sb.toString());
                data.put("cancelUnique", new ArrayList<String>());
                relationFieldMap.put(mainEntityNumber, data);
            }
        }

        // Related entities are added after the main entity. A related entity with the same number
        // as the main one replaces its entry.
        if (subEntityCollection.size() > 0) {
            subEntityCollection.stream().filter(entityDynamicObject -> Objects.nonNull(entityDynamicObject.get("rentity")))
                    .forEach(entityDynamicObject -> {
                        String entityNumber = ((DynamicObject) entityDynamicObject.get("rentity")).getString("number");
                        String leftPropVal = entityDynamicObject.getString("relationleftprop");
                        Map<String, Object> data = new HashMap<>(2);
                        String propVal = "";
                        if (StringUtils.isNotBlank(leftPropVal)) {
                            String[] split = leftPropVal.split("\\.");
                            propVal = split[split.length - 1];
                        }
                        data.put("uniqueVal", propVal);
                        data.put("cancelUnique", new ArrayList<String>());
                        relationFieldMap.put(entityNumber, data);
                    });
        }
        return relationFieldMap;
    }

    /**
     * A row counts as must-input only if the property is isimport or ismustinput, the row's child
     * entity is the given entity, and its field number is one of the comma-separated unique
     * values. Example: uniqueval "number,name," with field "name" gives true. The empty piece
     * after the last comma never matches.
     */
    private Boolean isMustInput(IDataModel model, String propertyName, String uniqueval, String entityNumber, int i,
                                String fieldNumber) {
        Boolean isMustInput = false;
        String childEntity = (String) model.getValue("childentity", i);
        Boolean isMustInputField = ("isimport".equals(propertyName) || "ismustinput".equals(propertyName)) ? true : false;
        // A row that belongs to a nested entity is never protected, even if its field number is in
        // the list.
        if (kd.bos.dataentity.utils.StringUtils.equals(entityNumber, childEntity) && kd.bos.dataentity.utils.StringUtils.isNotBlank(uniqueval) && isMustInputField) {
            for (String field : uniqueval.split(",")) {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(fieldNumber) && field.equals(fieldNumber)) {
                    isMustInput = true;
                }
            }
        }
        return isMustInput;
    }

    /**
     * Sends a client-side cell update for one tree-grid row, so the checkbox redraws without a
     * full view refresh. It does nothing when the view offers no client proxy.
     */
    private void update(IClientViewProxy proxy, String propertyName, boolean val, int i) {
        if (proxy == null) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", "treeentryentity");
        Map<String, Object> state = new HashMap<>();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        // The action carries the grid key plus one field state, made of the row index, the value
        // and the field key, under the action name "u".
        proxy.addAction("u", dataMap);

    }

    /**
     * 监听子页面回传数据，更新实体描述字段
     *
     * @param closedCallBackEvent 回收数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes a child form's result by action id. Ids containing "entitydescription" come from
        // the display-field form, the exact id in CALLBACK_SELECTREFPROPS comes from the export
        // property picker, and ids containing "defvalname" come from the default-value form. The
        // checks run in that order.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.contains("entitydescription")) {
            String[] keys = actionId.split("_");
            DynamicObjectCollection dynColl = getModel().getEntryEntity("treeentryentity");
            // The row is parsed from the text after the first underscore. A suffix that is not a
            // number throws NumberFormatException.
            int selectRowIndex = Integer.parseInt(keys[1]);
            DynamicObject dynObject = (DynamicObject)dynColl.get(selectRowIndex);
            String newImportType = (String) getView().getParentView().getModel().getValue("importtype");
            boolean newCanEdit = !"new".equals(newImportType) && !("updateandnew").equals(newImportType);
            // 回传数据为json结构的多语言值
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
                IDataModel model = getModel();
                // Writes go to the grid's current row, not to the row parsed from the action id.
                int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
                // 数据库存储的json格式
                ILocaleString entityDescLocale = new LocaleString();
                entityDescLocale.setLocaleValue(returnData);
                // Both values are set in init mode. The display name change therefore does not
                // fire propertyChanged, which would rebuild it from exptattrtemp. That is why the
                // grid is refreshed and the parent page updated by hand afterwards.
                model.beginInit();
                model.setValue("entitydescription", entityDescLocale, entryCurrentRowIndex);
                // 获取所有多语言的值，拼接实体描述的值
                Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
                List<String> list = new ArrayList<>(4);
                map.values().forEach(x -> {
                    LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(lang.getLocaleValue())) {
                        list.add(lang.getLocaleValue());
                    }
                });
                model.setValue("displayname", String.join(",", list), entryCurrentRowIndex);
                model.endInit();
                // Needed because values set in init mode are not pushed to the client on their
                // own.
                this.getView().updateView("treeentryentity");
                //更新字段多语言单据体中多语言属性字段显示的值
                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(getView());
                // 更新父页面单据体
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "entitydescription", returnData);
            }
        } else if (CALLBACK_SELECTREFPROPS.equals(actionId)) {
            // 父页面获取子页面返回的对象
            List<String> retdata = (List) closedCallBackEvent.getReturnData();
            if (retdata != null) {
                // Nothing happens when the picker returns null.
                IDataModel model = this.getModel();
                // 单据体第一行获取得的实体一定是根实体
                String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
                // 导出属性名临时字段赋值
                TemplateExportAttrUtil.setExportProps(entityNumber, getView(), retdata, model.getEntryCurrentRowIndex("treeentryentity"));
                // 更新父页面单据体
                TemplateFormCommonUtil.updateParentEntry(getView(),
                        model.getEntryCurrentRowIndex("treeentryentity"),
                        "exptattr",
                        String.join(",", retdata));
            }
        } else if (actionId.contains("defvalname")) {
            // 设置字段默认值
            Map returnData = (Map) closedCallBackEvent.getReturnData();
            // A null or empty map means the default-value form was closed without a choice.
            if (ObjectUtils.isEmpty(returnData)) {
                return;
            }
            String entityNumber = (String) returnData.get("childentity");
            String fieldNumber = (String) returnData.get("fieldnumber");
            // The property is found from the entity and field that the returned map names, not
            // from the grid row. The property's type then decides how the value is shown and
            // stored.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
            IDataModel model = getModel();
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex("treeentryentity");
            // In each branch defvalname gets a readable text and defvalprop gets the stored value.
            // setValue is called without a row index, so the entry's focused row is used. Only
            // defvalprop is forwarded to the parent page.
            if (property instanceof BasedataProp) {
                // 判断是不是查询属性，如果是查询属性默认值只能是人员。
                if (property instanceof QueryProp) {
                    // The query-property check sits inside the base-data branch, so it only
                    // applies to query properties that are also base-data properties. Their name
                    // field comes from the HR person main properties and not from the base-data
                    // ones.
                    DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(((BasedataProp) property).getBaseEntityId());
                    String nameField = (String) hrPersonMainProp.get("name");
                    getModel().setValue("defvalname", dyn.getString(nameField));
                    getModel().setValue("defvalprop", dyn.getPkValue());
                    TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", dyn.getPkValue());
                    return;

                }
                // For other base data, the name field comes from the referenced entity's main
                // properties, and the primary key is what gets stored.
                DynamicObject dyn = (DynamicObject) returnData.get("defvalprop");
                Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(((BasedataProp) property).getBaseEntityId());
                String name = dyn.getString((String) bdMainProp.get("name"));
                getModel().setValue("defvalname", name);
                getModel().setValue("defvalprop", dyn.getPkValue());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", dyn.getPkValue());
            } else if (property instanceof ComboProp || property instanceof BooleanProp) {
                String comboItems = (String) returnData.get("defvalprop");
                // The default is a comma-separated list of item values. Each value is turned into
                // its item name, and the names are joined with ";", with nulls dropped. For
                // example, "1, 2," gives two names joined as "A;B", while the stored value stays
                // "1, 2,". A boolean has no items: "1" shows 是 and any other value 否.
                Function<String, String> itemName = property instanceof ComboProp
                        ? ((ComboProp) property)::getItemByName
                        : item -> "1".equals(item)
                            ? ResManager.loadKDString("是", HiesCommonRes.TemplateCusFieldConfPlugin_5.resId(), "hrmp-hies-common")
                            : ResManager.loadKDString("否", HiesCommonRes.TemplateCusFieldConfPlugin_6.resId(), "hrmp-hies-common");
                List<String> comboItem = Splitter.on(',')
                        .trimResults()
                        .omitEmptyStrings()
                        .splitToStream(comboItems)
                        .map(itemName)
                        .collect(Collectors.toList());
                getModel().setValue("defvalname", Joiner.on(";").skipNulls().join(comboItem));
                getModel().setValue("defvalprop", comboItems);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", comboItems);
            }else if (property instanceof DateProp){
                // Dates are stored as milliseconds since the epoch (Date.getTime) and shown
                // through getDateStrWithoutMin.
                Date date = (Date) returnData.get("defvalprop");
                getModel().setValue("defvalname", HRDateTimeUtils.getDateStrWithoutMin(date));
                getModel().setValue("defvalprop", date.getTime());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", date.getTime());
            }else if(property instanceof TimeProp){
                // Times, integers and decimals are shown and stored as the same returned object.
                Integer time = (Integer) returnData.get("defvalprop");
                getModel().setValue("defvalname", time);
                getModel().setValue("defvalprop", time);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", time);
            }else if (property instanceof IntegerProp){
                Integer integer = (Integer) returnData.get("defvalprop");
                getModel().setValue("defvalname", integer);
                getModel().setValue("defvalprop", integer);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", integer);
            }else if (property instanceof DecimalProp){
                BigDecimal decimal = (BigDecimal) returnData.get("defvalprop");
                getModel().setValue("defvalname", decimal);
                getModel().setValue("defvalprop", decimal);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", decimal);
            }else if (property instanceof MuliLangTextProp){
                // The multi-language value is shown as the object itself but stored as its JSON
                // string. The parent page gets the same JSON string.
                OrmLocaleValue localeValue = (OrmLocaleValue) returnData.get("defvalprop");
                String jsonString = SerializationUtils.toJsonString(localeValue);
                getModel().setValue("defvalname", localeValue);
                getModel().setValue("defvalprop", jsonString);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", jsonString);
            }else if (property instanceof DateTimeProp){
                Date date = (Date) returnData.get("defvalprop");
                // Date-times are stored as epoch milliseconds, like dates, but shown with a
                // pattern that includes the time.
                getModel().setValue("defvalname", DateUtils.dateToString(date,DatePattern.YYYY_MM_DD_HH_MM_SS));
                getModel().setValue("defvalprop", date.getTime());
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", date.getTime());
            } else {
                // Any other property type must return a String; another type would make this cast
                // throw.
                String text = (String) returnData.get("defvalprop");
                getModel().setValue("defvalname", text);
                getModel().setValue("defvalprop", text);
                TemplateFormCommonUtil.updateParentEntry(getView(), entryCurrentRowIndex, "defvalprop", text);
            }

        }
    }


    /**
     * 导入模板获取实体描述字段对应的页面信息，基础资料字段按导入属性区分
     *
     * @param property
     * @param entity
     */
    private List<DisplayField> getImptDisplayField(IDataEntityProperty property, DynamicObject entity) {
        // Builds the rows for the display-field form of an import template. For base-data fields
        // the import attribute picks which properties are listed. The entity description, as JSON
        // keyed by property, supplies each row's current display name.
        List<DisplayField> displayFieldList = new LinkedList<>();
        String baseInfoFormat = entity.getString("imptattr");
        String fieldName = entity.getString("fieldname");
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        Map map = null;
        // A description that fails to parse is only logged. The map stays null, and every display
        // name is left empty.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entitydescription)) {
            try {
                map = SerializationUtils.fromJsonString(entitydescription, Map.class);
            } catch (Throwable e) {
                LOGGER.warn(e);
            }
        }
        String fieldNumber = entity.getString("fieldnumber");
        // Base-data fields without an import attribute get a tip and an empty list, so
        // openDisplayField opens nothing. This check also keeps null out of the switch, which
        // would throw on a null string.
        if (property instanceof IBasedataField) {

            // 基础属性，获取前端选的基础资料显示属性
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(baseInfoFormat)) {
                // 如果导入属性为空给用户提示
                getView().showTipNotification(ResManager.loadKDString("请配置导入属性。", HiesCommonRes.TemplateFieldConfPlugin_0.resId(), "hrmp-hies-common", new Object[]{}));
                return displayFieldList;
            }
            Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(property);
            String entityId = ((IBasedataField) property).getComplexType().getName();
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            String nameDisplayName, numberDisplayName;
            // "number" lists the number and name properties, "name" lists only the name, and
            // "number_name" and "id" list one row. Any other value lists nothing.
            switch (baseInfoFormat) {
                case "number":
                    String number = (String) bdMainProp.get("number");
                    String name = (String) bdMainProp.get("name");
                    nameDisplayName = "";
                    numberDisplayName = "";
                    // Display names are looked up by the base data's property keys. A missing key
                    // gives an empty string.
                    if (map != null && map.size() > 0) {
                        nameDisplayName = (String) map.getOrDefault(name, "");
                        numberDisplayName = (String) map.getOrDefault(number, "");
                    }

                    DisplayField displayFieldNumber = new DisplayField();
                    displayFieldNumber.setName(bdNumberNameText.get("number"));
                    displayFieldNumber.setNumber(number);
                    displayFieldNumber.setDisplayName(numberDisplayName);
                    displayFieldList.add(displayFieldNumber);

                    // The name row is left out when the referenced entity has no name property.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(name)) {
                        DisplayField displayFieldName = new DisplayField();
                        displayFieldName.setName(bdNumberNameText.get("name"));
                        displayFieldName.setNumber(name);
                        displayFieldName.setDisplayName(nameDisplayName);
                        displayFieldList.add(displayFieldName);
                    }
                    break;

                case "name":
                    String bdName = (String) bdMainProp.get("name");
                    String bdNameDisplayName = "";
                    if (map != null && map.size() > 0) {
                        bdNameDisplayName = (String) map.getOrDefault(bdName, "");
                    }
                    DisplayField bdDisplayFieldName = new DisplayField();
                    bdDisplayFieldName.setName(bdNumberNameText.get("name"));
                    bdDisplayFieldName.setNumber(bdName);
                    bdDisplayFieldName.setDisplayName(bdNameDisplayName);
                    displayFieldList.add(bdDisplayFieldName);
                    break;

                case "number_name":
                    // A single row for the field itself. Its display name is all the description
                    // values joined with no separator.
                    DisplayField displayField = new DisplayField();
                    displayField.setNumber(fieldNumber);
                    displayField.setName(fieldName);
                    if (map != null) {
                        displayField.setDisplayName(String.join("", map.values()));
                    }
                    displayFieldList.add(displayField);
                    break;

                case "id":
                    // The internal id row uses the fixed key "id" and a localized label.
                    DisplayField idDisplayField = new DisplayField();
                    idDisplayField.setNumber("id");
                    idDisplayField.setName(ResManager.loadKDString("内码", HiesCommonRes.TemplateFieldConfPlugin_2.resId(), "hrmp-hies-common", new Object[]{}));
                    if (map != null) {
                        idDisplayField.setDisplayName(String.join("", map.values()));
                    }
                    displayFieldList.add(idDisplayField);
                    break;

                default:
                    // An unknown import attribute returns an empty list, so no form opens.
                    break;
            }
        } else {
            // Fields that are not base data always give exactly one row for the field itself.
            DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            if (map != null) {
                displayField.setDisplayName(String.join("", map.values()));
            }
            displayFieldList.add(displayField);
        }
        // 构建能返回给字段配置页面上的数据
        return displayFieldList;
    }

    /**
     * Builds the rows for the display-field form of an export template. For base-data fields there
     * is one row per export property in exptattrtemp that matches a reference property. Any other
     * field gets a single row.
     */
    private List<DisplayField> getExptDisplayField(IDataEntityProperty property, DynamicObject entity) {
        List<DisplayField> displayFieldList = new LinkedList<>();
        String entityNumber = entity.getString("childentity");
        String fieldName = entity.getString("fieldname");
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        String fieldNumber = entity.getString("fieldnumber");
        Map map = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entitydescription)) {
            try {
                map = SerializationUtils.fromJsonString(entitydescription, Map.class);
            } catch (Throwable e) {
                LOGGER.warn(e);
            }
        }
        // The reference properties are resolved against the parent page's configuration for this
        // row's entity and field.
        if (property instanceof IBasedataField || property instanceof MulBasedataField) {
            //获取基础属性
            List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldNumber, this.getView().getParentView());
            // 获取导出属性，即配置的引用字段
            String[] split = kd.bos.dataentity.utils.StringUtils.split(entity.getString("exptattrtemp"), ",");
            // Rows follow the order of exptattrtemp. Keys are matched with the reference
            // properties ignoring case, and keys with no match are dropped.
            for (String item : split) {
                Optional<ComboItem> first = refProps.stream()
                        .filter(x -> x.getValue().equalsIgnoreCase(item))
                        .findFirst();
                // The row keeps the key as written in exptattrtemp, and takes its label from the
                // matched reference property.
                if (first.isPresent()) {
                    DisplayField displayField = new DisplayField();
                    displayField.setNumber(item);
                    displayField.setName(first.get().getCaption().getLocaleValue());
                    String displayName = "";
                    if (map != null && map.size() > 0) {
                        displayName = (String) map.getOrDefault(item, "");
                    }
                    displayField.setDisplayName(displayName);
                    displayFieldList.add(displayField);
                }
            }
        } else {
            DisplayField displayField = new DisplayField();
            displayField.setNumber(fieldNumber);
            displayField.setName(fieldName);
            if (map != null) {
                displayField.setDisplayName(String.join("", map.values()));
            }
            displayFieldList.add(displayField);
        }
        return displayFieldList;
    }

    /**
     * 按导出属性隐藏字段（exptattrtemp）和实体描述重新拼接显示名
     */
    private void imptExptAttrPropertyChange(PropertyChangedArgs args) {
        // Rebuilds one row's display name from its entity description. Only descriptions whose key
        // is in exptattrtemp are kept.
        int row = args.getChangeSet()[0].getRowIndex();
        DynamicObject entity = getModel().getEntryRowEntity("treeentryentity", row);
        String entitydescription = HIESUtil.trimTplFieldEntitydescription(entity.getString("entitydescription"));
        String[] split = kd.bos.dataentity.utils.StringUtils.split(entity.getString("exptattrtemp"), ",");
        List<String> exptattrList = Arrays.asList(split);
        //国际化
        Map map = Maps.newLinkedHashMapWithExpectedSize(16);
        // The map starts empty, so a blank or unparsable description leaves the display name set
        // to an empty string.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entitydescription)) {
            try {
                map = SerializationUtils.fromJsonString(entitydescription, Map.class);
            } catch (Throwable e) {
                LOGGER.warn(e);
            }
        }
        List<String> list = new LinkedList<>();
        // Each value is parsed as LocaleString JSON, and the result follows the description's
        // order, not the order of exptattrtemp. Example: keys "number" and "name" with
        // exptattrtemp "name" keep only the name's current-locale text.
        map.forEach((key, val) -> {
            LocaleString lang = SerializationUtils.fromJsonString((String) val, LocaleString.class);
            if (exptattrList.contains(key)) {
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(lang.getLocaleValue())) {
                    list.add(lang.getLocaleValue());
                }
            }
        });
        // Written outside init mode, to the row that raised the change.
        getModel().setValue("displayname", String.join(",", list), row);
    }
}
