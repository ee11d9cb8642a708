/* Stand-in of the host platform API (kd.bos): grouping of a DataSet (SQL GROUP BY; no group fields: one row, none for no input). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.Expr;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<String> groups = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source.flat();
        for (String f : fields) {
            String[] item = Expr.item(f, DataSet::field);
            groups.add(item[0]);
            items.add(item[0] + " AS " + DataSet.field(item[1]));
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, Expr.item(field, DataSet::field)[1]);
    }

    public GroupbyDataSet sum(String field, String alias) {
        items.add("SUM(" + Expr.sql(field, DataSet::field) + ") AS " + DataSet.field(alias));
        return this;
    }

    public DataSet finish() {
        return new DataSet("SELECT " + String.join(", ", items) + " FROM (" + source.sql() + ") t"
                + (groups.isEmpty() ? " HAVING COUNT(*) > 0" : " GROUP BY " + String.join(", ", groups)),
                new ArrayList<>(source.params()), source.depth() + 1);
    }
}
