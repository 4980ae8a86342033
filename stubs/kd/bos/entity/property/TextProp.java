/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A text field (String, NVARCHAR column); new objects hold "".
 */
public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int maxLenth;
    private int minLenth;

    public TextProp() {
        super();
        setPropertyType(String.class);
        setDbType(Types.NVARCHAR);
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return getPropertyType() == String.class ? "" : super.createDefaultValue(owner);
    }
}
