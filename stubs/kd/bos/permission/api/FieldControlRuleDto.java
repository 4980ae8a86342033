/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A field control rule for a main organisation (and optionally its sub-organisations). */
public class FieldControlRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId = new ArrayList<>();
    private FieldControlRule fieldControlRule;

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
