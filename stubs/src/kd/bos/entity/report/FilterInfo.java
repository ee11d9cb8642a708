/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * The filter of a report query: one item per filter field (a basedata value is the object, a
 * multi-basedata value the collection of the objects), the common filter grid rows per entity, and
 * the other entries (sort rows).
 */
public class FilterInfo implements java.io.Serializable {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final List<SimpleFilterRow> commRows = new ArrayList<>();
    private Map<String, List<Object>> otherEntryFilter = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(items.values());
    }

    public boolean containProp(String propName) {
        return items.containsKey(propName);
    }

    private Object value(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = value(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = value(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public String getString(String propName) {
        Object v = value(propName);
        return v == null ? null : v.toString();
    }

    public long getLong(String propName) {
        Object v = value(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public boolean getBoolean(String propName) {
        Object v = value(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    /** Host internal: adds a row of the common filter grid. */
    public void addCommFilterRow(SimpleFilterRow row) {
        commRows.add(row);
    }

    /** The common filter rows per entity, as fresh QFilters. */
    public Map<String, List<QFilter>> getCommFilters() {
        Map<String, List<QFilter>> map = new LinkedHashMap<>();
        for (SimpleFilterRow row : commRows) {
            map.computeIfAbsent(row.getEntity(), k -> new ArrayList<>()).add(toQFilter(row));
        }
        return map;
    }

    /** The common filter of each entity, its rows joined with "and". */
    public Map<String, QFilter> getCommFilter() {
        Map<String, QFilter> map = new LinkedHashMap<>();
        for (String entity : getCommFilters().keySet()) {
            map.put(entity, getCommFilter(entity));
        }
        return map;
    }

    public QFilter getCommFilter(String entity) {
        QFilter result = null;
        for (SimpleFilterRow row : commRows) {
            if (entity.equals(row.getEntity())) {
                QFilter f = toQFilter(row);
                result = result == null ? f : result.and(f);
            }
        }
        return result;
    }

    public Map<String, List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(Map<String, List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        String op = row.getCompareType().trim().toLowerCase();
        String text = row.getValue() == null ? "" : row.getValue().trim();
        if (op.equals("in") || op.equals("not in")) {
            List<Object> values = new ArrayList<>();
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(parse(part.trim()));
                }
            }
            return new QFilter(row.getFieldName(), op, values);
        }
        return new QFilter(row.getFieldName(), op, parse(text));
    }

    private static Object parse(String text) {
        if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        return text;
    }
}
