/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of a time field. */
public class TimeEdit extends FieldEdit {

    public TimeEdit() {
    }
}
