/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** A child form opened with a CloseCallBack was closed: the callback's action id and the data it returned. */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
