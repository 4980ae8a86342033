/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.db;

import java.io.Serializable;

/** A statement parameter: its label, java.sql.Types code and value. It binds by position. */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
