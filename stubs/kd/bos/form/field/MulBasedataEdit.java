/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of a multi-select base-data field. */
public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit() {
    }
}
