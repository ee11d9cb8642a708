/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

/** The batch a query call works on: the rows of queryBatchBy that belong to it. */
public class ReportBatchQueryInfo implements java.io.Serializable {
    private boolean largeData;
    private int batchCount;
    private int currentBatchIndex;
    private transient List<Row> currentBatchRows;

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    public List<Row> getCurrentBatchRows() {
        if (currentBatchRows == null) {
            currentBatchRows = new ArrayList<>();
        }
        return currentBatchRows;
    }
}
