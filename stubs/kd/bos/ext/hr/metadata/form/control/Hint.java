/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

/** A hint panel showing a text (the project sets it with setConent). */
public class Hint extends Control {

    private String conent;

    public Hint() {
    }

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
