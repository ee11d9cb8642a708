/*
 * Static helpers shared by the fixed-asset reports. They build and clear a per-page key in the
 * "fa" application cache, widen the selected organisations to their superiors for the category
 * filter, and pick a default accounting organisation from a candidate list.
 */
package kd.fi.fa.report.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 固定资产报表的公共方法。
 */
public class FaReportUtils {

    private static final String RPT_CACHE_KEY = "fa_rpt_sum_";

    /**
     * 页面的报表合计缓存键（应用缓存 "fa" 中保存跨批次的合计行）。
     */
    public static String getRptCacheKey(String pageId) {
        return RPT_CACHE_KEY + pageId;
    }

    /**
     * 清除页面的报表合计缓存，避免上一次查询的合计并入本次。
     */
    public static void cleanRptCacheKey(String pageId) {
        AppCache.get("fa").remove(getRptCacheKey(pageId));
    }

    /**
     * 资产类别的过滤条件：所选组织及其上级组织创建的资产类别（上级创建的类别下级可用）。
     */
    public static QFilter getAssetCateFilter(List<Long> orgIds) {
        // The LinkedHashSet keeps the selected orgs first and drops a superior shared by several
        // of them, so orgs [2, 3] under 1 give createorg in (2, 3, 1).
        Set<Long> createOrgs = new LinkedHashSet<>(orgIds);
        for (Long orgId : orgIds) {
            createOrgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("10", orgId));
        }
        return new QFilter("createorg", "in", createOrgs);
    }

    /**
     * 默认核算组织：当前登录组织在候选中时取它，否则取候选中id最小者；没有候选时为 null。
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        long curOrgId = RequestContext.get().getOrgId();
        return orgIds.contains(curOrgId) ? curOrgId : Collections.min(orgIds);
    }
}
