/* Stand-in of the host platform API (kd.bos). */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** The report grid: the columns and rows of the last query. */
public class ReportList extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            public DynamicObject getRowData(int rowIndex) {
                return rows.get(rowIndex);
            }
        };
    }
}
