/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Base of data entities: a primary key value and a state.
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
