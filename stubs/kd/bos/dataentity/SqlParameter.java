/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity;

import java.io.Serializable;

/**
 * A named SQL parameter: name (e.g. ":FNUMBER"), java.sql.Types code and value.
 */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int dbType;
    private Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
