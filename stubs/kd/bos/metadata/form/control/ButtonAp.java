/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/** A button of the designer: the operation it runs (operationKey) and its drop-down items. */
public class ButtonAp extends ControlAp<kd.bos.form.control.Button> {

    private String operationKey;
    private List<DropdownItem> dropdownItems = new ArrayList<>();

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public List<DropdownItem> getDropdownItems() {
        return dropdownItems;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("operationKey", operationKey);
        return control;
    }
}
