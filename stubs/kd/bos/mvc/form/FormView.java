/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** The view of a form (dynamic form, bill, base data); see AbstractFormView for what it does. */
public class FormView extends AbstractFormView {

    /** Opens a form as a top-level page: creates its view and runs its open lifecycle. */
    public static AbstractFormView open(FormShowParameter parameter) {
        IFormView view = parameter.createView();
        view.initialize(parameter);
        return (AbstractFormView) view;
    }

    /** Opens a form by id with these custom params as a top-level page. */
    public static AbstractFormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        return open(parameter);
    }
}
