/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.model.hies;

import java.io.Serializable;

/**
 * Answer of an application's version service: whether the call succeeded and whether the
 * application still runs the old import/export version.
 */
public class HRHiesVersionResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean sucess;
    private boolean oldVersionFlag;

    public HRHiesVersionResp(boolean sucess, boolean oldVersionFlag) {
        this.sucess = sucess;
        this.oldVersionFlag = oldVersionFlag;
    }

    public boolean isSucess() { return sucess; }
    public boolean isOldVersionFlag() { return oldVersionFlag; }
}
