/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * State flags of a data entity: whether it was loaded from the store, whether a user changed it.
 */
public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    private boolean bizChanged;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
