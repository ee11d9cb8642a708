/* Stand-in of the host platform API (kd.bos): join of two DataSets (SQL join; FULL as a LEFT join plus the right rows without a match). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left.materialize();
        this.right = right.materialize();
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add("l." + DataSet.field(leftField) + " = r." + DataSet.field(rightField));
        return this;
    }

    private String resolve(String name, boolean leftFirst) {
        boolean inLeft = left.getRowMeta().getFieldIndex(name) >= 0;
        boolean inRight = right.getRowMeta().getFieldIndex(name) >= 0;
        return (inLeft && (leftFirst || !inRight) ? "l." : inRight ? "r." : leftFirst ? "l." : "r.") + DataSet.field(name);
    }

    private void add(String[] fields, boolean leftFirst) {
        for (String f : fields) {
            String[] item = Expr.item(f, n -> resolve(n, leftFirst));
            items.add(item[0] + " AS " + DataSet.field(item[1]));
        }
    }

    public JoinDataSet select(String[] fields) {
        add(fields, true);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        add(leftFields, true);
        add(rightFields, false);
        return this;
    }

    public DataSet finish() {
        if (items.isEmpty()) {
            Set<String> names = new LinkedHashSet<>(Arrays.asList(left.getRowMeta().getFieldNames()));
            select(names.toArray(new String[0]), Arrays.stream(right.getRowMeta().getFieldNames())
                    .filter(n -> !names.contains(n)).toArray(String[]::new));
        }
        String select = "SELECT " + String.join(", ", items) + " FROM ";
        String on = " ON " + (conditions.isEmpty() ? "1=1" : String.join(" AND ", conditions));
        List<Object> params = new ArrayList<>(left.params());
        params.addAll(right.params());
        if (type == JoinType.LEFT) {
            return new DataSet(select + "(" + left.sql() + ") l LEFT JOIN (" + right.sql() + ") r" + on, params, 1);
        }
        String marked = "(SELECT TRUE AS \"#m\", x.* FROM (" + left.sql() + ") x) l";
        String sql = select + marked + " LEFT JOIN (" + right.sql() + ") r" + on + " UNION ALL "
                + select + marked + " RIGHT JOIN (" + right.sql() + ") r" + on + " WHERE l.\"#m\" IS NULL";
        List<Object> twice = new ArrayList<>(params);
        twice.addAll(params);
        return new DataSet(sql, twice, 2);
    }
}
