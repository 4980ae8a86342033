/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;

/** A field shown in a list: its key, the entity property it comes from and its column description. */
public class ListField {
    private String key;
    private IDataEntityProperty srcFieldProp;
    private AbstractColumnDesc columnDesc;

    public ListField() {
    }

    public ListField(String key, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** The column description used to format this field for rows of rowType. */
    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        // TODO behaviour: build the column description from the field's property
        return columnDesc;
    }

    public void setColumnDesc(AbstractColumnDesc columnDesc) {
        this.columnDesc = columnDesc;
    }
}
