/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of a date field. */
public class DateEdit extends FieldEdit {

    public DateEdit() {
    }
}
