/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements java.io.Serializable {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private ReportBatchQueryInfo batchInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public ReportBatchQueryInfo byBatchInfo() {
        if (batchInfo == null) {
            batchInfo = new ReportBatchQueryInfo();
        }
        return batchInfo;
    }
}
