/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;

/** Controller of one view: calls its plug-ins and releases the view. */
public class FormController implements IFormController {

    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    @Override
    public void registerListener() {
        if (view instanceof AbstractFormView) {
            EventObject e = new EventObject(view);
            for (IFormPlugin plugin : ((AbstractFormView) view).getPlugins()) {
                plugin.registerListener(e);
            }
        }
    }

    /** Releases the view: it leaves the session. */
    public void release(Object arg) {
        if (view != null) {
            SessionManager.getCurrent().removeView(view.getPageId());
        }
    }
}
