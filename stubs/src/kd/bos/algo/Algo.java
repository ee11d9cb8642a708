/* Stand-in of the host platform API (kd.bos): DataSet factory. */
package kd.bos.algo;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return new CachedDataSet(cacheId);
    }
}
