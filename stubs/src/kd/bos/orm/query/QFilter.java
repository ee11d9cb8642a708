/* Stand-in of the host platform API (kd.bos): a query condition; the stand-in's ORM turns it into SQL with parameters. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import host.OrmContext;
import host.SqlPart;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    /** Each joined condition: {"AND" or "OR", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    /** With valueIsField, value is the name of a field to compare with. */
    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.valueIsField = valueIsField;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"OR", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return "".equals(value) ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(value));
    }

    /** Internal: the condition as SQL over the context's tables. */
    public SqlPart toSql(OrmContext ctx) {
        List<Object> params = new ArrayList<>();
        String col = ctx.column(property);
        String op = cp.trim().toLowerCase();
        String sql;
        switch (op) {
            case "=": case "!=": case "<>": case ">": case ">=": case "<": case "<=":
                if (valueIsField) {
                    sql = col + " " + op + " " + ctx.column((String) value);
                } else if (value == null) {
                    sql = "=".equals(op) ? col + " IS NULL" : "<>".equals(op) || "!=".equals(op) ? col + " IS NOT NULL" : "1=0";
                } else {
                    sql = col + " " + op + " ?";
                    params.add(value);
                }
                break;
            case "in": case "not in":
                List<Object> list = values(value);
                params.addAll(list);
                sql = list.isEmpty() ? ("in".equals(op) ? "1=0" : "1=1")
                        : col + ("in".equals(op) ? " IN (" : " NOT IN (") + "?, ".repeat(list.size()).replaceAll(", $", ")");
                break;
            case "like": case "not like": case "ftlike":
                sql = col + ("not like".equals(op) ? " NOT LIKE ?" : " LIKE ?");
                params.add("ftlike".equals(op) ? "%" + value + "%" : value);
                break;
            case "is null": case "is not null":
                sql = col + " " + op.toUpperCase();
                break;
            default:
                throw new IllegalArgumentException("unknown QFilter operator " + cp);
        }
        for (Object[] nest : nests) {
            SqlPart other = ((QFilter) nest[1]).toSql(ctx);
            sql = "(" + sql + ") " + nest[0] + " (" + other.sql + ")";
            params.addAll(other.params);
        }
        return new SqlPart("(" + sql + ")", params);
    }

    /** Reads like "id = -1": property, operator, value. */
    @Override
    public String toString() {
        String text = property + " " + cp;
        if (!cp.trim().toLowerCase().startsWith("is ")) {
            text += " " + (valueIsField || !(value instanceof String) ? format(value) : "'" + value + "'");
        }
        for (Object[] nest : nests) {
            text += " " + nest[0] + " " + nest[1];
        }
        return text;
    }

    private static String format(Object value) {
        return value instanceof Collection || (value != null && value.getClass().isArray())
                ? values(value).stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")")) : String.valueOf(value);
    }
}
