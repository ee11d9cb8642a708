/* Stand-in of the host platform API (kd.bos). */
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

/** A report form plugin: the host raises the report events on it around each query. */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    public ReportQueryParam getQueryParam() {
        return getView().getQueryParam();
    }

    public void afterSetModelValue(DynamicObject scheme) {
    }

    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public void setOtherEntryFilter(FilterInfo filterInfo) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent evt) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }
}
