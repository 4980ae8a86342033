/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.db;

import java.io.Serializable;

/** Names the database a statement runs on ("meta" for metadata tables, "hmp" for HR tables...). */
public class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && java.util.Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey == null ? 0 : routeKey.hashCode();
    }

    @Override
    public String toString() {
        return "DBRoute(" + routeKey + ")";
    }
}
