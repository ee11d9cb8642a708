/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** A report query plugin: computes the rows of a report. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** One row per batch, or null to query all at once. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public DataSet export(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        return query(queryParam, selectedObj);
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
