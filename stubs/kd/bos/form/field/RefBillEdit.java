/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of a bill-reference field. */
public class RefBillEdit extends FieldEdit {

    public RefBillEdit() {
    }
}
