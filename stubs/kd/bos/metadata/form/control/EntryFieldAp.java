/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * A column of an entry grid in the designer (key = the field's key, parentId = the EntryAp's id),
 * with its display format: mask (date/time/number pattern), display format string and whether
 * zero decimals are hidden.
 */
public class EntryFieldAp extends ControlAp<kd.bos.form.control.Control> {

    private String mask;
    private String displayFormatString;
    private boolean noDisplayScaleZero;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("mask", mask);
        control.put("displayFormatString", displayFormatString);
        control.put("noDisplayScaleZero", noDisplayScaleZero);
        return control;
    }
}
