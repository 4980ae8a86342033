/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** createNewData: raised before the view makes the new data entity. */
public class BizDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
