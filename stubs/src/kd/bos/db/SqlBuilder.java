/* Stand-in of the host platform API (kd.bos): SQL text with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** Appends " field IN (?, ...) "; an empty list matches nothing. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" IN (");
        if (values.isEmpty()) {
            sql.append("NULL");
        }
        String sep = "";
        for (Object v : values) {
            sql.append(sep).append('?');
            params.add(v);
            sep = ", ";
        }
        sql.append(") ");
        return this;
    }

    /** Internal. */
    public String getSql() {
        return sql.toString();
    }

    /** Internal. */
    public List<Object> getParams() {
        return params;
    }
}
