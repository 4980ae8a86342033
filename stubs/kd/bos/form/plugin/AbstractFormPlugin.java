/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;

/**
 * Base of form plug-ins. Every lifecycle hook and event handler does nothing here; plug-ins
 * override the ones they need. The view gives itself to the plug-in with setView.
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

    private IFormView view;
    private final List<String> clickListenerKeys = new ArrayList<>();
    private final List<String> itemClickListenerKeys = new ArrayList<>();

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view == null ? null : view.<T>getControl(key);
    }

    /** Makes this plug-in the click listener of the controls with these keys. */
    public void addClickListeners(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (!clickListenerKeys.contains(key)) {
                clickListenerKeys.add(key);
            }
            Control control = getControl(key);
            if (control != null && !control.getClickListeners().contains(this)) {
                control.addClickListener(this);
            }
        }
    }

    /** Makes this plug-in the item-click listener of the toolbars (and menus) with these keys. */
    public void addItemClickListeners(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (!itemClickListenerKeys.contains(key)) {
                itemClickListenerKeys.add(key);
            }
            Control control = getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    // ---- lifecycle ----

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    /** Lets the plug-in build the runtime metadata of dynamically added controls. */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
    }

    /** Lets the plug-in replace the entity type the form's model is built on. */
    public void getEntityType(GetEntityTypeEventArgs args) {
    }

    /** Lets the plug-in supply the control object for a key. */
    public void onGetControl(OnGetControlArgs args) {
    }

    /** Raised before the view creates the new data entity. */
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    // ---- events ----

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }
}
