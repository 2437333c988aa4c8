/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Runs SQL on the stand-in's in-memory H2 database {@value #URL}. The tables of the entities whose metadata
 * names one are created before the first statement and kept up to date by the data store.
 */
public final class DB {

    static final String URL = "jdbc:h2:mem:fca;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        EntityTables.ensureAll();
        synchronized (DB.class) {
            try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
                return handler.handle(rs);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("SQL failed: " + sql + " — " + e.getMessage(), e);
            }
        }
    }

    /** Stand-in internal: an update without the table check (used while the tables are made). */
    static synchronized int update(String sql, Object... params) {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " — " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            st.setObject(i + 1, p instanceof Date d && !(p instanceof Timestamp) ? new Timestamp(d.getTime()) : p);
        }
        return st;
    }

    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(URL);
        }
        return connection;
    }
}
