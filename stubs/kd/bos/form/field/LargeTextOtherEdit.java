/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

/** Editor of a large text whose full value lives in a companion ("tag") field. */
public class LargeTextOtherEdit extends TextEdit {

    private String tagFieldKey;

    public LargeTextOtherEdit() {
    }

    /** Key of the field that holds the full text. */
    public String getTagFieldKey() {
        return tagFieldKey;
    }

    public void setTagFieldKey(String tagFieldKey) {
        this.tagFieldKey = tagFieldKey;
    }
}
