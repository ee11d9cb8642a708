/* Stand-in of the host platform API (kd.bos): a data set; here each DataSet is a SELECT over the stand-in's H2 database and each operation wraps it in another SELECT (its rows go to a table of their own once that nests deep or grows long). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.ArrayRow;
import host.Expr;
import host.H2;

public class DataSet implements Iterator<Row>, Iterable<Row> {
    /** SELECTs wrapped round each other before the rows go to a table: H2's planning time about doubles per level. */
    private static final int MAX_DEPTH = 3;
    private final String sql;
    private final List<Object> params;
    private final int depth;
    private RowMeta meta;
    private Iterator<Row> rows;

    /** Internal: a DataSet over the given SELECT with its parameters. */
    public DataSet(String selectSql, List<Object> params) {
        this(selectSql, params, 0);
    }

    /** Internal: a DataSet over a SELECT that wraps others this many levels deep. */
    DataSet(String selectSql, List<Object> params, int depth) {
        this.sql = selectSql;
        this.params = params;
        this.depth = depth;
    }

    /** Internal. */
    int depth() {
        return depth;
    }

    /** Internal. */
    public String sql() {
        return sql;
    }

    /** Internal. */
    public List<Object> params() {
        return params;
    }

    /** Internal: this, or its rows in a table once its SELECT is nested deep or long, before another wraps it. */
    DataSet flat() {
        return depth >= MAX_DEPTH || sql.length() > 3000 ? materialize() : this;
    }

    private DataSet wrap(String select, String tail) {
        DataSet src = flat();
        return new DataSet("SELECT " + select + " FROM (" + src.sql + ") t" + tail, new ArrayList<>(src.params),
                src.depth + 1);
    }

    /**
     * Internal: the rows as they are now, in a table of their own (join inputs, and a SELECT nested deep or
     * grown long), so that H2 is not handed deeply nested SELECTs.
     */
    public DataSet materialize() {
        if (sql.startsWith("SELECT * FROM algo_")) {
            return this;
        }
        String table = H2.newTable("algo_tmp");
        H2.update("CREATE TABLE " + table + " AS SELECT * FROM (" + sql + ") t", params);
        DataSet ds = new DataSet("SELECT * FROM " + table + " ORDER BY _ROWID_", new ArrayList<>());
        ds.meta = meta;
        return ds;
    }

    static String field(String name) {
        return H2.quote(name);
    }

    public RowMeta getRowMeta() {
        if (meta == null) {
            meta = H2.meta(sql);
        }
        return meta;
    }

    @Override
    public boolean hasNext() {
        if (rows == null) {
            RowMeta m = getRowMeta();
            rows = H2.rows(sql, params).stream().map(v -> (Row) new ArrayRow(m, v)).iterator();
        }
        return rows.hasNext();
    }

    @Override
    public Row next() {
        hasNext();
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        DataSet copy = new DataSet(sql, params, depth);
        copy.meta = meta;
        return copy;
    }

    public boolean isEmpty() {
        return H2.rows("SELECT 1 FROM (" + sql + ") t LIMIT 1", params).isEmpty();
    }

    public DataSet select(String fields) {
        return select(Expr.split(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        return wrap(Arrays.stream(fields).map(f -> {
            String[] item = Expr.item(f, DataSet::field);
            return item[0] + " AS " + field(item[1]);
        }).collect(Collectors.joining(", ")), "");
    }

    public DataSet filter(String expr) {
        return wrap("*", " WHERE " + Expr.sql(expr, DataSet::field));
    }

    /** Sets the given fields (name to SQL): an existing one is replaced in place, a new one appended. */
    private DataSet withFields(Map<String, String> added) {
        Map<String, String> items = new LinkedHashMap<>();
        for (String name : getRowMeta().getFieldNames()) {
            items.put(name, field(name));
        }
        added.forEach((name, expr) -> items.put(name.toLowerCase(), expr + " AS " + field(name)));
        return wrap(items.isEmpty() ? "*" : String.join(", ", items.values()), "");
    }

    public DataSet addField(String expr, String alias) {
        return withFields(Map.of(alias, Expr.sql(expr, DataSet::field)));
    }

    public DataSet addNullField(String... fields) {
        Map<String, String> added = new LinkedHashMap<>();
        for (String f : fields) {
            added.put(f, "NULL");
        }
        return withFields(added);
    }

    public DataSet removeFields(String... fields) {
        List<String> removed = Arrays.stream(fields).map(String::toLowerCase).collect(Collectors.toList());
        return wrap(Arrays.stream(getRowMeta().getFieldNames()).filter(n -> !removed.contains(n))
                .map(DataSet::field).collect(Collectors.joining(", ")), "");
    }

    public DataSet orderBy(String[] fields) {
        return wrap("*", " ORDER BY " + Arrays.stream(fields).map(f -> Expr.order(f, DataSet::field))
                .collect(Collectors.joining(", ")));
    }

    public DataSet top(int n) {
        return wrap("*", " LIMIT " + n);
    }

    public DataSet union(DataSet other) {
        DataSet a = flat();
        DataSet b = other.flat();
        List<Object> all = new ArrayList<>(a.params);
        all.addAll(b.params);
        return new DataSet("SELECT * FROM (" + a.sql + ") t UNION ALL SELECT * FROM (" + b.sql + ") t", all,
                Math.max(a.depth, b.depth) + 1);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public CachedDataSet cache(CacheHint hint) {
        String table = materialize().sql.substring("SELECT * FROM ".length()).replace(" ORDER BY _ROWID_", "");
        return new CachedDataSet(table);
    }
}
