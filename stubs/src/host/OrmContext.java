/*
 * Turns dotted field paths into aliased column references for one query, adding one LEFT JOIN per
 * distinct path prefix (t1, t2 and so on in first-use order), so from must be called after every
 * column call.
 */
package host;

import java.util.HashMap;
import java.util.Map;

/** Stand-in internal: the tables of one ORM query; each dotted path step becomes a LEFT JOIN (shared per path). */
public class OrmContext {
    private final String root;
    private final Map<String, String> aliases = new HashMap<>();
    private final StringBuilder joins = new StringBuilder();

    public OrmContext(String rootTable) {
        this.root = rootTable;
        Orm.table(rootTable);
    }

    /** The SQL column of a field path ("org", "org.name", "realcard.assetcat.applytype", "detail_entry.fincard"). */
    public String column(String path) {
        String[] segs = path.trim().toLowerCase().split("\\.");
        String alias = "t0";
        Orm.Table table = Orm.table(root);
        String prefix = "";
        for (int i = 0; i < segs.length - 1; i++) {
            String s = segs[i];
            String ref = table.refs.get(s);
            if (ref != null && i == segs.length - 2 && "id".equals(segs[i + 1])) {
                return alias + "." + H2.quote(s);
            }
            String child = ref == null ? table.entries.get(s) : null;
            if (ref == null && child == null) {
                throw new IllegalArgumentException("no reference or entry " + s + " in " + table.name + " (field " + path + ")");
            }
            prefix += "." + s;
            String a = aliases.get(prefix);
            if (a == null) {
                a = "t" + (aliases.size() + 1);
                aliases.put(prefix, a);
                joins.append(" LEFT JOIN ").append(ref != null ? ref : child).append(' ').append(a).append(" ON ")
                        .append(ref != null ? a + ".\"id\" = " + alias + "." + H2.quote(s) : a + ".\"parentid\" = " + alias + ".\"id\"");
            }
            alias = a;
            table = Orm.table(ref != null ? ref : child);
        }
        String last = segs[segs.length - 1];
        if (!table.columns.contains(last)) {
            throw new IllegalArgumentException("no field " + last + " in " + table.name + " (field " + path + ")");
        }
        return alias + "." + H2.quote(last);
    }

    /** The FROM clause with the joins made so far. */
    public String from() {
        return root + " t0" + joins;
    }
}
