/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of an integer field. */
public class IntegerEdit extends FieldEdit {

    public IntegerEdit() {
    }
}
