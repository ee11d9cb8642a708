/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int rowIndex);
}
