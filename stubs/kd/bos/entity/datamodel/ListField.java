/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;

/** A field shown in a list: the entity property it comes from and its column description. */
public class ListField {
    private IDataEntityProperty srcFieldProp;
    private AbstractColumnDesc columnDesc;

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The column description used to format this field for rows of rowType. */
    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        // TODO behaviour: build the column description from the field's property
        return columnDesc;
    }
}
