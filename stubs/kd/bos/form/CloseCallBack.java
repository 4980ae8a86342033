/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

/**
 * What a shown form calls back when it closes: the plug-in class of the opening form that
 * receives closedCallBack, and the action id it receives.
 */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this(plugin == null ? null : plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return "CloseCallBack[" + className + ", " + actionId + "]";
    }
}
