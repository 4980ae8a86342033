/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

/** A label; it can be clicked like a button. */
public class Label extends Control {

    public Label() {
    }
}
