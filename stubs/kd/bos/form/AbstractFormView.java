/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * Base of the in-memory form views. It holds what a view has: its show parameter and page id,
 * model, controls by key, plug-ins, page cache, services, status, field enable / visible states,
 * and what it sent to the user (notifications, messages, the last confirm box, client actions),
 * so that a run can read them.
 * <p>
 * initialize(parameter) opens the form by its id (FormMetadataCache): it builds the controls,
 * creates the plug-ins and gives them the view, builds the model on the form's entity, and runs
 * initialize, registerListener, createNewData / afterCreateNewData (or loads the record of a
 * BaseShowParameter's pk and runs afterLoadData), beforeBindData and afterBindData. A run then
 * acts as a user: click, itemClick, clickCell, setValue on the model, tree events on the
 * TreeView, answerConfirm, fireCustomEvent, search; showForm opens children the same way.
 */
public abstract class AbstractFormView implements IFormView {

    private String pageId;
    private FormShowParameter formShowParameter;
    private IDataModel model;
    private IPageCache pageCache;
    private OperationStatus status;
    private LocaleString formTitle;
    private Object returnData;
    private boolean closed;

    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();

    /** "key" or "key#row" -> enabled. */
    private final Map<String, Boolean> enables = new HashMap<>();
    /** "key" -> visible. */
    private final Map<String, Boolean> visibles = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    /** Each message: {title/message, detail, type}. */
    private final List<Object[]> messages = new ArrayList<>();
    private String confirmMessage;
    private MessageBoxOptions confirmOptions;
    private ConfirmCallBackListener confirmListener;
    private String confirmCustomValue;

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<AbstractFormView> childViews = new ArrayList<>();
    private FormConfig formConfig;
    private boolean gettingControl;
    private final List<String> invokedOperations = new ArrayList<>();

    /** Client actions: {name, param}. */
    private final List<Object[]> clientActions = new ArrayList<>();
    private final Map<String, EntryState> entryStates = new HashMap<>();
    private final IClientViewProxy clientProxy = new IClientViewProxy() {
        @Override
        public void addAction(String actionName, Object param) {
            clientActions.add(new Object[] {actionName, param});
        }

        @Override
        public EntryState getEntryState(String entryKey) {
            Control grid = getControl(entryKey);
            if (grid instanceof AbstractGrid) {
                return ((AbstractGrid) grid).getEntryState();
            }
            EntryState state = entryStates.get(entryKey);
            if (state == null) {
                state = new EntryState();
                entryStates.put(entryKey, state);
            }
            return state;
        }
    };

    // ---- identity and parameter ----

    @Override
    public void initialize(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = parameter.getPageId();
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(parameter.getParentPageId() == null ? pageId : parameter.getParentPageId());
        }
        this.status = parameter.getStatus();
        if (pageCache instanceof PageCache && ((PageCache) pageCache).getPageId() == null) {
            ((PageCache) pageCache).setPageId(pageId);
        }
        SessionManager.getCurrent().addView(this);
        open();
    }

    // ---- opening ----

    /** The config of the open form. */
    public FormConfig getFormConfig() {
        return formConfig;
    }

    /** Builds controls, plug-ins and model from the form definition and runs the open lifecycle. */
    protected void open() {
        String formId = formShowParameter.getFormId();
        // Custom params reach the form through JSON, as on the host: a List arrives as a
        // JSONArray, a Map as a JSONObject, an enum as its name.
        Map<String, Object> params = JSON.parseObject(JSON.toJSONString(formShowParameter.getCustomParams()));
        formShowParameter.setCustomParams(params == null ? new JSONObject() : params);
        formConfig = findFormConfig();
        if (formConfig == null) {
            throw new IllegalArgumentException("form metadata not found: " + formId);
        }
        if (formTitle == null && formConfig.getCaption() != null) {
            formTitle = new LocaleString(formConfig.getCaption());
        }
        FormRoot root = FormMetadataCache.createRootControl(formConfig);
        addControl(root);
        createControlIndex(root.getItems());
        for (String className : formConfig.getPlugins()) {
            addPlugin((IFormPlugin) newInstance(className));
        }
        if (model == null) {
            model = createModel();
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(e);
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(formShowParameter);
        for (AbstractFormPlugin plugin : formPlugins()) {
            plugin.loadCustomControlMetas(metas);
        }
        beforeData();
        loadData();
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(e);
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(e);
        }
    }

    /** The config of the form to open (from FormMetadataCache by the parameter's form id). */
    protected FormConfig findFormConfig() {
        return FormMetadataCache.getFormConfig(formShowParameter.getFormId());
    }

    /** Hook of subclasses between registerListener and the data (e.g. the tree of a tree list). */
    protected void beforeData() {
    }

    /** The form's model: on its entity type (a plug-in may replace it in getEntityType). */
    protected IDataModel createModel() {
        MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(
            formConfig.getEntityTypeId() == null ? formConfig.getFormId() : formConfig.getEntityTypeId());
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
        for (AbstractFormPlugin plugin : formPlugins()) {
            plugin.getEntityType(args);
            if (args.getNewEntityType() != null) {
                type = args.getNewEntityType();
            }
        }
        String modelType = formConfig.getModelType();
        AbstractFormDataModel m = "bill".equals(modelType) || "base".equals(modelType)
            ? new BillModel(type) : new AbstractFormDataModel(type) { };
        m.addPropertyChangedListener(args2 -> {
            for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args2);
            }
        });
        return m;
    }

    /** New data (createNewData, afterCreateNewData), or the record of the parameter's pk (afterLoadData). */
    protected void loadData() {
        if (!(model instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel m = (AbstractFormDataModel) model;
        EventObject e = new EventObject(this);
        Object pk = formShowParameter instanceof BaseShowParameter
            ? ((BaseShowParameter) formShowParameter).getPkId() : null;
        if (pk != null && !"0".equals(String.valueOf(pk))) {
            m.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, m.getDataEntityType()));
            if (status == null || status == OperationStatus.ADDNEW) {
                status = OperationStatus.EDIT;
            }
            for (IFormPlugin plugin : plugins) {
                plugin.afterLoadData(e);
            }
            return;
        }
        BizDataEventArgs args = new BizDataEventArgs(this);
        for (AbstractFormPlugin plugin : formPlugins()) {
            plugin.createNewData(args);
        }
        m.createNewData();
        for (Map<String, Object> def : formConfig.getControls()) {
            if (def.get("defaultRows") != null) {
                String entryKey = String.valueOf(def.get("key"));
                int rows = Integer.parseInt(def.get("defaultRows").toString());
                while (m.getEntryRowCount(entryKey) < rows) {
                    m.createNewEntryRow(entryKey);
                }
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(e);
        }
        m.setDataChanged(false);
    }

    private List<AbstractFormPlugin> formPlugins() {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractFormPlugin) {
                list.add((AbstractFormPlugin) plugin);
            }
        }
        return list;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className, e);
        }
    }

    /** The plug-in of this form of the given class, or null. */
    public <T> T getPlugin(Class<T> type) {
        for (IFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        return null;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getEntityId() {
        if (model != null && model.getDataEntityType() != null) {
            return model.getDataEntityType().getName();
        }
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return formShowParameter == null ? null : getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    // ---- model, controls, plug-ins, services ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = controls.get(key);
        if (control == null && !gettingControl) {
            gettingControl = true;
            try {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (AbstractFormPlugin plugin : formPlugins()) {
                    plugin.onGetControl(args);
                }
                control = args.getControl() != null ? args.getControl() : fieldControl(key);
            } finally {
                gettingControl = false;
            }
            if (control != null) {
                if (control.getKey() == null) {
                    control.setKey(key);
                }
                addControl(control);
            }
        }
        return (T) control;
    }

    /** The editor of a model field (or the grid of an entry) that has no control of its own, or null. */
    private Control fieldControl(String key) {
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            return new EntryGrid(key);
        }
        FieldEdit edit;
        if (p instanceof BasedataProp) {
            edit = new BasedataEdit();
        } else if (p instanceof MulBasedataProp) {
            edit = new MulBasedataEdit();
        } else if (p instanceof MulComboProp) {
            edit = new MulComboEdit();
        } else if (p instanceof ComboProp) {
            edit = new ComboEdit();
        } else if (p instanceof IntegerProp) {
            edit = new IntegerEdit();
        } else if (p instanceof DecimalProp) {
            edit = new DecimalEdit();
        } else if (p instanceof DateTimeProp) {
            edit = new DateTimeEdit();
        } else if (p instanceof DateProp) {
            edit = new DateEdit();
        } else if (p instanceof TimeProp) {
            edit = new TimeEdit();
        } else {
            edit = new TextEdit();
        }
        edit.setKey(key);
        edit.setEntryKey(entryKeyOf(key));
        return edit;
    }

    private String entryKeyOf(String fieldKey) {
        IDataEntityProperty p = model == null ? null : model.getProperty(fieldKey);
        IDataEntityType parent = p == null ? null : p.getParent();
        if (parent == null || parent.getName() == null
            || parent.getName().equals(model.getDataEntityType().getName())) {
            return null;
        }
        return parent.getName();
    }

    /** Registers a control under its key (and gives it this view if it has none). */
    public void addControl(Control control) {
        if (control != null && control.getKey() != null) {
            if (control.getView() == null) {
                control.setView(this);
            }
            controls.put(control.getKey(), control);
        }
    }

    @Override
    public void createControlIndex(List<Control> items) {
        if (items == null) {
            return;
        }
        for (Control c : items) {
            addControl(c);
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** Adds a plug-in and gives it this view. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache == null) {
            pageCache = new PageCache(pageId);
        }
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) getClientProxy();
        }
        if (type == IDataModel.class) {
            return (T) getModel();
        }
        Object service = services.get(type);
        if (service == null && (type == IFormController.class || type == FormController.class)) {
            service = new FormController(this);
            services.put(type, service);
        }
        return (T) service;
    }

    @Override
    public void addService(Class<?> type, Object service) {
        if (type == IPageCache.class) {
            pageCache = (IPageCache) service;
        } else if (type == IDataModel.class) {
            model = (IDataModel) service;
        } else {
            services.put(type, service);
        }
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    /** Client actions queued so far: {name, param}. */
    public List<Object[]> getClientActions() {
        return clientActions;
    }

    // ---- state shown to the user ----

    @Override
    public void updateView(String key) {
        // Nothing to push: the model holds the values a run reads.
    }

    @Override
    public void updateView(String key, int row) {
        // Nothing to push: the model holds the values a run reads.
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        if (keys != null) {
            for (String key : keys) {
                enables.put(key, Boolean.TRUE.equals(enable));
            }
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        if (keys != null) {
            for (String key : keys) {
                enables.put(key + "#" + row, Boolean.TRUE.equals(enable));
            }
        }
    }

    /** Whether a control (row < 0) or a cell of an entry row is enabled; default true. */
    public boolean isEnable(String key, int row) {
        Boolean cell = row >= 0 ? enables.get(key + "#" + row) : null;
        if (cell != null) {
            return cell;
        }
        Boolean all = enables.get(key);
        return all == null || all;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (keys != null) {
            for (String key : keys) {
                visibles.put(key, Boolean.TRUE.equals(visible));
            }
        }
    }

    /** Whether a control is visible; default true. */
    public boolean isVisible(String key) {
        Boolean v = visibles.get(key);
        return v == null || v;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.formTitle = title;
    }

    public LocaleString getFormTitle() {
        return formTitle;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> meta = controlMetadata.get(key);
        if (meta == null) {
            meta = new HashMap<>();
            controlMetadata.put(key, meta);
        }
        if (metadata != null) {
            meta.putAll(metadata);
        }
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Object[] {message, detail, type});
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, MessageTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        this.confirmMessage = message;
        this.confirmOptions = options;
        this.confirmListener = listener;
        this.confirmCustomValue = customValue;
    }

    /**
     * Answers the pending confirm box: confirmCallBack of the plug-in named by its listener (every
     * plug-in when it names none) with the callback id, the answer and the custom value.
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, confirmCustomValue);
        confirmListener = null;
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (listener.getClassName() == null || listener.getClassName().equals(plugin.getClass().getName())) {
                plugin.confirmCallBack(e);
            }
        }
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    @Override
    public void hideLoading() {
        // No loading mask in memory.
    }

    @Override
    public void sendFormAction(IFormView view) {
        // The stand-in has no client round trip: other views' states are already current.
    }

    // ---- closing and child forms ----

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        IFormView parent = getParentView();
        CloseCallBack callBack = formShowParameter == null ? null : formShowParameter.getCloseCallBack();
        if (parent instanceof AbstractFormView && callBack != null) {
            ((AbstractFormView) parent).fireClosedCallBack(callBack, returnData, this);
        }
        SessionManager.getCurrent().removeView(pageId);
    }

    /** closedCallBack of the plug-in of this view named by the callback (every plug-in when it names none). */
    public void fireClosedCallBack(CloseCallBack callBack, Object data, Object source) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(source, callBack.getActionId(), data);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (callBack.getClassName() == null || callBack.getClassName().equals(plugin.getClass().getName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    /** Opens the form as a child of this one (any show type); see open() for its custom params. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(formShowParameter == null ? pageId : formShowParameter.getRootPageId());
        }
        shownForms.add(parameter);
        IFormView child = parameter.createView();
        if (child instanceof AbstractFormView) {
            childViews.add((AbstractFormView) child);
        }
        child.initialize(parameter);
    }

    /** Parameters given to showForm, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The views opened by showForm, in order (closed ones included). */
    public List<AbstractFormView> getChildViews() {
        return childViews;
    }

    /** The last view opened by showForm of this form id, or null. */
    public AbstractFormView getChildView(String formId) {
        for (int i = childViews.size() - 1; i >= 0; i--) {
            if (formId.equals(childViews.get(i).getFormShowParameter().getFormId())) {
                return childViews.get(i);
            }
        }
        return null;
    }

    // ---- user actions ----

    /** Clicks the control with this key (beforeClick, then click, of its listeners); false when cancelled. */
    public boolean click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + formShowParameter.getFormId());
        }
        return control.click();
    }

    /** Clicks the cell of an entry field in a row: the row becomes the current and selected row first. */
    public boolean clickCell(String fieldKey, int row) {
        selectRow(entryKeyOf(fieldKey), row);
        return click(fieldKey);
    }

    /** Makes the row the current row of the entry and the only selected row of its grid. */
    public void selectRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        Control grid = getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row);
        } else {
            getClientProxy().getEntryState(entryKey).selectRow(row);
        }
    }

    /**
     * Chooses an item of a toolbar: beforeItemClick / itemClick of its listeners; unless cancelled,
     * the operation with the item's key (an operation of the form definition) runs. False when cancelled.
     */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        if (toolbar == null) {
            throw new IllegalArgumentException("no toolbar " + toolbarKey + " on " + formShowParameter.getFormId());
        }
        boolean hasOp = formConfig.getOperations().containsKey(itemKey);
        if (!toolbar.itemClick(itemKey, hasOp ? itemKey : "")) {
            return false;
        }
        if (hasOp) {
            invokeOperation(itemKey);
        }
        return true;
    }

    /** The user typed text in a search box and pressed enter (the form's search listeners, else its plug-ins). */
    public void search(String searchKey, String text) {
        Search search = getControl(searchKey);
        if (search == null) {
            search = new Search(searchKey);
            addControl(search);
        }
        if (search.getEnterListeners().isEmpty()) {
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof SearchEnterListener) {
                    search.addEnterListener((SearchEnterListener) plugin);
                }
            }
        }
        search.enter(text);
    }

    /** A custom control sent an event: customEvent of every plug-in. */
    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key) == null ? this : getControl(key), key, eventName, eventArgs);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.customEvent(e);
        }
    }

    /** The tree control with this key (for treeNodeCheck / treeNodeClick). */
    public TreeView getTreeView(String key) {
        return getControl(key);
    }

    // ---- operations ----

    /**
     * Runs an operation: beforeDoOperation of the plug-ins (a cancel stops it), the operation by the
     * type of its definition (default: its key): save and delete run the operation plug-ins of the
     * form (opPlugins) and write through the store; newentry, deleteentry, moveentryup and
     * moveentrydown act on the definition's entryKey; any other does nothing. Then afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        Map<String, Object> def = formConfig == null ? null : formConfig.getOperations().get(operateKey);
        String type = def != null && def.get("type") != null ? String.valueOf(def.get("type")) : operateKey;
        String entryKey = def == null || def.get("entryKey") == null ? null : String.valueOf(def.get("entryKey"));
        FormOperate op = "save".equals(type) ? new Save() : new FormOperate();
        op.setOperateKey(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false, null);
        }
        OperationResult result = new OperationResult(true, null);
        try {
            runOperation(operateKey, type, entryKey, op, result);
        } catch (RuntimeException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            showErrorNotification(ex.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    private void runOperation(String operateKey, String type, String entryKey, FormOperate op,
            OperationResult result) {
        if ("save".equals(type) || "delete".equals(type)) {
            DynamicObject data = model.getDataEntity(true);
            for (String className : formConfig.getOpPlugins()) {
                HRDataBaseOp opPlugin = (HRDataBaseOp) newInstance(className);
                opPlugin.setOption(op.getOption());
                opPlugin.onAddValidators(new AddValidatorsEventArgs());
                opPlugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, new DynamicObject[] {data}));
            }
            if ("save".equals(type)) {
                Object[] saved = SaveServiceHelper.save(new DynamicObject[] {data});
                result.getSuccessPkIds().add(saved != null && saved.length > 0 && saved[0] instanceof DynamicObject
                    ? ((DynamicObject) saved[0]).getPkValue() : data.getPkValue());
                model.setDataChanged(false);
                if (status == OperationStatus.ADDNEW) {
                    status = OperationStatus.EDIT;
                }
            } else {
                new HRBaseServiceHelper(model.getDataEntityType().getName()).delete(new Object[] {data.getPkValue()});
                result.getSuccessPkIds().add(data.getPkValue());
            }
        } else if ("newentry".equals(type)) {
            int row = model.createNewEntryRow(entryKey);
            selectRow(entryKey, row);
        } else if ("deleteentry".equals(type)) {
            model.deleteEntryRows(entryKey, selectedRows(entryKey));
        } else if ("moveentryup".equals(type) || "moveentrydown".equals(type)) {
            int[] rows = selectedRows(entryKey);
            boolean up = "moveentryup".equals(type);
            if (up) {
                model.moveEntryRowsUp(entryKey, rows);
            } else {
                model.moveEntryRowsDown(entryKey, rows);
            }
            int count = model.getEntryRowCount(entryKey);
            int[] moved = new int[rows.length];
            for (int i = 0; i < rows.length; i++) {
                moved[i] = Math.max(0, Math.min(count - 1, rows[i] + (up ? -1 : 1)));
            }
            Control grid = getControl(entryKey);
            if (grid instanceof EntryGrid && moved.length > 0) {
                ((EntryGrid) grid).selectRows(moved, moved[0]);
                model.setEntryCurrentRowIndex(entryKey, moved[0]);
            }
        }
    }

    private int[] selectedRows(String entryKey) {
        Control grid = getControl(entryKey);
        int[] rows = grid instanceof AbstractGrid ? ((AbstractGrid) grid).getEntryState().getSelectedRows()
            : getClientProxy().getEntryState(entryKey).getSelectedRows();
        return rows == null ? new int[0] : Arrays.copyOf(rows, rows.length);
    }

    /** Keys given to invokeOperation, in order. */
    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
