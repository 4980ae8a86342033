/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * A multi-language text field: its value is an OrmLocaleValue (property type ILocaleString).
 */
public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        super();
        setPropertyType(ILocaleString.class);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return new OrmLocaleValue();
    }
}
