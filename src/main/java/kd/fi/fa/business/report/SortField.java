/*
 * One sort entry row, holding the field path and its direction; readers treat DESC in any case as
 * descending and anything else as ascending.
 */
package kd.fi.fa.business.report;

import java.io.Serializable;

/**
 * 报表自定义排序字段：排序分录的一行（字段、方向 ASC/DESC）
 */
public class SortField implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String field;
    private final String type;

    public SortField(String field, String type) {
        this.field = field;
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }
}
