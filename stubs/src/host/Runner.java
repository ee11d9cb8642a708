/* Host runner (not host API): the program's start; opens a report form as the host would and prints what a user sees. */
package host;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * {@code ./run FORM [options] [field=value ...]}; {@link #run(String...)} gives the printed text (for tests).
 * Each run starts from a fresh database: the schema, host.sql, then the sample data or --data FILE.
 */
public final class Runner {
    static final String USAGE = String.join("\n",
            "usage: ./run FORM [options] [field=value ...]",
            "Opens report form FORM (src/main/resources/forms/FORM.form) as the host would: plugins' registerListener,",
            "afterCreateNewData, beforeBindData, the field values, then the query (FilterInfo from the filter fields,",
            "setOtherEntryFilter, verifyQuery, beforeQuery, queryBatchBy + query per batch, afterCreateColumn, getColumns,",
            "processRowData, setTreeReportList/packageData), then the actions in the order given.",
            "Prints tips and errors as they come, the filter values, changed visibility and lookup filters after the",
            "events, the columns (key, caption, hidden), the rows (visible columns; <x> marks a hyperlink), each form shown",
            "(which is then opened and run in turn).",
            "  field=value       typed into a filter field: a basedata id; comma-separated ids for a multi-select;",
            "                    true/false; a combo or text value (empty clears the field)",
            "  --data FILE       SQL loaded after the schema instead of the sample data (classpath sample.sql)",
            "  --user ID         current user (default: the first user of host_user)",
            "  --org ID          current org (default: the user's first permitted org, else the first org)",
            "  --param k=v       a custom parameter of the form (repeatable)",
            "  --filter \"ENTITY FIELD OP VALUE\"  a row of the common filter grid (repeatable); OP: = != > >= < <= like in;",
            "                    'in' takes comma-separated values; quote text that looks like a number: '01'",
            "  --sort F:ASC|DESC,...  the rows of the sort entry (sortentry)",
            "  --scheme          apply the field values and --sort as a saved filter scheme (afterSetModelValue,",
            "                    loadOtherEntryFilter) instead of typing them",
            "  --op KEY:ROW      deleteentry | moveentryup | moveentrydown on sort entry row ROW (0-based; -1: none selected)",
            "  --rowclick ROW    click sort entry row ROW",
            "  --link ROW        click the hyperlink of report row ROW (0-based, as printed)",
            "  --click ITEM      click toolbar item ITEM (e.g. tool_qing)",
            "  --export          the query plugin's export, its rows printed",
            "  --qing            query with the light-analysis variant (qingQuery) instead of query",
            "  --qingpage N      rows per getData page of a light-analysis form (default 100)",
            "  --f7 FIELD        open the lookup of basedata field FIELD (its filters, then its listeners) or of filter-grid",
            "                    field FIELD (a path such as assetcat.name: the grid's listeners); prints its filters and rows",
            "Actions (--op, --rowclick, --link, --click, --export, --f7) run after the query; a refused query skips --link/--export.");

    private final StringBuilder text = new StringBuilder();
    private final boolean echo;
    private String form;
    private String data;
    private Long user;
    private Long org;
    private String sort;
    private boolean scheme;
    private boolean qing;
    private int qingPage = 100;
    private boolean failed;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<String> filters = new ArrayList<>();
    private final List<String[]> actions = new ArrayList<>();
    private final List<String[]> values = new ArrayList<>();

    private Runner(boolean echo) {
        this.echo = echo;
    }

    public static void main(String[] args) {
        int rc = new Runner(true).execute(args);
        System.out.flush();
        System.exit(rc);
    }

    /** Runs as ./run would and gives what it prints. */
    public static String run(String... args) {
        Runner r = new Runner(false);
        r.execute(args);
        return r.text.toString();
    }

    private void print(String line) {
        text.append(line).append('\n');
        if (echo) {
            System.out.println(line);
        }
    }

    private int execute(String[] args) {
        try {
            parse(args);
        } catch (RuntimeException e) {
            print(e.getMessage() == null ? "" : e.getMessage());
            print(USAGE);
            return 2;
        }
        if (form == null) {
            print(USAGE);
            return 2;
        }
        FormDef def = FormDef.load(form);
        if (def == null) {
            print("no definition of form " + form + " (forms/" + form + ".form)");
            return 2;
        }
        try {
            H2.reset();
            H2.runScript(data == null ? "sample.sql" : data);
        } catch (RuntimeException e) {
            print("cannot load the data: " + e.getMessage());
            return 2;
        }
        long uid = user != null ? user : first("select id from host_user order by id");
        long oid = org != null ? org : first("select orgid from host_userorg where userid = ? order by orgid", uid);
        if (org == null && oid == 0L) {
            oid = first("select id from bos_org order by id");
        }
        RequestContext.get().setCurrUserId(uid);
        RequestContext.get().setOrgId(oid);
        print("user " + uid + ", org " + oid);
        FormShowParameter p = def.isReport() ? new ReportShowParameter() : new FormShowParameter();
        p.setFormId(form);
        params.forEach(p::setCustomParam);
        open(def, p, true);
        return failed ? 1 : 0;
    }

    private static long first(String sql, Object... args) {
        List<Object[]> rows = H2.rows(sql, Arrays.asList(args));
        return rows.isEmpty() || rows.get(0)[0] == null ? 0L : ((Number) rows.get(0)[0]).longValue();
    }

    private void parse(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--")) {
                if (form == null && !a.contains("=")) {
                    form = a;
                } else if (a.contains("=")) {
                    values.add(a.split("=", 2));
                } else {
                    throw new IllegalArgumentException("unexpected argument: " + a);
                }
                continue;
            }
            switch (a) {
                case "--scheme": scheme = true; continue;
                case "--qing": qing = true; continue;
                case "--export": actions.add(new String[]{"export"}); continue;
                case "--help": case "-h": form = null; return;
                default:
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException(a + " needs a value");
            }
            String v = args[++i];
            switch (a) {
                case "--data": data = v; break;
                case "--user": user = Long.valueOf(v); break;
                case "--org": org = Long.valueOf(v); break;
                case "--qingpage": qingPage = Integer.parseInt(v); break;
                case "--param": params.put(v.split("=", 2)[0], v.contains("=") ? v.split("=", 2)[1] : ""); break;
                case "--filter": filters.add(v); break;
                case "--sort": sort = v; break;
                case "--op": actions.add(new String[]{"op", v.split(":")[0], v.split(":")[1]}); break;
                case "--rowclick": actions.add(new String[]{"rowclick", v}); break;
                case "--link": actions.add(new String[]{"link", v}); break;
                case "--click": actions.add(new String[]{"click", v}); break;
                case "--f7": actions.add(new String[]{"f7", v}); break;
                default: throw new IllegalArgumentException("unknown option: " + a);
            }
        }
    }

    // ---------------------------------------------------------------- the form's sequence

    private void open(FormDef def, FormShowParameter param, boolean top) {
        if (param.getAppId() == null) {
            param.setAppId(def.app);
        }
        Consumer<String> out = this::print;
        FormView v = new FormView(def, param, out);
        SessionManager.getCurrent().put(v);
        print("== form " + def.id + (def.caption.isEmpty() ? "" : " " + def.caption) + (top ? "" : " (shown)"));
        for (String cls : def.plugins) {
            AbstractFormPlugin p = newInstance(cls, AbstractFormPlugin.class, "plugin");
            if (p != null) {
                p.setView(v);
                v.plugins.add(p);
            }
        }
        ReportQueryParam link = param instanceof ReportShowParameter ? ((ReportShowParameter) param).getQueryParam() : null;
        if (link != null) {
            v.queryParam.getCustomParam().putAll(link.getCustomParam());
        }
        try {
            EventObject e = new EventObject(v);
            v.plugins.forEach(p -> p.registerListener(e));
            v.plugins.forEach(p -> p.afterCreateNewData(e));
            if (link != null && link.getFilter() != null) {
                v.model.beginInit();
                for (FilterItemInfo item : link.getFilter().getFilterItems()) {
                    if (def.field(item.getPropName()) != null) {
                        v.model.setValue(item.getPropName(), item.getValue());
                    }
                }
                v.model.endInit();
            }
            v.plugins.forEach(p -> p.beforeBindData(e));
            if (top) {
                applyInputs(v);
            }
            printState(v);
            showForms(v);
            if (def.provider != null) {
                runProvider(v);
            }
            boolean queried = false;
            try {
                queried = def.isReport() && query(v, top && qing);
            } catch (Throwable ex) {
                exception(ex);
            }
            showForms(v);
            if (top) {
                for (String[] action : actions) {
                    try {
                        action(v, action, queried);
                    } catch (Throwable ex) {
                        exception(ex);
                    }
                    showForms(v);
                }
            }
        } catch (Throwable ex) {
            exception(ex);
        }
    }

    private void exception(Throwable ex) {
        failed = true;
        Throwable cause = ex instanceof java.lang.reflect.InvocationTargetException ? ex.getCause() : ex;
        print("EXCEPTION: " + cause);
        cause.printStackTrace();
    }

    private <T> T newInstance(String cls, Class<T> type, String what) {
        try {
            return type.cast(Class.forName(cls).getDeclaredConstructor().newInstance());
        } catch (ClassNotFoundException e) {
            print("WARN: " + what + " class " + cls + " is missing; skipped");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<AbstractReportFormPlugin> reportPlugins(FormView v) {
        List<AbstractReportFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : v.plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                list.add((AbstractReportFormPlugin) p);
            }
        }
        return list;
    }

    /** The user's part: filter grid rows, sort rows and field values (typed, or as a saved scheme). */
    private void applyInputs(FormView v) {
        FormModel m = v.model;
        FilterGrid grid = v.getControl("filtergridap");
        for (String f : filters) {
            String[] t = f.trim().split("\\s+", 4);
            if (t.length < 4 || grid == null) {
                print("WARN: filter row '" + f + "' ignored" + (grid == null ? " (the form has no filter grid)" : ""));
                continue;
            }
            grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow(t[0], t[1], t[2], t[3]));
        }
        List<String[]> sortRows = new ArrayList<>();
        if (sort != null) {
            for (String s : sort.split(",")) {
                String[] kv = s.trim().split(":", 2);
                sortRows.add(new String[]{kv[0], kv.length > 1 ? kv[1].toUpperCase() : "ASC"});
            }
        }
        boolean hasSort = m.getDataEntityType().getProperty(FormModel.SORT_ENTRY) != null;
        if (sort != null && !hasSort) {
            print("WARN: the form has no sort entry; --sort ignored");
        }
        if (scheme) {
            DynamicObject s = m.newEntity();
            m.beginInit();
            for (String[] kv : values) {
                FormDef.FieldDef f = v.def.field(kv[0]);
                if (f != null) {
                    Object value = userValue(f, kv[1]);
                    s.set(kv[0], m.normalize(f, value));
                    m.setValue(kv[0], value);
                } else {
                    print("WARN: form " + v.def.id + " has no field " + kv[0]);
                }
            }
            m.endInit();
            if (hasSort) {
                for (String[] r : sortRows) {
                    DynamicObject row = s.getDynamicObjectCollection(FormModel.SORT_ENTRY).addNew();
                    row.set("ordfield", r[0]);
                    row.set("ordtype", r[1]);
                }
            }
            print("-- saved scheme applied");
            reportPlugins(v).forEach(p -> p.afterSetModelValue(s));
            reportPlugins(v).forEach(p -> p.loadOtherEntryFilter(s));
            return;
        }
        if (sort != null && hasSort) {
            m.beginInit();
            m.deleteEntryData(FormModel.SORT_ENTRY);
            m.batchCreateNewEntryRow(FormModel.SORT_ENTRY, sortRows.size());
            for (int i = 0; i < sortRows.size(); i++) {
                m.setValue("ordfield", sortRows.get(i)[0], i);
                m.setValue("ordtype", sortRows.get(i)[1], i);
            }
            m.endInit();
        }
        for (String[] kv : values) {
            FormDef.FieldDef f = v.def.field(kv[0]);
            if (f == null) {
                print("WARN: form " + v.def.id + " has no field " + kv[0]);
            } else {
                m.setValue(kv[0], userValue(f, kv[1]));
            }
        }
    }

    private static Object userValue(FormDef.FieldDef f, String text) {
        String t = text.trim();
        switch (f.kind) {
            case "mulbasedata":
                return t.isEmpty() ? new Long[0] : Arrays.stream(t.split(",")).map(s -> Long.valueOf(s.trim())).toArray(Long[]::new);
            case "basedata":
                return t.isEmpty() ? null : Long.valueOf(t);
            case "checkbox":
                return Boolean.valueOf(t);
            default:
                return t.isEmpty() ? null : t;
        }
    }

    private void printState(FormView v) {
        print("-- filter");
        FormModel m = v.model;
        for (FormDef.FieldDef f : v.def.fields) {
            print("  " + f.key + " = " + show(m.getValue(f.key)));
        }
        if (m.getEntryEntity(FormModel.SORT_ENTRY) != null) {
            print("  sortentry = " + sortRows(m));
        }
        FilterGrid grid = v.getControl("filtergridap");
        if (grid != null && !grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty()) {
            print("  filtergridap = " + grid.getFilterGridState().getFilterCondition().getFilterRow());
        }
        if (!v.visibility.isEmpty()) {
            StringBuilder sb = new StringBuilder("-- visibility:");
            v.visibility.forEach((k, vis) -> sb.append(' ').append(k).append(vis ? "=shown" : "=hidden"));
            print(sb.toString());
        }
        for (Control c : v.controls.values()) {
            if (c instanceof BasedataEdit && ((BasedataEdit) c).isFiltersSet()) {
                print("-- lookup " + c.getKey() + ": " + ((BasedataEdit) c).getQFilters());
            }
        }
    }

    private static String sortRows(FormModel m) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : m.getEntryEntity(FormModel.SORT_ENTRY)) {
            rows.add(row.getString("ordfield") + " " + row.getString("ordtype"));
        }
        return rows.toString();
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.getPkValue() + " " + name(o);
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> list = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(show(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return list.toString();
        }
        return String.valueOf(value);
    }

    private static String name(DynamicObject o) {
        for (String p : new String[]{"name", "number"}) {
            if (o.containsProperty(p) && o.get(p) != null) {
                return o.getString(p);
            }
        }
        return String.valueOf(o.getPkValue());
    }

    // ---------------------------------------------------------------- the query


    private boolean query(FormView v, boolean qing) throws Throwable {
        FormModel m = v.model;
        ReportQueryParam qp = v.queryParam;
        FilterInfo fi = new FilterInfo();
        for (FormDef.FieldDef f : v.def.fields) {
            Object value = m.getValue(f.key);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection objs = new DynamicObjectCollection(new DynamicObjectType(f.entity), null);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    objs.add(row.getDynamicObject("fbasedataid"));
                }
                value = objs;
            }
            fi.addFilterItem(f.key, value);
        }
        FilterGrid grid = v.getControl("filtergridap");
        if (grid != null) {
            for (SimpleFilterRow row : grid.getFilterGridState().getFilterCondition().getFilterRow()) {
                fi.addCommFilterRow(row.getEntity() != null ? row
                        : new SimpleFilterRow(grid.getEntityNumber(), row.getFieldName(), row.getCompareType(), row.getValue()));
            }
        }
        qp.setFilter(fi);
        List<AbstractReportFormPlugin> plugins = reportPlugins(v);
        plugins.forEach(p -> p.setOtherEntryFilter(fi));
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(qp)) {
                print("-- query refused");
                return false;
            }
        }
        plugins.forEach(p -> p.beforeQuery(qp));
        AbstractReportListDataPlugin queryPlugin = newInstance(v.def.query, AbstractReportListDataPlugin.class, "query");
        v.queryPlugin = queryPlugin;
        if (queryPlugin == null) {
            return false;
        }
        queryPlugin.setQueryParam(qp);
        List<String> fields = new ArrayList<>();
        List<Map<String, Object>> data = new ArrayList<>();
        ReportBatchQueryInfo batch = qp.byBatchInfo();
        if (qing) {
            Method qingQuery = queryPlugin.getClass().getMethod("qingQuery", ReportQueryParam.class, Set.class);
            collect((DataSet) qingQuery.invoke(queryPlugin, qp, new HashSet<String>()), fields, data);
        } else {
            DataSet batches = queryPlugin.queryBatchBy(qp);
            if (batches != null) {
                List<Row> batchRows = new ArrayList<>();
                batches.forEach(batchRows::add);
                batch.setLargeData(true);
                batch.setBatchCount(batchRows.size());
                for (int i = 0; i < batchRows.size(); i++) {
                    batch.setCurrentBatchIndex(i);
                    batch.getCurrentBatchRows().clear();
                    batch.getCurrentBatchRows().add(batchRows.get(i));
                    collect(queryPlugin.query(qp, null), fields, data);
                }
            } else {
                batch.setLargeData(false);
                collect(queryPlugin.query(qp, null), fields, data);
            }
        }
        ReportList list = v.getControl("reportlistap");
        CreateColumnEvent ce = new CreateColumnEvent(list, v.def.newColumns(), qp);
        plugins.forEach(p -> p.afterCreateColumn(ce));
        List<AbstractReportColumn> columns = queryPlugin.getColumns(ce.getColumns());
        List<ReportColumn> leaves = new ArrayList<>();
        leaves(columns, leaves);
        DynamicObjectCollection rows = rows(v.def, leaves, fields, data);
        plugins.forEach(p -> p.processRowData("reportlistap", rows, qp));
        list.setColumns(columns);
        list.setRows(rows);
        TreeReportListEvent te = new TreeReportListEvent(list);
        plugins.forEach(p -> p.setTreeReportList(te));
        List<Set<String>> noLink = v.noLink;
        noLink.clear();
        for (DynamicObject row : rows) {
            Set<String> keys = new HashSet<>();
            for (ReportColumn c : leaves) {
                PackageDataEvent pe = new PackageDataEvent(c, format(row.get(c.getFieldKey()), c, false));
                plugins.forEach(p -> p.packageData(pe));
                keys.addAll(pe.getNoLinkKey());
            }
            noLink.add(keys);
        }
        printColumns(columns, "  ");
        printRows(v.def, leaves, rows, noLink, te.isTreeReportList() ? te.getTreeExpandColId() : null);
        return true;
    }

    private static void collect(DataSet ds, List<String> fields, List<Map<String, Object>> data) {
        if (ds == null) {
            return;
        }
        String[] names = ds.getRowMeta().getFieldNames();
        for (String n : names) {
            if (!fields.contains(n.toLowerCase())) {
                fields.add(n.toLowerCase());
            }
        }
        for (Row r : ds) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i].toLowerCase(), r.get(i));
            }
            data.add(row);
        }
    }

    private static void leaves(List<AbstractReportColumn> columns, List<ReportColumn> out) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) c).getChildren(), out);
            } else {
                out.add((ReportColumn) c);
            }
        }
    }

    /** The report rows: one object per data row with a value per column (typed as the column) and the other fields. */
    private static DynamicObjectCollection rows(FormDef def, List<ReportColumn> leaves, List<String> fields,
            List<Map<String, Object>> data) {
        DynamicObjectType type = new DynamicObjectType(def.id + "_row");
        Set<String> leafKeys = new HashSet<>();
        for (ReportColumn c : leaves) {
            type.registerProperty(new DynamicProperty(c.getFieldKey()));
            leafKeys.add(c.getFieldKey().toLowerCase());
        }
        for (String f : fields) {
            if (!leafKeys.contains(f)) {
                type.registerProperty(new DynamicProperty(f));
            }
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Map<String, Object> values : data) {
            DynamicObject row = rows.addNew();
            for (ReportColumn c : leaves) {
                FormDef.ColDef d = def.colDef(c.getFieldKey());
                row.set(c.getFieldKey(), cell(c, d == null ? null : d.entity(), values.get(c.getFieldKey().toLowerCase()), loaded));
            }
            values.forEach((k, val) -> {
                if (!leafKeys.contains(k)) {
                    row.set(k, val);
                }
            });
        }
        return rows;
    }

    private static Object cell(ReportColumn c, String entity, Object v, Map<String, DynamicObject> loaded) {
        switch (String.valueOf(c.getFieldType())) {
            case "text":
                return v == null ? "" : v;
            case "amount": case "decimal": case "qty": case "price": case "integer":
                return v == null ? BigDecimal.ZERO : v instanceof Number ? new BigDecimal(v.toString()) : v;
            case "checkbox":
                return v instanceof Number ? ((Number) v).intValue() != 0
                        : v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
            case "basedata":
                if (entity == null || v == null || v instanceof DynamicObject || !v.toString().trim().matches("-?\\d+")) {
                    return v;
                }
                return loaded.computeIfAbsent(entity + "#" + v.toString().trim(), k -> FormModel.load(entity, v));
            default:
                return v;
        }
    }

    private static String format(Object v, ReportColumn c, boolean print) {
        if (v == null) {
            return print ? "" : null;
        }
        if (v instanceof DynamicObject) {
            return name((DynamicObject) v);
        }
        if (v instanceof Boolean) {
            return print ? v.toString() : (Boolean) v ? "1" : "0";
        }
        if (v instanceof Double || v instanceof Float) {
            v = new BigDecimal(v.toString());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return c != null && "amount".equals(c.getFieldType()) ? d.setScale(2, RoundingMode.HALF_UP).toPlainString()
                    : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v.toString();
    }

    private void printColumns(List<AbstractReportColumn> columns, String indent) {
        if ("  ".equals(indent)) {
            print("-- columns (key | caption | hidden)");
        }
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                print(indent + "group " + c.getFieldKey() + " | " + c.getCaption());
                printColumns(((ReportColumnGroup) c).getChildren(), indent + "  ");
            } else {
                print(indent + c.getFieldKey() + " | " + c.getCaption() + (((ReportColumn) c).isHide() ? " | hidden" : ""));
            }
        }
    }

    private void printRows(FormDef def, List<ReportColumn> leaves, DynamicObjectCollection rows, List<Set<String>> noLink,
            String treeCol) {
        List<ReportColumn> shown = new ArrayList<>();
        for (ReportColumn c : leaves) {
            if (!c.isHide()) {
                shown.add(c);
            }
        }
        print("-- rows: " + rows.size() + (treeCol == null ? "" : " (tree on " + treeCol + ")"));
        StringBuilder head = new StringBuilder("  #");
        shown.forEach(c -> head.append(" | ").append(c.getFieldKey()));
        print(head.toString());
        Map<Long, Long> parents = new HashMap<>();
        if (treeCol != null) {
            for (DynamicObject row : rows) {
                parents.put(row.getLong("rowid"), row.getLong("pid"));
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder("  " + i);
            for (ReportColumn c : shown) {
                String cell = format(row.get(c.getFieldKey()), c, true);
                FormDef.ColDef d = def.colDef(c.getFieldKey());
                if (d != null && d.link && !noLink.get(i).contains(c.getFieldKey()) && !cell.isEmpty()) {
                    cell = "<" + cell + ">";
                }
                if (c.getFieldKey().equals(treeCol)) {
                    int depth = 0;
                    for (Long p = parents.get(row.getLong("rowid")); p != null && parents.containsKey(p) && depth < 50; p = parents.get(p)) {
                        depth++;
                    }
                    cell = "  ".repeat(depth) + cell;
                }
                sb.append(" | ").append(cell);
            }
            print(sb.toString());
        }
    }

    // ---------------------------------------------------------------- actions and shown forms

    private void action(FormView v, String[] a, boolean queried) throws Throwable {
        FormModel m = v.model;
        switch (a[0]) {
            case "op": {
                int row = Integer.parseInt(a[2]);
                if (m.getEntryEntity(FormModel.SORT_ENTRY) == null) {
                    print("WARN: the form has no sort entry; --op ignored");
                    return;
                }
                m.setEntryCurrentRowIndex(FormModel.SORT_ENTRY, row);
                BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new AbstractOperate(a[1]));
                v.plugins.forEach(p -> p.beforeDoOperation(args));
                DynamicObjectCollection rows = m.getEntryEntity(FormModel.SORT_ENTRY);
                if (!args.isCancel() && row >= 0 && row < rows.size()) {
                    int other = "moveentryup".equals(a[1]) ? row - 1 : "moveentrydown".equals(a[1]) ? row + 1 : -1;
                    if ("deleteentry".equals(a[1])) {
                        rows.remove(row);
                    } else if (other >= 0 && other < rows.size()) {
                        rows.add(other, rows.remove(row));
                    }
                }
                print("-- op " + a[1] + " row " + row + ": " + (args.isCancel() ? "cancelled" : "done") + "; sortentry = " + sortRows(m));
                return;
            }
            case "rowclick": {
                int row = Integer.parseInt(a[1]);
                EntryGrid grid = v.getControl(FormModel.SORT_ENTRY);
                if (grid == null) {
                    print("WARN: the form has no sort entry; --rowclick ignored");
                    return;
                }
                m.setEntryCurrentRowIndex(FormModel.SORT_ENTRY, row);
                RowClickEvent evt = new RowClickEvent(grid);
                for (RowClickEventListener l : grid.getRowClickListeners()) {
                    l.entryRowClick(evt);
                }
                ComboEdit edit = v.getControl("ordfield");
                List<String> offered = new ArrayList<>();
                if (edit.getComboItems() != null) {
                    for (ComboItem item : edit.getComboItems()) {
                        if (item.isItemVisible()) {
                            offered.add(item.getValue());
                        }
                    }
                }
                print("-- rowclick row " + row + ": ordfield offers " + (edit.getComboItems() == null ? "(unchanged)" : offered));
                return;
            }
            case "link": {
                ReportList list = v.getControl("reportlistap");
                if (!queried || list == null) {
                    print("WARN: no report rows; --link skipped");
                    return;
                }
                int row = Integer.parseInt(a[1]);
                String linkCol = null;
                for (FormDef.ColDef d : allColDefs(v.def.columns, new ArrayList<>())) {
                    if (d.link && linkCol == null) {
                        linkCol = d.key;
                    }
                }
                if (linkCol == null || row < 0 || row >= v.noLink.size() || v.noLink.get(row).contains(linkCol)) {
                    print("-- link row " + a[1] + ": the row has no hyperlink");
                    return;
                }
                HyperLinkClickEvent evt = new HyperLinkClickEvent(list, row);
                print("-- link row " + a[1]);
                for (HyperLinkClickListener l : list.getHyperClickListeners()) {
                    l.hyperLinkClick(evt);
                }
                return;
            }
            case "click": {
                ItemClickEvent evt = new ItemClickEvent(v.getControl("toolbarap"), a[1]);
                print("-- click " + a[1]);
                for (AbstractFormPlugin p : v.plugins) {
                    if (!p.getItemClickKeys().isEmpty()) {
                        p.itemClick(evt);
                    }
                }
                return;
            }
            case "f7":
                lookup(v, a[1]);
                return;
            default: {
                if (!queried || v.queryPlugin == null) {
                    print("WARN: no query; --export skipped");
                    return;
                }
                List<String> fields = new ArrayList<>();
                List<Map<String, Object>> data = new ArrayList<>();
                collect(v.queryPlugin.export(v.queryParam, null), fields, data);
                print("-- export: " + data.size() + " rows");
                print("  " + String.join(" | ", fields));
                for (Map<String, Object> row : data) {
                    List<String> cells = new ArrayList<>();
                    fields.forEach(f -> cells.add(format(row.get(f), null, true)));
                    print("  " + String.join(" | ", cells));
                }
            }
        }
    }

    /** A lookup opened as the host would: its filters after the listeners, then the rows of its entity that pass them. */
    private void lookup(FormView v, String key) {
        Control c = v.getControl(key);
        FilterGrid grid = v.getControl("filtergridap");
        String entity;
        List<QFilter> filters;
        if (c instanceof BasedataEdit) {
            BasedataEdit edit = (BasedataEdit) c;
            List<QFilter> fieldFilters = edit.getQFilters();
            ListShowParameter lp = new ListShowParameter();
            lp.getListFilterParameter().setQFilters(new ArrayList<>(fieldFilters));
            BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, lp);
            for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
                l.beforeF7Select(evt);
            }
            filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
            // filters that a listener set on the field take the place of those it had
            if (edit.getQFilters() != fieldFilters) {
                filters.removeAll(fieldFilters);
                filters.addAll(edit.getQFilters());
            }
            entity = v.def.field(key).entity;
        } else {
            // the entity that the grid's path refers to: "assetcat.name" on fa_card_fin is fa_assetcategory
            entity = grid != null && key.contains(".") ? grid.getEntityNumber() : null;
            String[] segs = key.split("\\.");
            for (int i = 0; i < segs.length - 1 && entity != null; i++) {
                entity = Orm.table(Orm.tableName(entity)).refs.get(segs[i].toLowerCase());
            }
            if (entity == null) {
                print("WARN: no lookup " + key + " (neither a basedata field nor a reference path of the filter grid)");
                return;
            }
            BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(grid, key);
            for (BeforeFilterF7SelectListener l : grid.getBeforeF7SelectListeners()) {
                l.beforeF7Select(evt);
            }
            filters = evt.getQfilters();
        }
        print("-- f7 " + key + " (" + entity + "): " + filters);
        DynamicObjectCollection rows = Orm.query(entity, "id, number, name", filters.toArray(new QFilter[0]), "id");
        print("  id | number | name");
        for (DynamicObject row : rows) {
            print("  " + row.get("id") + " | " + format(row.get("number"), null, true) + " | " + format(row.get("name"), null, true));
        }
    }

    private static List<FormDef.ColDef> allColDefs(List<FormDef.ColDef> defs, List<FormDef.ColDef> out) {
        for (FormDef.ColDef d : defs) {
            if (d.children != null) {
                allColDefs(d.children, out);
            } else {
                out.add(d);
            }
        }
        return out;
    }

    private void showForms(FormView v) {
        while (!v.shownForms.isEmpty()) {
            FormShowParameter p = v.shownForms.remove(0);
            StringBuilder sb = new StringBuilder("-> shows form " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")");
            p.getCustomParams().forEach((k, val) -> sb.append(' ').append(k).append('=').append(abbrev(val)));
            if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null) {
                ReportQueryParam q = ((ReportShowParameter) p).getQueryParam();
                q.getFilter().getFilterItems().forEach(i -> sb.append(' ').append(i.getPropName()).append('=').append(abbrev(show(i.getValue()))));
                q.getCustomParam().forEach((k, val) -> sb.append(' ').append(k).append('=').append(abbrev(val)));
            }
            print(sb.toString());
            FormDef d = FormDef.load(p.getFormId());
            if (d == null) {
                print("WARN: no definition of form " + p.getFormId() + "; not opened");
            } else {
                open(d, p, false);
            }
        }
    }

    private static String abbrev(Object value) {
        String s = String.valueOf(value);
        return s.length() > 60 ? s.substring(0, 57) + "..." : s;
    }

    private void runProvider(FormView v) {
        IQingDataProvider provider = newInstance(v.def.provider, IQingDataProvider.class, "provider");
        if (provider == null) {
            return;
        }
        QingMeta meta = provider.getMeta(v.pageId);
        print("-- qing meta (key | name | type | hidden)");
        List<String> shown = new ArrayList<>();
        for (kd.bos.entity.qing.Field f : meta.getColumns()) {
            print("  " + f.getKey() + " | " + f.getName() + " | " + f.getFieldType() + (f.isHide() ? " | hidden" : ""));
            if (!f.isHide()) {
                shown.add(f.getKey());
            }
        }
        print("-- qing data (shown columns): " + String.join(" | ", shown));
        // the engine's paging: getData from row 1, qingPage rows at a time, until a page comes back empty
        for (int start = 1; ; start += qingPage) {
            QingData qd = provider.getData(v.pageId, start, qingPage);
            print("-- qing data from row " + start + ": " + qd.getRows().size() + " rows, " + qd.getDataindex().size() + " columns");
            for (Object[] row : qd.getRows()) {
                List<String> cells = new ArrayList<>();
                for (String key : shown) {
                    Integer i = qd.getDataindex().get(key.toLowerCase());
                    cells.add(i == null || i >= row.length ? "" : format(row[i], null, true));
                }
                print("  " + String.join(" | ", cells));
            }
            if (qd.getRows().isEmpty()) {
                break;
            }
        }
    }
}
