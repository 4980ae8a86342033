/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Operation plug-ins add the validators of an operation here. */
public class AddValidatorsEventArgs {

    private final List<Object> validators = new ArrayList<>();

    public List<Object> getValidators() {
        return validators;
    }

    public void addValidator(Object validator) {
        validators.add(validator);
    }
}
