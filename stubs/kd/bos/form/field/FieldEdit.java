/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Base of the field editors: a control bound to a field; entryKey names the entry when the field is an entry column. */
public class FieldEdit extends Control {

    private String entryKey;

    public FieldEdit() {
    }

    /** Key of the entry the field belongs to, or null for a header field. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
