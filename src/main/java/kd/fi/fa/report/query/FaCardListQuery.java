/*
 * Builds the fixed-asset card list report from financial card records, one batch at a time per
 * organization and asset category, and appends a total row. queryBatchBy clears the page's cached
 * total and creates the sort-query service that splits the report into batches. query then runs
 * once per batch: it reads the current org and category from the batch row, resolves the org's
 * asset books and query period, and loads matching cards through getDataSet. When every loaded
 * book shares one base currency, each batch's sums are folded into a one-row cached dataset whose
 * id is kept in the "fa" app cache under a key derived from the page id, and the org's last batch
 * gets that accumulated total appended. qingQuery is a single-pass variant over all selected orgs,
 * with no totals and no ordering.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.report.util.FaReportUtils;

public class FaCardListQuery extends FaCardListQueryBase {
    /**
     * Every dataset this class creates or queries is keyed by this class name.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log logger = LogFactory.getLog(FaCardListQuery.class);
    // 变动业务 - 合并
    private static final Long MERGE_CHANGE_ID = 21L;
    /**
     * Created lazily by queryBatchBy or query and then reused; getDataSet asks it for the detail
     * ordering, so it must exist before any call that orders the detail rows.
     */
    private FaRptSortQueryService queryService = null;

    /**
     * Clears the running total cached for this page so a new report starts its sums from zero,
     * then lets the sort-query service split the work into batches whose rows carry the org, asset
     * category and last-batch flag that query reads. The custom parameter "pageId" must be
     * present, because toString is called on it directly.
     */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        Object pageId = queryParam.getCustomParam().get("pageId");
        FaReportUtils.cleanRptCacheKey(pageId.toString());
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_card", queryParam,"q_org", "q_period", null);
        }
        return queryService.queryBatchBy(true, "",null);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object params) throws Throwable {
        if (queryService == null) {
            queryService = new FaRptSortQueryService("fa_rpt_card", queryParam,"q_org", "q_period",null);
        }
        return query(queryParam, new HashSet<>());
    }

    public DataSet query(ReportQueryParam queryParam, Set<String> otherRealFields) {
        DataSet dataSet = null;
        if (null == queryParam) {
            return dataSet;
        }
        ReportBatchQueryInfo byBatchInfo = (ReportBatchQueryInfo) queryParam.byBatchInfo();
        FilterInfo filterCondition = queryParam.getFilter();
        List<QFilter> finCardFilters = new ArrayList<>();
        Long curOrgId = null;
        long curAssetCatId = 0L;
        boolean orgLastBatch = false;
        boolean usedDetailBatch = false;
        // Only large-data batches supply an org; otherwise curOrgId stays null and the org filter
        // compares with null. The loop keeps the values of the last row it reads, so that row
        // decides the org, the category and the last-batch flag.
        if (byBatchInfo.isLargeData()) {
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
            for (Row row : currentBatchRows) {
                orgLastBatch = row.getBoolean(FaRptSortQueryService.BATCH_ORGLAST);
                curOrgId = row.getLong(FaRptSortQueryService.BATCH_ORG);
                curAssetCatId = row.getLong(FaRptSortQueryService.BATCH_ASSETCAT);
            }
        }
        QFilter qorg = new QFilter("org", "=", curOrgId);
        QFilter commFilter = filterCondition.getCommFilter("fa_card_fin");
        // When the user gave no card filter and the batch names a category, cards are limited to
        // that category, and usedDetailBatch switches the ordering to the detail-batch order.
        if (commFilter == null && curAssetCatId > 0) {
            usedDetailBatch = true;
            finCardFilters.add(new QFilter("assetcat", "=", curAssetCatId));
        }
        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        DynamicObject period = null;
        // Uses q_period when the filter has it and period_start otherwise; the chosen value must
        // not be null, since its id is read without a check.
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");
        Long periodPk = period.getLong("id");
        Object qdepreUsePk = depreUse.getPkValue();
        Object qperiodTypePk = periodType.getPkValue();
        QFilter qdepreUse = new QFilter("depreuse", "=", qdepreUsePk);
        QFilter qperiodType = new QFilter("periodtype", "=", qperiodTypePk);

        DynamicObject[] assetBooks;
        Object currencyPk = null;
        List<Object> assetBookIds = new ArrayList<>(10);
        String selectAssetBookField = Fa.join(",", new String[]{"id", "basecurrency", "periodtype", "curperiod", "org"});
        // Loads, from cache, only the books of the batch's org that match the chosen depreciation
        // use and period type.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                selectAssetBookField, new QFilter[]{qorg, qdepreUse, qperiodType});
        assetBooks = objectDynamicObjectMap.values().toArray(new DynamicObject[0]);
        HashSet<String> currencyPks = new HashSet<>();
        Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
        Map<Long, DynamicObject> assetBookOrg2AssetBookMap = new HashMap<>(16);

        // 取当前组织中，账簿当前期间与业务期间之较小值，作为台账查询的会计期间
        for (DynamicObject assetBook : assetBooks) {
            assetBookIds.add(assetBook.getPkValue());
            DynamicObject currency = assetBook.getDynamicObject("basecurrency");
            currencyPk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencyPk));

            long orgId = (Long) assetBook.getDynamicObject("org").getPkValue();
            long curPeriod = (Long) assetBook.getDynamicObject("curperiod").getPkValue();
            long queryPeriodId = periodPk;
            // The period is capped at the book's current period. For example, a query period id of
            // 105 and a book current period of 103 store 103, so cards are filtered as of period
            // 103.
            assetBookOrg2FinalQueryPeriodMap.put(orgId, Math.min(queryPeriodId, curPeriod));
            assetBookOrg2AssetBookMap.put(orgId, assetBook);
        }

        // 取当前账簿对应的会计期间
        Long finalQueryPeriodId = assetBookOrg2FinalQueryPeriodMap.get(curOrgId);
        // finalQueryPeriodId is null when no book was loaded for curOrgId.
        finCardFilters.addAll(getFinCardFilters(filterCondition, finalQueryPeriodId));
        finCardFilters.add(qorg);
        finCardFilters.add(qdepreUse);
        finCardFilters.add(new QFilter("assetbook", "in", assetBookIds));
        // Returns 0 when the org is null or has no loaded book; the id is written into every
        // detail row as assetbookcurperiod.
        long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, curOrgId);
        try {
            // Totals are produced only when all loaded books share one base currency. In that case
            // the currency column is replaced by that constant. With mixed currencies the plain
            // rows are returned without a sum.
            if (currencyPks.size() == 1) {
                dataSet = getDataSet(finCardFilters, true, otherRealFields, filterCondition, periodPk, usedDetailBatch, true);
                // currencyPk holds the currency of the last book in the loop, which is the set's
                // only member in this branch.
                dataSet = dataSet.removeFields(new String[]{"currency"}).addField(String.valueOf(currencyPk), "currency");
                dataSet = dataSet.addField(String.valueOf(assetBookCurPeriodId), "assetbookcurperiod");
                // An empty batch that is not the org's last adds nothing to the total, so it
                // returns without touching the cache. The last batch continues even when empty, so
                // the total row is still produced.
                if (!orgLastBatch && dataSet.isEmpty()) {
                    return dataSet;
                }
                Object enableSum = queryParam.getCustomParam().get("enableSum");
                // Only the exact string "false" turns totals off; a missing parameter keeps them
                // on.
                if ("false".equals(enableSum)) {
                    return dataSet;
                }
                // Sums a copy so that dataSet itself can still be returned or unioned afterwards.
                DataSet batchSum = getSumData(dataSet.copy(), otherRealFields);
                Row batchSumRow  = null;
                // Grouping by no fields gives at most one row; batchSumRow stays null when the
                // batch has no rows.
                if (batchSum.hasNext()) {
                    batchSumRow = batchSum.next();
                }
                Object pageId = queryParam.getCustomParam().get("pageId");
                // This is the same key that queryBatchBy clears at the start of a report.
                String cacheKey = FaReportUtils.getRptCacheKey(pageId.toString());
                IAppCache appCache = AppCache.get("fa");
                String cacheDataSetId = appCache.get(cacheKey, String.class);
                if (orgLastBatch) {
                    // 是当前组织的最后一批，合并合计
                    DataSet build = null;
                    // With no cached total, this batch alone forms the org's total.
                    if (Objects.isNull(cacheDataSetId)) {
                        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(batchSum.getRowMeta());
                        if (Objects.nonNull(batchSumRow)) {
                            dataSetBuilder.append(batchSumRow);
                        }
                        build = dataSetBuilder.build();
                    } else {
                        build = mergeCurrentAndCache(otherRealFields, batchSumRow, cacheDataSetId);
                    }
                    build = build.removeFields(new String[]{"currency"}).addField(String.valueOf(currencyPk), "currency");
                    // The total row leaves assetbookcurperiod null, while detail rows carry the
                    // book's current period id.
                    build = build.addNullField("assetbookcurperiod");
                    // The union lines up by field order. Both sides follow the report field list,
                    // have currency moved to the end, and then have assetbookcurperiod added after
                    // it, so the columns match.
                    dataSet = dataSet.union(build);
                    // The org's total is out: drop it, so the next org's total starts from zero.
                    appCache.remove(cacheKey);
                } else {
                    // 不是本次合计的最后一批，累加合计结果
                    if (Objects.isNull(cacheDataSetId)) {
                        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(batchSum.getRowMeta());
                        if (Objects.nonNull(batchSumRow)) {
                            dataSetBuilder.append(batchSumRow);
                        }
                        // Only the cache id string goes into the app cache; the next batch reloads
                        // the dataset from that id.
                        CachedDataSet cacheDataSet = dataSetBuilder.build().cache(CacheHint.getDefault());
                        appCache.put(cacheKey, cacheDataSet.getCacheId());
                    } else {
                        // For example, a cached originalval of 1000 plus a batch sum of 250 gives
                        // a merged row of 1250. Its new cache id replaces the old one under the
                        // same key.
                        DataSet build = mergeCurrentAndCache(otherRealFields, batchSumRow, cacheDataSetId);
                        CachedDataSet newCacheDataSet = build.cache(CacheHint.getDefault());
                        appCache.put(cacheKey, newCacheDataSet.getCacheId());
                    }
                }
            } else {
                dataSet = getDataSet(finCardFilters, false, otherRealFields, filterCondition, periodPk, usedDetailBatch, true);
                dataSet = dataSet.addField(String.valueOf(assetBookCurPeriodId), "assetbookcurperiod");
            }

        } catch (Exception e) {
            logger.error(e);
            // Any failure is logged and rethrown as a business exception whose localized message
            // embeds the original message.
            throw new KDBizException(
                String.format(ResManager.loadKDString("资产清单查询失败，异常信息如下“%s”。",
                    "FaCardListQuery_0", "fi-fa-report",
                    new Object[0]), e.getMessage()));
        }

        return dataSet;
    }

    /**
     * Builds a dataset with the cached schema holding up to two rows, the current batch sum and
     * the cached total, then collapses them into one row with getSumData. Both rows come from
     * getSumData, so they share the same field layout.
     */
    private DataSet mergeCurrentAndCache(Set<String> otherRealFields, Row batchSumRow, String cacheDataSetId) {
        CachedDataSet lastCacheDataSet = Algo.getCacheDataSet(cacheDataSetId);
        List<Row> rowList = lastCacheDataSet.getList(0, lastCacheDataSet.getRowCount());
        DataSetBuilder sumDataSetBuilder = Algo.create(algoKey).createDataSetBuilder(lastCacheDataSet.getRowMeta());
        if (Objects.nonNull(batchSumRow)) {
            sumDataSetBuilder.append(batchSumRow);
        }
        if (rowList.size() > 0) {
            sumDataSetBuilder.append(rowList.get(0));
        }
        DataSet build = sumDataSetBuilder.build();
        build = getSumData(build, otherRealFields);
        return build;
    }

    private DataSet getSumData(DataSet dataSet, Set<String> otherRealFields) {
        // An empty group-field list makes the whole dataset one group. The result is a single row
        // holding the sums of the seven amount columns.
        String[] groupFields = {};
        DataSet result = dataSet.groupBy(groupFields).sum("originalval").sum("accumdepre").sum("preresidualval")
            .sum("networth").sum("decval").sum("netamount").sum("incometax").finish();
        List<String> addFieldList = getRptListField(otherRealFields);
        // These fields already exist after the aggregation, or are set just below, so they are
        // removed to avoid adding them twice.
        addFieldList.remove("originalval");
        addFieldList.remove("accumdepre");
        addFieldList.remove("preresidualval");
        addFieldList.remove("networth");
        addFieldList.remove("decval");
        addFieldList.remove("netamount");
        addFieldList.remove("incometax");
        addFieldList.remove("summarytype");
        result = result.addField(SumFlagEnum.TOTAL.getIndex() + "", "summarytype");
        for (String field : addFieldList) {
            if ("number".equals(field)) {
                // The number column gets the localized total label as a quoted literal; every
                // other non-amount column is null.
                result = result.addField(ResManager.loadKDString("'合计'", "FaCardListQuery_1", "fi-fa-report", new Object[0]), field);
            } else {
                result = result.addNullField(field);
            }
        }
        // Reorders the columns to the report field list so the total row can be unioned with the
        // detail rows.
        result = result.select(getRptListField(otherRealFields).toArray(new String[0]));
        return result;
    }

    /**
     * Queries fa_card_fin with the aliased select list, then selects the report field list, which
     * drops helper columns such as level, clearperiod and bizperiod.
     */
    private DataSet getDataSet(List<QFilter> finCardFilters, boolean isSum, Set<String> otherRealFields, FilterInfo filterCondition, Long periodPk, boolean usedDetailBatch, boolean isNotQingQuery) {
        DataSet dataSet;
        dataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", getCurSelectedFields(otherRealFields),
                finCardFilters.toArray(new QFilter[0]), null);
        DataSet det = dataSet.select(getRptListField(otherRealFields).toArray(new String[0]));
        if (isNotQingQuery) {
            // Ordering applies only when isNotQingQuery is true; qingQuery passes false.
            det = det.orderBy(queryService.getUsedDetailBatchOrderString(usedDetailBatch));
        }
        // When cleared cards are requested, getFinCardFilters skips its clear-period filter, and
        // here the cards cleared by a merge change up to the query period are removed instead. A
        // left join with clear-bill entries keeps only the cards that have no match.
        if (filterCondition.getBoolean("list_clearcard")) {
            DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
            List<Object> orgIds = new LinkedList<>();
            for (DynamicObject org : orgs) {
                orgIds.add(org.getPkValue());
            }
            QFilter qchgOrg = new QFilter("org", "in", orgIds);
            QFilter qperiod = new QFilter("clearperiod", "<=", periodPk);
            QFilter qtype = new QFilter("changemode", "=", MERGE_CHANGE_ID);
            DataSet clearDs = QueryServiceHelper.queryDataSet(algoKey, "fa_clearbill",
                    "detail_entry.fincard clearfincard", new QFilter[]{qchgOrg, qperiod, qtype}, null);
            // 左连接
            det = det.join(clearDs, JoinType.LEFT).on("fid", "clearfincard")
                    .select(det.getRowMeta().getFieldNames(), clearDs.getRowMeta().getFieldNames()).finish();
            // 空才是未清理的
            det = det.filter("clearfincard = null");
            // 删除多余字段
            det = det.removeFields(new String[]{"clearfincard"});
        }
        return det;
    }

    /**
     * Runs one query across every org in q_org. It uses the chosen period directly, not capped by
     * each book's current period, and has no batching, ordering or total row.
     */
    public DataSet qingQuery(ReportQueryParam queryParam, Set<String> otherRealFields) {
        DataSet dataSet = null;
        if (null == queryParam) {
            return dataSet;
        }
        FilterInfo filterCondition = queryParam.getFilter();
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        DynamicObject period = null;
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");
        long periodPk = period.getLong("id");
        Object qdepreUsePk = depreUse.getPkValue();
        Object qperiodTypePk = periodType.getPkValue();
        List<Object> orgIds = new LinkedList<>();
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }
        QFilter qorg = new QFilter("org", "in", orgIds);
        QFilter qdepreUse = new QFilter("depreuse", "=", qdepreUsePk);
        QFilter qperiodType = new QFilter("periodtype", "=", qperiodTypePk);
        DynamicObject[] assetBooks = null;
        Object currencypk = null;
        List<Object> assetBookIds = new ArrayList<>(10);
        // Built from the raw period id, with no per-book current-period cap.
        List<QFilter> finCardFilters = getFinCardFilters(filterCondition, periodPk);

        assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,basecurrency,periodtype",
                new QFilter[]{qorg, qdepreUse, qperiodType});
        HashSet<String> currencyPks = new HashSet<String>();
        for (DynamicObject assetbook : assetBooks) {
            assetBookIds.add(assetbook.getPkValue());
            DynamicObject currency = assetbook.getDynamicObject("basecurrency");
            currencypk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencypk));
        }
        finCardFilters.add(qorg);
        finCardFilters.add(qdepreUse);
        finCardFilters.add(new QFilter("assetbook", "in", assetBookIds));
        try {
            // Same single-currency rule as query: one currency becomes a constant currency column,
            // and mixed currencies keep each card's own currency.
            if (currencyPks.size() == 1) {
                dataSet = getDataSet(finCardFilters, true, otherRealFields, filterCondition, periodPk, false, false);
                dataSet = dataSet.removeFields(new String[]{"currency"}).addField(String.valueOf(currencypk), "currency");
            } else {
                dataSet = getDataSet(finCardFilters, false, otherRealFields, filterCondition, periodPk, false, false);
            }
        } catch (Exception e) {
            logger.error("资产清单轻分析查询失败，异常信息如下：" + ThrowableHelper.toString(e));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("资产清单查询失败，异常信息如下“%s”。",
                            "FaCardListQuery_0", "fi-fa-report",
                            new Object[0]), e.getMessage()));
        }
        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Returns the report columns unchanged.
        return columns;
    }
}
