package host;

import java.util.ArrayList;
import java.util.List;

/** Stand-in internal: a piece of SQL with its parameters. */
public class SqlPart {
    public final String sql;
    public final List<Object> params;

    public SqlPart(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params == null ? new ArrayList<>() : params;
    }
}
