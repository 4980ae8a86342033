/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.db;

import java.util.ArrayList;

import kd.bos.algo.DataSet;

/** Raw SQL on a route: query with a result-set handler, execute, update, query into a DataSet. */
public class DB {

    /** Runs the query with positional parameters (values or SqlParameter) and hands the result set to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // TODO behaviour: run on the embedded H2 store and pass its ResultSet to the handler
        return null;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        // TODO behaviour: run on the embedded H2 store
        return false;
    }

    /** Returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        // TODO behaviour: run on the embedded H2 store
        return 0;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        // TODO behaviour: read the rows from the embedded H2 store
        return new DataSet(new String[0], new ArrayList<Object[]>());
    }
}
