/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form;

import java.io.Serializable;

/**
 * A close callback addressed to a page (by page id) together with the data returned to it; used
 * to call a parent page's closedCallBack from outside the closing view (background tasks).
 */
public class CloseCallBackWraper implements Serializable {
    private static final long serialVersionUID = 1L;

    private String pageId;
    private CloseCallBack closeCallBack;
    private String sourcePageId;
    private boolean closedByUser;
    private Object returnData;

    /**
     * @param pageId        page that receives the callback
     * @param closeCallBack plug-in class and action id
     * @param sourcePageId  page that closed (may be null)
     * @param closedByUser  whether the closing page was closed by the user
     */
    public CloseCallBackWraper(String pageId, CloseCallBack closeCallBack, String sourcePageId, boolean closedByUser) {
        this.pageId = pageId;
        this.closeCallBack = closeCallBack;
        this.sourcePageId = sourcePageId;
        this.closedByUser = closedByUser;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
