/* Stand-in of the host platform API (kd.bos). */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    ReportQueryParam getQueryParam();
}
