/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import java.io.Serializable;

/**
 * An item of a value drop-down: the text shown and the value inserted.
 */
public class SelectItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String showValue;
    private String showKey;

    public void setShowValue(String showValue) { this.showValue = showValue; }
    public void setShowKey(String showKey) { this.showKey = showKey; }
}
