/*
 * Keeps one in-memory H2 connection, opened on first use and then filled from the schema.sql and
 * host.sql classpath scripts where they exist, and offers SQL helpers over it: reset drops all
 * objects, calls Orm.clear and AppCache.clearAll, and reruns those scripts; update, rows and meta
 * rethrow SQL errors with the statement text appended; createTable and insert build tables with
 * numbered names from a RowMeta.
 */
package host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.cache.AppCache;

/** Stand-in internal: the one in-memory H2 database that holds all data, and SQL helpers. */
public class H2 {
    private static final String URL = "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static Connection conn;

    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection(URL, "sa", "");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            load();
        }
        return conn;
    }

    private static void load() {
        for (String script : new String[]{"schema.sql", "host.sql"}) {
            if (H2.class.getClassLoader().getResource(script) != null) {
                runScript(script);
            }
        }
    }

    /** Runs a SQL file: a classpath resource, else a file path. */
    public static void runScript(String classpathOrFilePath) {
        try (InputStream res = H2.class.getClassLoader().getResourceAsStream(classpathOrFilePath);
             InputStream in = res != null ? res : Files.newInputStream(Path.of(classpathOrFilePath));
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(conn(), reader);
        } catch (Exception e) {
            throw new IllegalStateException("script " + classpathOrFilePath + ": " + e.getMessage(), e);
        }
    }

    /** Drops everything and reloads schema.sql and host.sql; empties the app caches. */
    public static synchronized void reset() {
        update("DROP ALL OBJECTS", List.of());
        Orm.clear();
        AppCache.clearAll();
        load();
    }

    /** A new table name for the stand-in's own data (DataSetBuilder, caches). */
    public static String newTable(String prefix) {
        return prefix + "_" + SEQ.incrementAndGet();
    }

    public static String quote(String name) {
        return '"' + name.toLowerCase().replace("\"", "\"\"") + '"';
    }

    public static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, param(params.get(i)));
        }
        return ps;
    }

    private static Object param(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return v instanceof Character || v instanceof Enum ? v.toString() : v;
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    /** Runs a query; each row as an array of values. */
    public static List<Object[]> rows(String sql, List<Object> params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    Object v = rs.getObject(i + 1);
                    // DECFLOAT drops trailing zeros (100 comes as 1E+2)
                    row[i] = v instanceof java.math.BigDecimal && ((java.math.BigDecimal) v).scale() < 0
                            ? ((java.math.BigDecimal) v).setScale(0) : v;
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    /** The fields (lower-case names, types) of a query, without running it. */
    public static RowMeta meta(String sql) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ResultSetMetaData md = ps.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), type(md.getColumnType(i + 1)));
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    private static DataType type(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    /** Creates a new table with the given fields; gives its name. */
    public static String createTable(String prefix, RowMeta meta) {
        String table = newTable(prefix);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        String sep = "";
        for (Field f : meta.getFields()) {
            sql.append(sep).append(quote(f.getName())).append(' ').append(f.getDataType().getSqlType());
            sep = ", ";
        }
        update(sql.append(')').toString(), List.of());
        return table;
    }

    /** Inserts rows into a table, values by position. */
    public static void insert(String table, int columns, List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        String sql = "INSERT INTO " + table + " VALUES (" + "?, ".repeat(columns).replaceAll(", $", "") + ")";
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < columns; i++) {
                    ps.setObject(i + 1, param(i < row.length ? row[i] : null));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + "\nSQL: " + sql, e);
        }
    }

}
