/*
 * Plans batched queries for card reports and the row order inside each batch, both driven by the
 * sort entry rows read through getSortFields. queryBatchBy sorts the chosen organizations by
 * number and finds each one's books and query period. It lists the distinct asset categories of
 * each organization's matching cards and emits one batch per category, or one per organization,
 * flagging the organization's last batch. getUsedDetailBatchOrderString turns the remaining sort
 * entry rows into order strings for a batch's detail query.
 */
package kd.fi.fa.business.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按排序分录分批查询卡片类报表：每个组织、资产类别一批，组织顺序取排序分录中“org.number”行的方向，
 * 批内行序取排序分录中其余属于报表字段的行。
 */
public class FaRptSortQueryService {
    private static final Log logger = LogFactory.getLog(FaRptSortQueryService.class);
    /**
     * Column names of the batch data set built by queryBatchBy: organization id, asset category
     * id, and whether the batch is the organization's last.
     */
    public static final String BATCH_ORG = "batchorg";
    public static final String BATCH_ASSETCAT = "batchassetcat";
    public static final String BATCH_ORGLAST = "batchorglast";
    private static final String SORT_ENTRY = "sortentry";
    private static final String ORG_NUMBER = "org.number";
    private static final String PERIOD_NUMBER = "period.number";
    private static final String ASSETCAT_NUMBER = "assetcat.number";
    // 资产清单的行字段，排序分录中只有这些字段参与批内排序
    private static final List<String> CARD_RPT_FIELDS = Arrays.asList("assetbook", "assetcat", ASSETCAT_NUMBER, "number",
            "realcard", "finaccountdate", "depremethod", "originalval", "preusingamount", "depredamount", "accumdepre",
            "preresidualval", "networth", "decval", "netamount", "incometax", "depreusename", "currency");

    private final String algoKey;
    private final ReportQueryParam queryParam;
    private final String orgKey;
    private final String periodKey;
    private final Collection<String> rptFields;

    /**
     * @param formId     报表标识
     * @param queryParam 查询参数
     * @param orgKey     过滤面板“核算组织”标识（多选）
     * @param periodKey  过滤面板“会计期间”标识
     * @param rptFields  可参与批内排序的报表行字段，为空时取资产清单的行字段
     */
    public FaRptSortQueryService(String formId, ReportQueryParam queryParam, String orgKey, String periodKey, Collection<String> rptFields) {
        // One algo key per report form, used for every data set built here.
        this.algoKey = FaRptSortQueryService.class.getName() + "." + formId;
        this.queryParam = queryParam;
        this.orgKey = orgKey;
        this.periodKey = periodKey;
        // Only null falls back to the default list; with an empty collection no sort entry row
        // qualifies for the in-batch order.
        this.rptFields = rptFields == null ? CARD_RPT_FIELDS : rptFields;
    }

    /**
     * 分批信息：每行一批（组织、资产类别、是否组织的最后一批），只含过滤条件下有卡片的组织和类别。
     * 有卡片通用过滤条件或不按类别分批时，每个组织一批，资产类别为 0。
     *
     * @param byAssetCat   是否按资产类别分批
     * @param entityId     卡片实体，为空时取 fa_card_fin
     * @param extraFilters 其他卡片过滤条件，可为空
     */
    public DataSet queryBatchBy(boolean byAssetCat, String entityId, QFilter[] extraFilters) {
        String entity = StringUtils.isEmpty(entityId) ? "fa_card_fin" : entityId;
        FilterInfo filter = queryParam.getFilter();
        List<QFilter> commFilters = filter.getCommFilters().get(entity);
        // Batching by category needs no non-null common filter on the card entity; a list holding
        // only nulls still counts as none.
        boolean byCat = byAssetCat && (commFilters == null || commFilters.stream().allMatch(f -> f == null));
        // The period and depreuse filter values must be set, as their fields are read directly.
        long periodId = filter.getDynamicObject(periodKey).getLong("id");
        Object depreUseId = filter.getDynamicObject("depreuse").getPkValue();
        List<DynamicObject> orgs = new ArrayList<>(filter.getDynamicObjectCollection(orgKey));
        Comparator<DynamicObject> orgOrder = Comparator.comparing(org -> org.getString("number"));
        // Organizations follow their number, reversed when the sort entry has org.number DESC.
        orgs.sort(isDesc(ORG_NUMBER) ? orgOrder.reversed() : orgOrder);
        List<Object> orgIds = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }
        // 组织的账簿与查询期间（不超过账簿当前期间）
        Map<Long, List<Object>> orgBookIds = new HashMap<>(orgs.size());
        Map<Long, Long> orgPeriods = new HashMap<>(orgs.size());
        QFilter[] bookFilters = {new QFilter("org", "in", orgIds), new QFilter("depreuse", "=", depreUseId),
                new QFilter("periodtype", "=", filter.getDynamicObject("periodtype").getPkValue())};
        // Loaded objects expose reference ids under the _id suffix. An organization with several
        // matching books keeps all their ids, plus the period of the last one loaded.
        for (DynamicObject book : BusinessDataServiceHelper.load("fa_assetbook", "id,org,curperiod", bookFilters)) {
            orgBookIds.computeIfAbsent(book.getLong("org_id"), k -> new ArrayList<>()).add(book.getPkValue());
            // The query period never goes past the book's current period: query period id 130 with
            // current period id 125 uses 125.
            orgPeriods.put(book.getLong("org_id"), Math.min(periodId, book.getLong("curperiod_id")));
        }
        String catOrder = ASSETCAT_NUMBER + (isDesc(ASSETCAT_NUMBER) ? " desc" : " asc");
        List<Object[]> batches = new ArrayList<>();
        for (DynamicObject org : orgs) {
            Long orgId = (Long) org.getPkValue();
            // Organizations without a matching book get no batch.
            if (!orgBookIds.containsKey(orgId)) {
                continue;
            }
            List<QFilter> filters = getCardFilters(filter, orgPeriods.get(orgId));
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter("depreuse", "=", depreUseId));
            filters.add(new QFilter("assetbook", "in", orgBookIds.get(orgId)));
            if (commFilters != null) {
                commFilters.stream().filter(f -> f != null).forEach(filters::add);
            }
            if (extraFilters != null) {
                filters.addAll(Arrays.asList(extraFilters));
            }
            // Grouping by id and number lists each category once, ordered by category number in
            // the sort entry direction.
            DataSet cats = QueryServiceHelper.queryDataSet(algoKey, entity, "assetcat," + ASSETCAT_NUMBER,
                    filters.toArray(new QFilter[0]), null).groupBy(new String[]{"assetcat", ASSETCAT_NUMBER}).finish()
                    .orderBy(new String[]{catOrder});
            int orgStart = batches.size();
            for (Row cat : cats) {
                // Without category batching, the first category row only proves the organization
                // has cards, and it yields one batch with category 0.
                batches.add(new Object[]{orgId, byCat ? cat.getLong("assetcat") : 0L, Boolean.FALSE});
                if (!byCat) {
                    break;
                }
            }
            // Only organizations that added a batch get a last flag, e.g. categories X, Y, Z give
            // FALSE, FALSE, TRUE.
            if (batches.size() > orgStart) {
                batches.get(batches.size() - 1)[2] = Boolean.TRUE;
            }
        }
        logger.info("分批查询批次数：" + batches.size());
        RowMeta rowMeta = new RowMeta(new Field[]{new Field(BATCH_ORG, DataType.LongType),
                new Field(BATCH_ASSETCAT, DataType.LongType), new Field(BATCH_ORGLAST, DataType.BooleanType)});
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] batch : batches) {
            builder.append(batch);
        }
        return builder.build();
    }

    /**
     * 批内行序：排序分录中除组织、期间外属于报表字段的行；没有时按资产类别编码、卡片编码（按类别分批时只按卡片编码）。
     */
    public String[] getUsedDetailBatchOrderString(boolean usedDetailBatch) {
        List<String> orders = new ArrayList<>();
        for (SortField sortField : getSortFields(queryParam)) {
            String field = sortField.getField();
            // Organization and period rows are left out, as are fields not in rptFields; DESC in
            // any case sorts descending and any other type ascending.
            if (!ORG_NUMBER.equals(field) && !PERIOD_NUMBER.equals(field) && rptFields.contains(field)) {
                orders.add(field + ("DESC".equalsIgnoreCase(sortField.getType()) ? " desc" : " asc"));
            }
        }
        // With no usable row, the order is asset category number then card number, or only card
        // number when usedDetailBatch is true.
        if (orders.isEmpty()) {
            if (!usedDetailBatch) {
                orders.add(ASSETCAT_NUMBER);
            }
            orders.add("number");
        }
        return orders.toArray(new String[0]);
    }

    private boolean isDesc(String field) {
        // True when any sort entry row for the field is DESC.
        return getSortFields(queryParam).stream().anyMatch(f -> field.equals(f.getField()) && "DESC".equalsIgnoreCase(f.getType()));
    }

    /**
     * 排序分录的行（AbstractFaRptFormPlugin.setOtherEntryFilter 放入的 SortField），按优先级顺序
     */
    public static List<SortField> getSortFields(ReportQueryParam queryParam) {
        // Returns an empty list when the filter has no sort entry; each stored object must be a
        // SortField or the cast fails.
        List<SortField> sortFields = new ArrayList<>();
        Map<String, List<Object>> otherEntryFilter = queryParam.getFilter().getOtherEntryFilter();
        if (otherEntryFilter != null && otherEntryFilter.get(SORT_ENTRY) != null) {
            for (Object sortField : otherEntryFilter.get(SORT_ENTRY)) {
                sortFields.add((SortField) sortField);
            }
        }
        return sortFields;
    }

    /**
     * 卡片在期间的有效范围、审核、清理与期初卡片条件，与资产清单的明细查询一致
     */
    private List<QFilter> getCardFilters(FilterInfo filter, long periodId) {
        List<QFilter> filters = new ArrayList<>();
        // Initial cards are listed by bizperiod 0 alone, with none of the period, audit or
        // clearing conditions.
        if (filter.getBoolean("list_initcard")) {
            filters.add(new QFilter("bizperiod", "=", 0L));
            return filters;
        }
        // Setting list_unaduit keeps unaudited cards too.
        if (!filter.getBoolean("list_unaduit")) {
            filters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        }
        // A version is valid for the period when bizperiod <= period < endperiod.
        filters.add(new QFilter("endperiod", ">", periodId));
        filters.add(new QFilter("bizperiod", "<=", periodId));
        if (!filter.getBoolean("list_clearcard")) {
            // Unless cleared cards are listed, only versions written before the card's own
            // clearperiod column, or never cleared, are kept.
            filters.add(new QFilter("bizperiod", "<", "clearperiod", true).or(new QFilter("clearperiod", "=", 0L)));
        }
        return filters;
    }
}
