/*
 * Supplies the depreciation report in batches of one organization and one period. getQueryBatchBy
 * runs first: it clears the page's cached running total and builds the ordered batch list.
 * queryBatchData is then called for each batch row, with lastBatch true only for the final one.
 * Each batch reads the card versions valid in its period and derives opening, period and closing
 * amounts through expressions. It then adds adjustment amounts, summarizes or sorts, and keeps a
 * running grand total in the application cache, which the last batch appends as a total row. With
 * fromQingAnaly set, extra display fields are selected and those later steps are skipped.
 */
package kd.fi.fa.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.report.FaRptSortQueryService;
import kd.fi.fa.business.report.SortField;
import kd.fi.fa.report.util.FaReportUtils;

/**
 * 折旧计提表取数：每个组织、期间一批；批内为期间有效的财务卡片版本，一张卡片一行。
 * 期间折旧取业务期间为该期间的版本的月折旧额；期初累计折旧为期末累计折旧减去期间折旧。
 */
public class DepreciationRptQueryServiceImpl {
    private static final Log logger = LogFactory.getLog(DepreciationRptQueryServiceImpl.class);
    /**
     * Column names of the batch data set, read back by queryBatchData.
     */
    public static final String BATCH_ORG = "batchorg";
    public static final String BATCH_PERIOD = "batchperiod";
    public static final String BATCH_PERIOD_YEAR = "batchperiodyear";
    public static final String BATCH_PERIOD_NUMBER = "batchperiodnumber";
    private static final String ORG_NUMBER = "org.number";
    private static final String PERIOD_NUMBER = "period.number";
    // 报表行字段，明细行、汇总行与合计行都按此顺序
    private static final List<String> RPT_FIELDS = Arrays.asList("org", "orgname", "period", "period_1", "fid", "number",
            "realcard", "masterid", "year", "category", "category1", "depreciation_method", "prepare_use_amount",
            "depreciation_amount", "bgn_originalval", "bgn_accumdepre", "bgn_networth", "actual_depreciation",
            "year_depreciation", "end_originalval", "end_accumdepre", "end_networth", "basecurrency", "summarytype");
    // 合计、汇总的金额字段
    private static final String[] AMOUNT_FIELDS = {"bgn_originalval", "bgn_accumdepre", "bgn_networth", "actual_depreciation",
            "year_depreciation", "end_originalval", "end_accumdepre", "end_networth"};
    // 调整前、调整后折旧额（轻分析不取，由取数方关联调整单）
    private static final String[] ADJUST_FIELDS = {"bef_adjust_depreciation", "aft_adjust_depreciation"};
    // 轻分析另取的显示字段（基础资料的名称、期间编码、实物卡片的资产类别）
    private static final List<String> QING_FIELDS = Arrays.asList("realcard.assetname", "depreciation_method.name",
            "period_1_number", "realcard.assetcat");

    private final String algoKey;
    private final ReportQueryParam queryParam;
    private final boolean sortRows;
    /**
     * Caller-requested field paths, lower-cased and kept in insertion order.
     */
    private final Set<String> selectFields = new LinkedHashSet<>();
    /**
     * Must be set before getQueryBatchBy and queryBatchData, since both read it.
     */
    private boolean fromQingAnaly = false;

    /**
     * @param algoKey    数据集标识
     * @param queryParam 报表查询参数
     * @param sortRows   批内行是否按排序分录排序
     * @param select     另需取的财务卡片字段路径集合（如 realcard.assetcat.applytype），可为空
     */
    public DepreciationRptQueryServiceImpl(String algoKey, ReportQueryParam queryParam, boolean sortRows, Object select) {
        this.algoKey = algoKey;
        this.queryParam = queryParam;
        this.sortRows = sortRows;
        // A select value that is not a Collection adds nothing.
        if (select instanceof Collection) {
            for (Object field : (Collection<?>) select) {
                selectFields.add(field.toString().toLowerCase());
            }
        }
    }

    public void setFromQingAnaly(boolean fromQingAnaly) {
        this.fromQingAnaly = fromQingAnaly;
    }

    /**
     * 分批信息：所选组织（有该折旧用途与期间类型的账簿）与起止期间内的每个期间各一批，
     * 按排序分录中 org.number、period.number 行的先后与方向排列。
     */
    public DataSet getQueryBatchBy() {
        FilterInfo filter = queryParam.getFilter();
        // The page id from the custom parameters names the cache key that addTotal fills.
        if (!fromQingAnaly) {
            // 清除上次查询留下的跨批次合计
            FaReportUtils.cleanRptCacheKey(String.valueOf(queryParam.getCustomParam().get("pageId")));
        }
        List<Object> orgIds = new ArrayList<>();
        for (DynamicObject org : filter.getDynamicObjectCollection("q_org")) {
            orgIds.add(org.getPkValue());
        }
        long periodTypeId = filter.getLong("periodtype");
        QFilter[] bookFilters = {new QFilter("org", "in", orgIds), new QFilter("depreuse", "=", filter.getLong("depreuse")),
                new QFilter("periodtype", "=", periodTypeId)};
        // Organizations without a book of this depreciation use and period type get no batches.
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org,org.number orgnumber", bookFilters);
        QFilter[] periodFilters = {new QFilter("id", ">=", filter.getLong("period_start")),
                new QFilter("id", "<=", filter.getLong("period_end")), new QFilter("periodtype", "=", periodTypeId)};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,number,periodyear", periodFilters);
        List<Object[]> batches = new ArrayList<>();
        Set<Long> seenOrgs = new HashSet<>();
        for (DynamicObject book : books) {
            // An organization with several books is expanded only once.
            if (!seenOrgs.add(book.getLong("org"))) {
                continue;
            }
            for (DynamicObject period : periods) {
                // Index 4 holds the organization number for sorting only; copyOf drops it before
                // the rows are appended.
                batches.add(new Object[]{book.getLong("org"), period.getLong("id"), period.getInt("periodyear"),
                        period.getString("number"), book.getString("orgnumber")});
            }
        }
        batches.sort(getBatchOrder());
        logger.info("折旧计提表分批数：" + batches.size());
        RowMeta rowMeta = new RowMeta(new Field[]{new Field(BATCH_ORG, DataType.LongType),
                new Field(BATCH_PERIOD, DataType.LongType), new Field(BATCH_PERIOD_YEAR, DataType.IntegerType),
                new Field(BATCH_PERIOD_NUMBER, DataType.StringType)});
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] batch : batches) {
            builder.append(Arrays.copyOf(batch, 4));
        }
        return builder.build();
    }

    /**
     * 批次的先后：排序分录中 org.number、period.number 行依次（缺的按升序补在后面）。
     */
    private Comparator<Object[]> getBatchOrder() {
        List<SortField> orders = new ArrayList<>();
        Set<String> fields = new HashSet<>();
        for (SortField sortField : FaRptSortQueryService.getSortFields(queryParam)) {
            // Only the first row for each of org.number and period.number counts, in sort entry
            // order.
            if ((ORG_NUMBER.equals(sortField.getField()) || PERIOD_NUMBER.equals(sortField.getField())) && fields.add(sortField.getField())) {
                orders.add(sortField);
            }
        }
        // Missing keys are appended ascending, e.g. a sort entry with only period.number DESC
        // orders by period descending, then organization ascending.
        for (String field : new String[]{ORG_NUMBER, PERIOD_NUMBER}) {
            if (fields.add(field)) {
                orders.add(new SortField(field, "ASC"));
            }
        }
        Comparator<Object[]> comparator = null;
        for (SortField sortField : orders) {
            // Organizations compare by number with nulls first; periods compare by id, not by
            // number.
            Comparator<Object[]> one = ORG_NUMBER.equals(sortField.getField())
                    ? Comparator.comparing((Object[] b) -> (String) b[4], Comparator.nullsFirst(Comparator.naturalOrder()))
                    : Comparator.comparing((Object[] b) -> (Long) b[1]);
            one = "DESC".equalsIgnoreCase(sortField.getType()) ? one.reversed() : one;
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        // Never null, since both keys are always in the list.
        return comparator;
    }

    /**
     * 一批（组织、期间）的行：期间有效的已审核财务卡片版本，按过滤表格筛选；最后一批另加合计行（enableSum 为 "false" 时不加）。
     */
    public DataSet queryBatchData(Row row, boolean lastBatch) {
        FilterInfo filter = queryParam.getFilter();
        long orgId = row.getLong(BATCH_ORG);
        long periodId = row.getLong(BATCH_PERIOD);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("depreuse", "=", filter.getLong("depreuse")));
        filters.add(new QFilter("assetbook.periodtype", "=", filter.getLong("periodtype")));
        filters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        filters.add(new QFilter("bizperiod", "<=", periodId));
        filters.add(new QFilter("endperiod", ">", periodId));
        // 清理时写的版本不算
        filters.add(new QFilter("bizperiod", "<", "clearperiod", true).or(new QFilter("clearperiod", "=", 0L)));
        // Common filters set on the card entity are added, skipping null entries.
        List<QFilter> commFilters = filter.getCommFilters().get("fa_card_fin");
        if (commFilters != null) {
            commFilters.stream().filter(f -> f != null).forEach(filters::add);
        }
        List<String> orders = new ArrayList<>();
        Set<String> sortPaths = new LinkedHashSet<>();
        for (SortField sortField : FaRptSortQueryService.getSortFields(queryParam)) {
            // Field paths are lower-cased, and organization and period rows are left to the batch
            // order.
            String field = sortField.getField().toLowerCase();
            if (!ORG_NUMBER.equals(field) && !PERIOD_NUMBER.equals(field)) {
                // Sort paths that are not report columns must also be selected so the order can
                // use them.
                if (!RPT_FIELDS.contains(field)) {
                    sortPaths.add(field);
                }
                orders.add(field + ("DESC".equalsIgnoreCase(sortField.getType()) ? " desc" : " asc"));
            }
        }
        // Card number always ends the order as a tie-breaker.
        orders.add("number asc");
        // 另取的字段：轻分析的显示字段、调用方给的字段路径、排序用的字段路径
        Set<String> extraFields = new LinkedHashSet<>(fromQingAnaly ? QING_FIELDS : new ArrayList<>());
        extraFields.addAll(selectFields);
        extraFields.addAll(sortPaths);
        // Report columns are dropped from the extras so none is selected twice.
        extraFields.removeAll(RPT_FIELDS);
        // summarytype is the constant 0 for detail rows, and startyear stands in for the year of
        // initial cards. bizperiod, monthdepre, addupyeardepre, originalval and accumdepre are raw
        // inputs to the expressions below.
        StringBuilder selectors = new StringBuilder(String.join(",", "org", "org.name as orgname", "id as fid", "number",
                "realcard", "realcard.masterid as masterid", "bizperiod.periodyear as year", "realcard.assetcat as category",
                "assetcat as category1", "depremethod as depreciation_method", "preusingamount as prepare_use_amount",
                "depredamount as depreciation_amount", fromQingAnaly ? "basecurrency.name as basecurrency" : "basecurrency",
                "assetbook.startperiod.periodyear as startyear", SumFlagEnum.NOT_SUM.getIndex() + " as summarytype",
                "bizperiod", "monthdepre", "addupyeardepre", "originalval", "accumdepre"));
        for (String field : extraFields) {
            // depreciation_method.name comes from depremethod.name, and period_1_number is not
            // read from the card but set later from the batch.
            if ("depreciation_method.name".equals(field)) {
                selectors.append(",depremethod.name as depreciation_method.name");
            } else if (!"period_1_number".equals(field)) {
                selectors.append(',').append(field);
            }
        }
        DataSet cards = QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin", selectors.toString(), filters.toArray(new QFilter[0]), null);
        // 期间折旧：业务期间为本期的版本才有本期折旧；本年累计折旧只算本期所在年度的版本
        String periodDepre = "(case when bizperiod = " + periodId + "L then monthdepre else 0 end)";
        List<String> items = new ArrayList<>();
        for (String field : RPT_FIELDS) {
            switch (field) {
                case "period":
                case "period_1":
                    // Both period columns are the batch's period id as a long literal.
                    items.add(periodId + "L as " + field);
                    break;
                case "bgn_originalval":
                case "end_originalval":
                    items.add("originalval as " + field);
                    break;
                case "bgn_accumdepre":
                    items.add("accumdepre - " + periodDepre + " as " + field);
                    break;
                case "bgn_networth":
                    items.add("originalval - accumdepre + " + periodDepre + " as " + field);
                    break;
                case "actual_depreciation":
                    items.add(periodDepre + " as " + field);
                    break;
                case "year_depreciation":
                    // 期初卡片（业务期间为 0）的年度是账簿启用期间的年度
                    items.add("case when (case when bizperiod = 0 then startyear else year end) <> "
                            + row.getInteger(BATCH_PERIOD_YEAR) + " then 0 else addupyeardepre end as " + field);
                    break;
                case "end_accumdepre":
                    items.add("accumdepre as " + field);
                    break;
                case "end_networth":
                    items.add("originalval - accumdepre as " + field);
                    break;
                default:
                    items.add(field);
            }
        }
        for (String field : extraFields) {
            // 期间编码取自批次
            items.add("period_1_number".equals(field)
                    ? "'" + row.getString(BATCH_PERIOD_NUMBER).replace("'", "''") + "' as period_1_number" : field);
        }
        DataSet dataSet = cards.select(items.toArray(new String[0]));
        // 轻分析按卡片关联调整单，取明细行
        if (fromQingAnaly) {
            return dataSet;
        }
        // Adjustments are added before summing so summary and total rows can add them up.
        dataSet = addAdjustAmounts(dataSet, orgId, periodId);
        // In sum mode the sort entry order is not applied; rows follow the group fields instead.
        if ("sum".equals(filter.getString("display"))) {
            dataSet = sumRows(dataSet, filter.getString("sum_method"));
        } else if (sortRows) {
            dataSet = dataSet.orderBy(orders.toArray(new String[0]));
        }
        // With enableSum "false" no total is added and the cache is not touched.
        if ("false".equals(queryParam.getCustomParam().get("enableSum"))) {
            return dataSet;
        }
        return addTotal(dataSet, lastBatch);
    }

    /**
     * 调整前、调整后折旧额：本期已审核折旧调整单的金额，没有调整单的取本期折旧额（汇总行与合计行也由此得到）。
     * 轻分析由取数方自己关联调整单。
     */
    private DataSet addAdjustAmounts(DataSet dataSet, long orgId, long periodId) {
        QFilter[] adjustFilters = {new QFilter("org", "=", orgId), new QFilter("period", "=", periodId),
                new QFilter("depreuse", "=", queryParam.getFilter().getLong("depreuse")),
                new QFilter("billstatus", "=", BillStatus.C.toString())};
        DataSet adjust = QueryServiceHelper.queryDataSet(algoKey, "fa_depreadjustbill", "entryentity.realcard as adjrealcard,"
                + "entryentity.bfrdepreamount as bfrdepreamount,entryentity.aftdepreamount as aftdepreamount", adjustFilters, null);
        // Joins the card's master id against the adjustment entries' card. A card with no
        // adjustment keeps its period depreciation in both columns, and the join columns are
        // removed afterwards.
        return dataSet.leftJoin(adjust).on("masterid", "adjrealcard")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"bfrdepreamount", "aftdepreamount"}).finish()
                .addField("case when bfrdepreamount = null then actual_depreciation else bfrdepreamount end", ADJUST_FIELDS[0])
                .addField("case when aftdepreamount = null then actual_depreciation else aftdepreamount end", ADJUST_FIELDS[1])
                .removeFields("bfrdepreamount", "aftdepreamount");
    }

    /**
     * 按汇总方式汇总：1 按资产类别，其他按组织（每批一行）；其余字段置空。
     */
    private DataSet sumRows(DataSet dataSet, String sumMethod) {
        List<String> groupFields = new ArrayList<>(Arrays.asList("org", "orgname", "period", "period_1", "basecurrency"));
        // Sum method 1 also groups by both category columns; any other value groups by
        // organization, period and currency only.
        if ("1".equals(sumMethod)) {
            groupFields.addAll(Arrays.asList("category", "category1"));
        }
        // Summed rows still carry summarytype 0.
        DataSet result = sumAmounts(dataSet, groupFields.toArray(new String[0]))
                .addField(String.valueOf(SumFlagEnum.NOT_SUM.getIndex()), "summarytype");
        // fillFields adds the detail columns as nulls, in detail order, before the rows are sorted
        // by the group fields.
        return fillFields(result, dataSet).orderBy(groupFields.toArray(new String[0]));
    }

    /**
     * 合计行：各批金额之和记在应用缓存（按页面），最后一批把合计行并在本批之后。
     */
    private DataSet addTotal(DataSet dataSet, boolean lastBatch) {
        // Sums a copy so the batch rows remain usable for the return value and the union below.
        DataSet batchSum = sumAmounts(dataSet.copy(), new String[0]);
        IAppCache appCache = AppCache.get("fa");
        String cacheKey = FaReportUtils.getRptCacheKey(String.valueOf(queryParam.getCustomParam().get("pageId")));
        // Holds the cache id of the running total left by earlier batches, or null on the first
        // batch.
        String cacheId = appCache.get(cacheKey, String.class);
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(batchSum.getRowMeta());
        for (Row sumRow : batchSum) {
            builder.append(sumRow);
        }
        // This batch's sum row and the previous total row are summed again: batches summing 100,
        // 200 and 300 leave 100, then 300, and the last batch shows 600.
        if (cacheId != null) {
            CachedDataSet cached = Algo.getCacheDataSet(cacheId);
            for (Row sumRow : cached.getList(0, cached.getRowCount())) {
                builder.append(sumRow);
            }
        }
        DataSet total = sumAmounts(builder.build(), new String[0]);
        // Non-final batches store the new total and return their rows alone.
        if (!lastBatch) {
            appCache.put(cacheKey, total.cache(CacheHint.getDefault()).getCacheId());
            return dataSet;
        }
        // The last batch removes the key so the next query starts from zero.
        appCache.remove(cacheKey);
        // number 为合计类型的名称，由报表插件换成显示名
        total = total.addField(String.valueOf(SumFlagEnum.TOTAL.getIndex()), "summarytype")
                .addField("'" + SumFlagEnum.TOTAL.name() + "'", "number");
        // fillFields pads and orders the total row like the batch rows so the union lines up.
        return dataSet.union(fillFields(total, dataSet));
    }

    /**
     * Sums every amount column per group and, when fromQingAnaly is false, the adjustment columns
     * too; an empty group field list sums over all rows.
     */
    private DataSet sumAmounts(DataSet dataSet, String[] groupFields) {
        GroupbyDataSet groupBy = dataSet.groupBy(groupFields);
        for (String field : AMOUNT_FIELDS) {
            groupBy = groupBy.sum(field);
        }
        if (!fromQingAnaly) {
            for (String field : ADJUST_FIELDS) {
                groupBy = groupBy.sum(field);
            }
        }
        return groupBy.finish();
    }

    /**
     * 补齐模板数据集的其余字段（空值），并按模板的字段顺序排列。
     */
    private DataSet fillFields(DataSet dataSet, DataSet template) {
        // Template fields absent here are added as nulls, then the select puts every column in
        // template order.
        List<String> has = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        String[] fields = template.getRowMeta().getFieldNames();
        List<String> missing = new ArrayList<>();
        for (String field : fields) {
            if (!has.contains(field)) {
                missing.add(field);
            }
        }
        return dataSet.addNullField(missing.toArray(new String[0])).select(fields);
    }
}
