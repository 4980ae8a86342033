/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The field control rules of a user on a form, one entry per organisation scope. */
public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
