/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Who receives confirmCallBack when a confirm box is answered: the callback id and the plug-in
 * class (null: every plug-in of the form).
 */
public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;

    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
