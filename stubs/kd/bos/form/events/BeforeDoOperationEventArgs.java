/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** An operation is about to run; the source is the operation object. A plug-in may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
