/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** One open form (page): its parameter, model, controls, page cache, parent and child views. */
public interface IFormView {

    /** Page id of this form instance. */
    String getPageId();

    /** Entity number the form's model is built on (for a bill: its form id). */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    /** The view that showed this one, or null. */
    IFormView getParentView();

    /** Another open view of the session, by page id (null if none). */
    IFormView getView(String pageId);

    /** Another open view of the session, by page id, without creating its plug-ins. */
    IFormView getViewNoPlugin(String pageId);

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    /** A service of the view by type: IPageCache, IClientViewProxy, IDataModel, IFormController, ... */
    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);

    /** Binds this view to its show parameter (page id, status). */
    void initialize(FormShowParameter parameter);

    /** Opens another form as a child of this one. */
    void showForm(FormShowParameter parameter);

    /** Closes this form; its parent receives closedCallBack with the returned data. */
    void close();

    /** Data handed to the parent's closedCallBack when this form closes. */
    void returnDataToParent(Object data);

    /** Pushes another view's pending client actions together with this response. */
    void sendFormAction(IFormView view);

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, MessageTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue);

    void hideLoading();

    /** Runs a form operation (plug-ins get beforeDoOperation / afterDoOperation). */
    OperationResult invokeOperation(String operateKey);

    /** Changes client metadata of a control (e.g. column resize mode of an entry). */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Registers runtime-created controls (and their children) so getControl finds them by key. */
    void createControlIndex(List<Control> controls);
}
