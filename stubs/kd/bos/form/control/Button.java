/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control;

/** A button; its clicks reach the listeners added with addClickListener. */
public class Button extends Control {

    public Button() {
    }
}
