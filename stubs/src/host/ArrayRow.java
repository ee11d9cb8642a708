/*
 * Holds one row as an array in the RowMeta's field order; each named getter looks the field up,
 * throws on an unknown name, and converts strings or numbers to the type asked for.
 */
package host;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** Stand-in internal: a row held as an array of values. */
public class ArrayRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + meta);
        }
        return values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return v == null ? Boolean.FALSE : (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(v.toString().trim()) || Boolean.parseBoolean(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
