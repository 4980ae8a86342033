/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** createNewData: the new data entity a plug-in supplied itself (none, so the view makes it). */
public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}
