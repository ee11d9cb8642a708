/*
 * Form plugin for the lease amortised-cost report. It validates organisation, period and the
 * due-range text, parses that text into range labels stored as a filter item, and clears this
 * page's cached range values before each query. After the query plugin has cached a base64 map
 * keyed by master contract id and range, processRowData fills one column per range on every row,
 * using zero where no value was cached.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.report.AbstractFaRptFormPlugin;
import kd.fi.fa.report.query.FaCostListQuery;

/**
 * 租赁摊余成本表【表单插件】：把到期区间交给查询插件，并用查询写入缓存的区间值填各区间列
 */
public class FaCostListPlugin extends AbstractFaRptFormPlugin {

    /**
     * Filter item key that carries the parsed range labels from beforeQuery to processRowData.
     */
    private static final String OVERDUE_RANGE = "OVERDUERANGE";

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("q_org");
        if (orgs == null || orgs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaCostListPlugin_0",
                    "fi-fa-report", new Object[0]));
            return false;
        }
        if (filter.getDynamicObject("q_period_select") == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择会计期间。", "FaCostListPlugin_1",
                    "fi-fa-report", new Object[0]));
            return false;
        }
        // An empty list means the text failed to parse; the same parser runs again in beforeQuery.
        if (getRanges(filter.getString("q_overduerange")).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("到期区间格式应如 0-1,1-2,2-不设置。", "FaCostListPlugin_2",
                    "fi-fa-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        String pageId = this.getView().getPageId();
        queryParam.getCustomParam().put(FaCostListQuery.CUSTOM_PARAM_PAGE_ID, pageId);
        // 查询没有合同时不重写区间值，先清掉本页上次查询的
        AppCache.get("fa").remove(pageId + FaCostListQuery.DIM_VALUE_CACHE);
        FilterInfo filter = queryParam.getFilter();
        // The labels, such as 0 - 1, also serve as the row field names set in processRowData.
        filter.addFilterItem(OVERDUE_RANGE, getRanges(filter.getString("q_overduerange")));
    }

    /**
     * 区间列的值由查询按“主合同id_split_区间”写入缓存
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        String pageId = (String) queryParam.getCustomParam().get(FaCostListQuery.CUSTOM_PARAM_PAGE_ID);
        String cached = AppCache.get("fa").get(pageId + FaCostListQuery.DIM_VALUE_CACHE, String.class);
        // With no cache entry, every range column gets zero.
        Map<String, BigDecimal> rangeValues = cached == null ? Collections.emptyMap()
                : SerializationUtils.deSerializeFromBase64(cached);
        List<String> ranges = (List<String>) queryParam.getFilter().getFilterItem(OVERDUE_RANGE).getValue();
        for (DynamicObject row : rowData) {
            // The key joins the row's masterid with each label; for example, masterid 88 and range
            // 0 - 1 look up 88_split_0 - 1.
            String masterId = String.valueOf(row.getLong("masterid"));
            for (String range : ranges) {
                row.set(range, rangeValues.getOrDefault(masterId + "_split_" + range, BigDecimal.ZERO));
            }
        }
    }

    /**
     * “0-1,1-2,2-不设置”转为查询要的“0 - 1”“1 - 2”“2 - 不设置”；起止须为整数（只有最后一个的止可为“不设置”），
     * 格式不对时为空
     */
    private List<String> getRanges(String text) {
        List<String> ranges = new ArrayList<>(4);
        // The localised word for an open end; only the last item's end may equal it.
        String notSet = ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report", new Object[0]);
        String[] items = text == null ? new String[0] : text.split(",");
        for (int i = 0; i < items.length; i++) {
            // The limit of 2 keeps any further dashes in the end part, which then fails the digit
            // check.
            String[] split = items[i].split("-", 2);
            String begin = split[0].trim();
            String end = split.length > 1 ? split[1].trim() : "";
            // Example: 0-1,1-2,2-x fails because x is neither digits nor the open-end word. An
            // empty text splits into one empty item, which also yields an empty list.
            boolean endOk = end.matches("\\d+") || i == items.length - 1 && notSet.equals(end);
            if (!begin.matches("\\d+") || !endOk) {
                return Collections.emptyList();
            }
            ranges.add(begin + " - " + end);
        }
        return ranges;
    }
}
