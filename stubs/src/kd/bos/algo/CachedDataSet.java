/* Stand-in of the host platform API (kd.bos): a DataSet materialised in a table; the cache id is the table name. */
package kd.bos.algo;

import java.util.List;
import java.util.stream.Collectors;

import host.ArrayRow;
import host.H2;

public class CachedDataSet {
    private final String cacheId;

    /** Internal: use DataSet.cache or Algo.getCacheDataSet. */
    public CachedDataSet(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }

    public int getRowCount() {
        return ((Number) H2.rows("SELECT COUNT(*) FROM " + cacheId, List.of()).get(0)[0]).intValue();
    }

    public List<Row> getList(int start, int count) {
        RowMeta meta = getRowMeta();
        return H2.rows("SELECT * FROM " + cacheId + " ORDER BY _ROWID_ LIMIT ? OFFSET ?", List.of(count, start))
                .stream().map(v -> (Row) new ArrayRow(meta, v)).collect(Collectors.toList());
    }

    public RowMeta getRowMeta() {
        return H2.meta("SELECT * FROM " + cacheId);
    }
}
