/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.attachment;

import java.io.Serializable;

/** Parameters of a one-off attachment download URL. */
public class DisposableUrlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNum;
    private String path;
    private String permItem;
    private long pkId;

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }
}
