/*
 * Serves the depreciation forecast list by passing both query and export to
 * AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast with the class name as algo key; query
 * passes true and export passes false.
 */
package kd.fi.fa.report.query;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.card.AssetCardQueryServiceHelper;

/**
 * @Description 折旧预测列表【服务端插件】
 */
public class FaDepreForecastListQuery extends AbstractReportListDataPlugin {

    private static final String ALGO = FaDepreForecastListQuery.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast(ALGO,reportQueryParam,true);
    }

    @Override
    public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
        return AssetCardQueryServiceHelper.queryFinDataSet4DepreForecast(ALGO,queryParam,false);
    }
}
