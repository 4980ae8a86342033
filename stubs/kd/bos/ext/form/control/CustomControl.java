/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * A custom (client-side component) control. setData sends a data map to the component; every map sent is
 * kept in order so a run can read what the code sent. The component answers with custom events.
 */
public class CustomControl extends Control {

    private final List<Map<String, Object>> sentData = new ArrayList<>();

    public CustomControl() {
    }

    public void setData(Map<String, Object> data) {
        sentData.add(data);
    }

    /** The last map sent, or null. */
    public Map<String, Object> getData() {
        return sentData.isEmpty() ? null : sentData.get(sentData.size() - 1);
    }

    /** Every map sent, oldest first. */
    public List<Map<String, Object>> getSentData() {
        return sentData;
    }
}
