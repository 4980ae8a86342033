/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

/** A control showing an HTML fragment (the project sets it with setConent). */
public class Html extends Control {

    private String conent;

    public Html() {
    }

    public void setConent(String conent) {
        this.conent = conent;
    }
}
