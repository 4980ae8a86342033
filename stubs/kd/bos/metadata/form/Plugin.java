/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

/** A plug-in registered on a form (FormAp.getPlugins()): its class name and whether it is enabled. */
public class Plugin {

    private String className;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
