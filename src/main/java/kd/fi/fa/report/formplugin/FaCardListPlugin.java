package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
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
        Object condition = getQueryParam().getCustomParam().get(TREE_COMM_FILTER);
        if (condition != null) {
            FilterGrid filterGrid = this.getControl("filtergridap");
            filterGrid.getFilterGridState().setFilterCondition(
                    SerializationUtils.fromJsonString((String) condition, FilterCondition.class));
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 分批合计按页面缓存，合计开关取 CardReportSumFlag 参数
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("q_org");
        List<Object> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }
        queryParam.getCustomParam().put("enableSum", String.valueOf(this.needSum("fa_rpt_card", orgIds)));
    }
}
