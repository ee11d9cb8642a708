/*
 * Serves the depreciation report in batches through DepreciationRptQueryServiceImpl. queryBatchBy
 * builds the batch dataset, and query turns the current batch rows into data. The fromQingAnaly
 * flag is passed to the service in both paths, so setFromQingAnaly must be called before either.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.service.DepreciationRptQueryServiceImpl;

/**
 * @Description 折旧计提表
 */
public class FaDepreciationListQuery extends AbstractReportListDataPlugin {

	private static final String algoKey = FaDepreciationListQuery.class.getName();

	//是否来自轻分析查询
	private boolean fromQingAnaly = false;

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, null);
		service.setFromQingAnaly(this.fromQingAnaly);
		return service.getQueryBatchBy();
	}
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
		return _query(queryParam, select);
	}

	private DataSet _query(ReportQueryParam queryParam, Object select) {
		ReportBatchQueryInfo batchQueryInfo = (ReportBatchQueryInfo)queryParam.byBatchInfo();
		// The last batch is the one whose index equals the count minus one; for example, with 3
		// batches, index 2 is the last.
		boolean totalLastBatch = ((batchQueryInfo.getBatchCount() - 1) == batchQueryInfo.getCurrentBatchIndex());
		DepreciationRptQueryServiceImpl service = new DepreciationRptQueryServiceImpl(algoKey, queryParam, true, select);
		service.setFromQingAnaly(this.fromQingAnaly);
		DataSet dataSet = null;
		//分批查询
		if (batchQueryInfo.isLargeData()) {
			List<Row> currentBatchRows = batchQueryInfo.getCurrentBatchRows();
			// Each row reassigns dataSet, so the result is the dataset from the batch's last row.
			// It is null when the batch is not large data or has no rows.
			for (Row row : currentBatchRows) {
				dataSet = service.queryBatchData(row, totalLastBatch);
			}
		}
		return dataSet;
	}

	/**
	 * Returns field aliases in row meta order, or an empty list for a null dataset.
	 */
	public static List<String> getFieldsByDataSet(DataSet dataSet) {
		List<String> selFields = new ArrayList<>(12);
		if (dataSet == null) {
			return selFields;
		} else {
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();
			for (Field field : fields) {
				selFields.add(field.getAlias());
			}
			return selFields;
		}
	}

	public void setFromQingAnaly(boolean fromQingAnaly) {
		this.fromQingAnaly = fromQingAnaly;
	}
}
