/* Host runner internals (not host API): a form's definition, read from classpath forms/FORM.form. */
package host;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Line format ('#' starts a comment):
 * <pre>
 * caption TEXT
 * plugin CLASS                  (repeatable; form plugins in order)
 * query CLASS                   (the report's query plugin: the form is a report)
 * provider CLASS                (a light-analysis data provider)
 * filtergrid ENTITY             (the common filter grid filtergridap and its entity)
 * field KEY KIND [ARG] [=DEFAULT (the rest of the line)]   KIND basedata|mulbasedata ENTITY, combo ITEMS, checkbox, text
 * sortentry ITEMS               (entry sortentry: ordfield combo with ITEMS, ordtype ASC/DESC)
 * col KEY TYPE CAPTION [hide] [link]   TYPE text|amount|decimal|qty|integer|date|checkbox|basedata:ENTITY
 * group KEY CAPTION ... end     (a column group)
 * </pre>
 * ITEMS is value:name,value:name,...
 */
public final class FormDef {
    public String id;
    public String caption = "";
    public final String app = "fa";
    public final List<String> plugins = new ArrayList<>();
    public String query;
    public String provider;
    public String filterGrid;
    public final List<FieldDef> fields = new ArrayList<>();
    public List<ValueMapItem> sortItems;
    public final List<ColDef> columns = new ArrayList<>();

    public static final class FieldDef {
        public String key;
        public String kind;
        public String entity;
        public List<ValueMapItem> items;
        public String defaultValue;
    }

    public static final class ColDef {
        public String key;
        public String type;
        public String caption;
        public boolean hide;
        public boolean link;
        public List<ColDef> children;

        public String entity() {
            return type != null && type.startsWith("basedata:") ? type.substring(9) : null;
        }
    }

    public boolean isReport() {
        return query != null;
    }

    public FieldDef field(String key) {
        for (FieldDef f : fields) {
            if (f.key.equals(key)) {
                return f;
            }
        }
        return null;
    }

    /** The definition of a form, or null if there is none. */
    public static FormDef load(String formId) {
        InputStream in = FormDef.class.getClassLoader().getResourceAsStream("forms/" + formId + ".form");
        if (in == null) {
            return null;
        }
        FormDef def = new FormDef();
        def.id = formId;
        List<ColDef> group = null;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                switch (t[0]) {
                    case "caption": def.caption = line.substring(8).trim(); break;
                    case "plugin": def.plugins.add(t[1]); break;
                    case "query": def.query = t[1]; break;
                    case "provider": def.provider = t[1]; break;
                    case "filtergrid": def.filterGrid = t[1]; break;
                    case "sortentry": def.sortItems = items(t[1]); break;
                    case "field": def.fields.add(field(t, line)); break;
                    case "group": {
                        ColDef g = col(t, true);
                        (group == null ? def.columns : group).add(g);
                        group = g.children;
                        break;
                    }
                    case "end": group = null; break;
                    case "col": (group == null ? def.columns : group).add(col(t, false)); break;
                    default: throw new IllegalArgumentException("forms/" + formId + ".form: " + line);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return def;
    }

    private static FieldDef field(String[] t, String line) {
        FieldDef f = new FieldDef();
        f.key = t[1];
        f.kind = t[2];
        for (int i = 3; i < t.length; i++) {
            if (t[i].startsWith("=")) {
                f.defaultValue = line.substring(line.indexOf(" =") + 2).trim();
                break;
            } else if ("combo".equals(f.kind)) {
                f.items = items(t[i]);
            } else {
                f.entity = t[i];
            }
        }
        return f;
    }

    private static ColDef col(String[] t, boolean group) {
        ColDef c = new ColDef();
        c.key = t[1];
        int i = 2;
        if (group) {
            c.children = new ArrayList<>();
        } else {
            c.type = t[i++];
        }
        c.caption = i < t.length ? t[i++] : c.key;
        for (; i < t.length; i++) {
            if (t[i].equals("hide")) {
                c.hide = true;
            } else if (t[i].equals("link")) {
                c.link = true;
            }
        }
        return c;
    }

    private static List<ValueMapItem> items(String text) {
        List<ValueMapItem> list = new ArrayList<>();
        for (String item : text.split(",")) {
            String[] kv = item.split(":", 2);
            list.add(new ValueMapItem(kv[0], new LocaleString(kv.length > 1 ? kv[1] : kv[0])));
        }
        return list;
    }

    /** Fresh report columns as the definition gives them. */
    public List<AbstractReportColumn> newColumns() {
        return newColumns(columns);
    }

    private static List<AbstractReportColumn> newColumns(List<ColDef> defs) {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (ColDef d : defs) {
            AbstractReportColumn c;
            if (d.children != null) {
                ReportColumnGroup g = new ReportColumnGroup();
                g.getChildren().addAll(newColumns(d.children));
                c = g;
            } else {
                ReportColumn rc = new ReportColumn();
                rc.setFieldType(d.entity() != null ? "basedata" : d.type);
                rc.setHide(d.hide);
                c = rc;
            }
            c.setFieldKey(d.key);
            c.setCaption(new LocaleString(d.caption));
            list.add(c);
        }
        return list;
    }

    /** The leaf column definition of a key, searching groups too. */
    public ColDef colDef(String key) {
        return colDef(columns, key);
    }

    private static ColDef colDef(List<ColDef> defs, String key) {
        for (ColDef d : defs) {
            ColDef found = d.children != null ? colDef(d.children, key) : d.key.equalsIgnoreCase(key) ? d : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
