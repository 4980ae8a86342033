/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.db;

import java.sql.ResultSet;

/** Reads a JDBC result set into a value. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
