/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.OrmStore;

/**
 * Raw SQL on a route: query with a result-set handler, execute, update, query into a DataSet.
 * <p>
 * All routes share one embedded in-memory H2 database, which the ORM side (OrmStore) uses too.
 * When it starts, the classpath script metadata/host-tables.sql makes the host's own tables and
 * the tables of every entity definition on the classpath are made. reset() empties it.
 * Parameters bind by position; a SqlParameter binds its value.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:hies_store;DB_CLOSE_DELAY=-1";

    /**
     * One connection is shared by every caller, and the synchronized methods run statements one at
     * a time, where the platform takes pooled connections.
     */
    private static Connection connection;

    /** The store's connection (the database is made and filled with its tables on first use). */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL, "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the embedded H2 store", e);
            }
            init();
        }
        return connection;
    }

    /** Drops every table and row, then makes the tables again (for tests). */
    public static synchronized void reset() {
        Connection c = getConnection();
        try (Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot reset the embedded H2 store", e);
        }
        OrmStore.forgetTables();
        init();
    }

    private static void init() {
        String script = readResource("metadata/host-tables.sql");
        if (script != null) {
            for (String statement : script.split(";")) {
                String sql = stripComments(statement).trim();
                if (!sql.isEmpty()) {
                    execute(null, sql);
                }
            }
        }
        OrmStore.createClasspathTables();
    }

    private static String stripComments(String sql) {
        StringBuilder sb = new StringBuilder();
        for (String line : sql.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    private static String readResource(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DB.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }

    /** Runs the query with positional parameters (values or SqlParameter) and hands the result set to the handler. */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Returns the number of rows changed. */
    public static synchronized int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /** The rows read at once; column names are the result's column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = plain(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        });
    }

    /** A column value as a plain Java value (a CLOB as its text, a timestamp as a Date). */
    public static Object plain(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return value;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, bindValue(params[i]));
            }
        }
        return ps;
    }

    private static Object bindValue(Object p) {
        Object v = p;
        if (p instanceof SqlParameter) {
            v = ((SqlParameter) p).getValue();
        } else if (p instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) p).getValue();
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        return v;
    }
}
