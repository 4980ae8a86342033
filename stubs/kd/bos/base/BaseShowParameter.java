/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Parameter that opens a data form on one record: adds the record's primary key. */
public class BaseShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
