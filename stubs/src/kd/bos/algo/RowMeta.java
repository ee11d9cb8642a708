/* Stand-in of the host platform API (kd.bos): the fields of a row. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    /** Index of the field (any case), -1 if absent. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
