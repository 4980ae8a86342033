/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A design control that holds other controls (a panel, a tab page, a field group). Its children
 * are in items; createControl() lists their metadata maps under "items".
 *
 * @param <T> the runtime control class the design container stands for
 */
public abstract class ContainerAp<T> extends ControlAp<T> {

    private List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>(items.size());
        for (ControlAp<?> item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
