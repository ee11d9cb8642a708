/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta implements java.io.Serializable {
    private final List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() {
        return columns;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }
}
