/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * Raw SQL on a route with positional ("?") parameters, through kd.bos.db.DB.
 */
public class HRDBUtil {

    /** Runs the query with the parameters and hands the result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }

    /** Runs the update with the parameters; returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return DB.update(route, sql, params);
    }
}
