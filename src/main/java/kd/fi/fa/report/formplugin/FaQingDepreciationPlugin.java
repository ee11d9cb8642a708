/*
 * When the analysis form creates its data, copies the queryparam and columns custom parameters
 * from the show parameter into the page cache, under the data provider's keys, where the provider
 * reads them; both are stored as passed.
 */
package kd.fi.fa.report.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fa.report.qing.FaQingDepreciationDataProvider;

/**
 * 折旧明细轻分析：把折旧计提表传来的查询参数与报表列（Base64）放进页面缓存，供轻分析取数。
 */
public class FaQingDepreciationPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        IPageCache pageCache = this.getPageCache();
        pageCache.put(FaQingDepreciationDataProvider.CACHE_QUERY_PARAM, showParameter.getCustomParam("queryparam"));
        pageCache.put(FaQingDepreciationDataProvider.COLUMNS, showParameter.getCustomParam("columns"));
    }
}
