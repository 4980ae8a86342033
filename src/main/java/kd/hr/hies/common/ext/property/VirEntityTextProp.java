/*
 * Text property with one extra boolean flag, isVirField, that marks it as a field of a virtual
 * entity.
 */
package kd.hr.hies.common.ext.property;

import kd.bos.entity.property.TextProp;

/**
 * 虚拟实体字段加上一个标识位
 */
public class VirEntityTextProp extends TextProp {
    private static final long serialVersionUID = -7273296035372602174L;

    /**
     * Starts as false and changes only through setVirField.
     */
    private boolean isVirField;

    public boolean isVirField() {
        return isVirField;
    }

    public void setVirField(boolean virField) {
        isVirField = virField;
    }
}
