/* Stand-in of the host platform API (kd.bos): builds a DataSet from rows; the rows go into a new table. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.H2;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    /** Internal: use Algo.createDataSetBuilder. */
    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(RowUtil.toArray(row));
    }

    public DataSet build() {
        String table = H2.createTable("algo_rows", rowMeta);
        H2.insert(table, rowMeta.getFields().length, rows);
        return new DataSet("SELECT * FROM " + table + " ORDER BY _ROWID_", new ArrayList<>());
    }
}
