/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The new display name of a field, returned by the rename-field dialog.
 */
public class ModifyFieldNameBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldAlias;
    private LocaleString name;

    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
}
