/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;

/**
 * Base of the in-memory form views. It holds what a view has: its show parameter and page id,
 * model, controls by key, plug-ins, page cache, services, status, field enable / visible states,
 * and what it sent to the user (notifications, messages, the last confirm box, client actions),
 * so that a run can read them. Opening child forms, closing with the parent's callback and
 * running operations belong to the concrete view.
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

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // TODO behaviour: create missing controls from the form definition (and ask onGetControl)
        return key == null ? null : (T) controls.get(key);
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
    public void updateView() {
        // Nothing to push: the model holds the values a run reads.
    }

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
    public OperationStatus getStatus() {
        return status;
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

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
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
        // TODO behaviour: the view stand-in lets a run answer the box (confirmCallBack of the plug-ins)
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<Object[]> getMessages() {
        return messages;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public MessageBoxOptions getConfirmOptions() {
        return confirmOptions;
    }

    public ConfirmCallBackListener getConfirmListener() {
        return confirmListener;
    }

    public String getConfirmCustomValue() {
        return confirmCustomValue;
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
        // TODO behaviour: call closedCallBack of the parent's plug-in named by the CloseCallBack
        // (with getReturnData() and its action id) before leaving the session.
        closed = true;
        SessionManager.getCurrent().removeView(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // TODO behaviour: open the form by id (model from its definition, plug-ins, lifecycle)
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        if (parameter.getRootPageId() == null) {
            parameter.setRootPageId(formShowParameter == null ? pageId : formShowParameter.getRootPageId());
        }
        shownForms.add(parameter);
    }

    /** Parameters given to showForm, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        // TODO behaviour: run the operation with beforeDoOperation / afterDoOperation of the plug-ins
        invokedOperations.add(operateKey);
        return null;
    }

    /** Keys given to invokeOperation, in order. */
    public List<String> getInvokedOperations() {
        return invokedOperations;
    }
}
