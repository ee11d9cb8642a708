/* Stand-in of the host platform API (kd.bos): an entity object: values by property name. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Ref;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return key(name) != null || (type != null && type.getProperty(name) != null);
    }

    /** Exact name first, then any case (the host's property names are case-insensitive). */
    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public Object get(String name) {
        String k = key(name);
        if (k == null) {
            return null;
        }
        Object v = values.get(k);
        if (v instanceof Ref) {
            v = ((Ref) v).resolve();
            values.put(k, v);
        }
        return v;
    }

    public Object get(int index) {
        return get(new ArrayList<>(type.getProperties().keySet()).get(index));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public long getLong(String name) {
        String k = key(name);
        return toLong(k == null ? null : values.get(k));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || Boolean.parseBoolean(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "" : type.getName()).append('{');
        values.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(k).append('=')
                .append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).values.get("id") : v instanceof Ref ? "#" + ((Ref) v).id : v));
        return sb.append('}').toString();
    }
}
