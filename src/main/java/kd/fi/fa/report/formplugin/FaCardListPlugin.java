/*
 * Form plugin for the asset list report. Before binding, it restores a filter condition passed as
 * JSON from an organisation-tree drill-through. Before querying, it rejects the query until the
 * required filters are filled, then adds the page id and a sum switch to the custom parameters for
 * the query side.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 资产清单
 */
public class FaCardListPlugin extends AbstractFaRptFormPlugin {
    /**
     * 资产清单按组织树汇总联查时带来的通用过滤条件（JSON）
     */
    private static final String TREE_COMM_FILTER = "assetTreeReportCommFilterCondition";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The condition is present only when the report was opened with that custom parameter, and
        // it must be a JSON string of a FilterCondition, since it is cast to String.
        Object condition = getQueryParam().getCustomParam().get(TREE_COMM_FILTER);
        if (condition != null) {
            FilterGrid filterGrid = this.getControl("filtergridap");
            // Replaces the filter grid's whole condition rather than merging into it.
            filterGrid.getFilterGridState().setFilterCondition(
                    SerializationUtils.fromJsonString((String) condition, FilterCondition.class));
        }
    }

    /**
     * 组织、折旧用途、期间、期间类型都有值才查询，依次检查，只提示第一个缺少的。
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String tip = null;
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("q_org");
        if (orgs == null || orgs.isEmpty()) {
            tip = ResManager.loadKDString("请先选择核算组织。", "FaCardListPlugin_0", "fi-fa-report", new Object[0]);
        } else if (filter.getDynamicObject("depreuse") == null) {
            tip = ResManager.loadKDString("请先选择折旧用途。", "FaCardListPlugin_1", "fi-fa-report", new Object[0]);
        } else if (filter.getDynamicObject("q_period") == null) {
            tip = ResManager.loadKDString("请先选择会计期间。", "FaCardListPlugin_2", "fi-fa-report", new Object[0]);
        } else if (filter.getDynamicObject("periodtype") == null) {
            tip = ResManager.loadKDString("请先选择会计期间类型。", "FaCardListPlugin_3", "fi-fa-report", new Object[0]);
        }
        if (tip != null) {
            this.getView().showTipNotification(tip);
            return false;
        }
        // The parent's checks run only after all four fields pass.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 分批合计按页面缓存，合计开关取 CardReportSumFlag 参数
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("q_org");
        // Collects the primary keys of the selected organisations so that needSum can decide the
        // sum switch across all of them.
        List<Object> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }
        // Stored as the text true or false, so the query side reads a string, not a boolean.
        queryParam.getCustomParam().put("enableSum", String.valueOf(this.needSum("fa_rpt_card", orgIds)));
    }
}
