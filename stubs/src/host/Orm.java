/*
 * Maps entity keys onto H2 tables and reads each table's schema once per name, caching its
 * columns, reference columns and entry child tables in a shared concurrent map until clear empties
 * it. select builds a SQL string and parameter list through an OrmContext, which adds a join for
 * each dotted field path. query runs that SQL into flat DynamicObjects named after the result
 * columns. load selects the matching ids and builds whole objects through loadById. Each object
 * carries every column, a Ref plus an _id value for each reference column, and each entry as a
 * collection of child rows read by parentid in id order.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in internal: the ORM over H2. An entity is a table, a field a column; references (REFERENCES) and entries
 * (child tables entity_entry with parentid) are read from INFORMATION_SCHEMA once per table.
 */
public final class Orm {
    private static final Map<String, Table> TABLES = new ConcurrentHashMap<>();

    /** What the ORM knows of one table. */
    public static final class Table {
        public final String name;
        public final List<String> columns = new ArrayList<>();
        /** reference column to referenced table */
        public final Map<String, String> refs = new LinkedHashMap<>();
        /** entry name to child table */
        public final Map<String, String> entries = new LinkedHashMap<>();
        final DynamicObjectType type;

        Table(String name) {
            this.name = name;
            for (Object[] r : H2.rows("SELECT column_name FROM information_schema.columns WHERE table_schema = 'public'"
                    + " AND table_name = ? ORDER BY ordinal_position", List.of(name))) {
                columns.add(((String) r[0]).toLowerCase());
            }
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("no entity (table) " + name);
            }
            String fks = "SELECT k.table_name, k.column_name, u.table_name FROM information_schema.referential_constraints c"
                    + " JOIN information_schema.key_column_usage k ON k.constraint_schema = c.constraint_schema"
                    + " AND k.constraint_name = c.constraint_name"
                    + " JOIN information_schema.table_constraints u ON u.constraint_schema = c.unique_constraint_schema"
                    + " AND u.constraint_name = c.unique_constraint_name WHERE ";
            for (Object[] r : H2.rows(fks + "k.table_name = ?", List.of(name))) {
                refs.put(((String) r[1]).toLowerCase(), ((String) r[2]).toLowerCase());
            }
            for (Object[] r : H2.rows(fks + "u.table_name = ? AND k.column_name = 'parentid'", List.of(name))) {
                String child = ((String) r[0]).toLowerCase();
                if (child.startsWith(name + "_")) {
                    entries.put(child.substring(name.length() + 1), child);
                }
            }
            type = new DynamicObjectType(name);
            columns.forEach(c -> type.registerProperty(new DynamicProperty(c)));
            entries.keySet().forEach(e -> type.registerProperty(new DynamicProperty(e)));
        }
    }

    public static Table table(String name) {
        return TABLES.computeIfAbsent(name, Table::new);
    }

    /** The table of an entity key ("a.b", an entry entity, is the table a_b). */
    public static String tableName(String entity) {
        return entity.trim().toLowerCase().replace('.', '_');
    }

    static void clear() {
        TABLES.clear();
    }

    /** SELECT of fields ("a, b.c as x, 1 as y") over an entity, with filters (AND) and order. */
    public static SqlPart select(String entity, String fields, QFilter[] filters, String orderBy) {
        OrmContext ctx = new OrmContext(tableName(entity));
        String items = Expr.split(fields).stream().map(f -> {
            String[] item = Expr.item(f, ctx::column);
            return item[0] + " AS " + H2.quote(item[1]);
        }).collect(Collectors.joining(", "));
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    SqlPart part = f.toSql(ctx);
                    where.add(part.sql);
                    params.addAll(part.params);
                }
            }
        }
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY "
                + Expr.split(orderBy).stream().map(o -> Expr.order(o, ctx::column)).collect(Collectors.joining(", "));
        return new SqlPart("SELECT " + items + " FROM " + ctx.from()
                + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where)) + order, params);
    }

    /** Plain rows: one DynamicObject per row, keyed by the select's names. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        SqlPart q = select(entity, fields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(tableName(entity));
        String[] names = H2.meta(q.sql).getFieldNames();
        for (String n : names) {
            type.registerProperty(new DynamicProperty(n));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : H2.rows(q.sql, q.params)) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row[i]);
            }
            result.add(o);
        }
        return result;
    }

    /** Whole objects of the rows that pass the filters, in id order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        String table = tableName(entity);
        SqlPart q = select(entity, "id", filters, "id");
        Set<Object> ids = new LinkedHashSet<>();
        H2.rows(q.sql, q.params).forEach(r -> ids.add(r[0]));
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            result.add(loadById(table, ((Number) id).longValue()));
        }
        return result;
    }

    /**
     * One whole object, or null: each column; a reference x as the referenced object (loaded on first use) and
     * x_id as its id; each entry as a collection of its rows.
     */
    public static DynamicObject loadById(String tableName, long id) {
        List<Object[]> rows = H2.rows("SELECT * FROM " + tableName + " WHERE id = ?", List.of(id));
        return rows.isEmpty() ? null : toObject(table(tableName), rows.get(0));
    }

    private static DynamicObject toObject(Table t, Object[] values) {
        DynamicObject o = new DynamicObject(t.type);
        for (int i = 0; i < t.columns.size(); i++) {
            String col = t.columns.get(i);
            Object v = values[i];
            String ref = t.refs.get(col);
            if (ref == null) {
                o.set(col, v);
            } else {
                o.set(col, v == null ? null : new Ref(ref, ((Number) v).longValue()));
                o.set(col + "_id", v == null ? 0L : v);
            }
        }
        t.entries.forEach((entry, child) -> {
            Table ct = table(child);
            DynamicObjectCollection rows = new DynamicObjectCollection(ct.type, o);
            for (Object[] r : H2.rows("SELECT * FROM " + child + " WHERE parentid = ? ORDER BY id", List.of(o.get("id")))) {
                rows.add(toObject(ct, r));
            }
            o.set(entry, rows);
        });
        return o;
    }
}
