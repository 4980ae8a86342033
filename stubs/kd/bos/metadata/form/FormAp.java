/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The root control of a form's design metadata; it carries the form's plug-ins. */
public class FormAp extends ControlAp<kd.bos.form.container.FormRoot> {

    private List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<String> classNames = new ArrayList<>(plugins.size());
        for (Plugin plugin : plugins) {
            if (plugin.isEnabled()) {
                classNames.add(plugin.getClassName());
            }
        }
        control.put("plugins", classNames);
        return control;
    }
}
