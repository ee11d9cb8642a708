/*
 * Builds the lease amortised-cost report: for each master contract it picks the newest audited,
 * non-exempt version in effect by the end of the query period, then joins rent, interest and lease
 * liability figures from the rent settle table, opening amounts from the contract, and
 * right-of-use net value and depreciation from the linked real asset cards. The public query
 * selects the contracts, the private query assembles the data sets by master id, and
 * prepareRangeData works out the liability falling due in each year range of the OVERDUERANGE
 * filter. Range amounts go into a per-thread map that is serialized into the "fa" app cache under
 * a key built from the page id. getColumns adds one amount column per range, using the same range
 * text as the field key.
 */
package kd.fi.fa.report.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.Tips;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.enums.lease.LeaseContractSourceType;
import kd.fi.fa.business.lease.utils.LeaseUtil;
import kd.fi.fa.business.utils.FaDataSetUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class FaCostListQuery extends AbstractReportListDataPlugin {

    /**
     * Passed as the algo key to every data set query in this class, so the queries are tagged with
     * the class name.
     */
    private final String algoKey = this.getClass().getName();

    private static final Log logger = LogFactory.getLog(FaCostListQuery.class);
    //范围表头的取值
    private static final ThreadLocal<HashMap<String, BigDecimal>> RANGE_VALUES = new ThreadLocal<>();
    //缓存区间之间pageid+rangevalue表示符
    public static final String DIM_VALUE_CACHE = "fa_rpt_amortisedCost.dim_values";

    /**
     * Key in the report's custom parameters holding the page id; setSettleMap puts it in front of
     * DIM_VALUE_CACHE to form the cache key, so each open report page has its own range values.
     */
    public static final String CUSTOM_PARAM_PAGE_ID = "pageId";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
        // The framework entry point ignores the select argument and runs the main query with no
        // extra contract fields.
        return query(queryParam, new ArrayList<>());
    }

    /**
     * Callers can pass extra fa_lease_contract fields in otherContractFields; the private query
     * adds them to the base contract select.
     */
    public DataSet query(ReportQueryParam queryParam, List<String> otherContractFields) {

        if (queryParam == null) {
            throw new KDBizException(
                    ResManager.loadKDString("报表查询参数异常，请重新打开报表查询", "FaCostListQuery_0", "fi-fa-report", new Object[0]));
        }

        FilterInfo filterCondition = queryParam.getFilter();

        //核算组织
        DynamicObjectCollection org = filterCondition.getDynamicObjectCollection("q_org");
        // The report rows are limited to these accounting organizations; the same ids also drive
        // the main-book, card and rent-settle lookups.
        List<Object> orgIds = org.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

        //合同的过滤器
        QFilter commFilter = filterCondition.getCommFilter("fa_lease_contract");

        boolean includeTermination = filterCondition.getBoolean("q_includetermination");
        boolean includeExpiration = filterCondition.getBoolean("q_includeexpiration");

        //查询期间
        DynamicObject queryPeriod = filterCondition.getDynamicObject("q_period_select");
        // The period picked in the filter is reloaded so that begindate, enddate, periodtype,
        // periodnumber and periodyear are present; the end date sets the contract cutoff, and the
        // period id is compared with settle period ids.
        queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period", "begindate,enddate,periodtype,periodnumber,periodyear", new QFilter("id", "=", queryPeriod.getLong("id")).toArray());
        Date monthEndDate = queryPeriod.getDate("enddate");

        // 查询已审核、非豁免，且在查询期末前已确认或已切换的租赁合同
        List<QFilter> leaseContractFilter = new ArrayList(4);
        leaseContractFilter.add(new QFilter("org", "in", orgIds));
        leaseContractFilter.add(new QFilter("isexempt", "=", Boolean.FALSE));
        leaseContractFilter.add(new QFilter("status", "=", BillStatus.C.name()));
        // Newly signed contracts (source type A) count once their initial confirmation date is on
        // or before the period end; contracts brought in at system switch (type B) count once
        // their switch date is.
        QFilter newContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.A.name())
                .and(new QFilter("initconfirmdate", "<=", monthEndDate));
        QFilter initContractFilter = new QFilter("sourcetype", "=", LeaseContractSourceType.B.name())
                .and(new QFilter("sysswitchdate", "<=", monthEndDate));
        leaseContractFilter.add(newContractFilter.or(initContractFilter));

        String selectContractFields = Fa.comma("id", "masterid", "settlesharesrcid", "isbak", "version", "leaseterminationdate",
                "leaseenddate");
        // The ordering puts each master's rows together, the current (non-backup) row first and
        // then backup versions from newest to oldest; the selection loop below relies on this to
        // keep the first version that qualifies.
        String order = "masterid, isbak asc, version desc";

        DataSet leaseContracts = QueryServiceHelper.queryDataSet(algoKey, "fa_lease_contract",
                selectContractFields, leaseContractFilter.toArray(new QFilter[0]), order);

        Set<Long> excludeMasterId = new HashSet<>(32);
        Set<Long> allContractIds = new HashSet<>(32);
        Set<Long> contractId4LeaseLiab = new HashSet<>(32);
        Set<Long> contractId4UseRight = new HashSet<>(32);
        Set<Long> contractId4Range = new HashSet<>(32);

        Set<Long> leaseContractSet = new HashSet<>(16);

        // The master ids are collected from a copy so that leaseContracts can still be read in the
        // second pass below.
        for (Row row : leaseContracts.copy()) {
            Long masterId = row.getLong("masterid");
            leaseContractSet.add(masterId);
        }

        // Maps each master id to the amortization period id in which its termination clearing took
        // place; masters without one have no entry.
        Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(leaseContractSet);

        // 每个主合同只取截止日前生效的最新版本，按条件排除已终止或已到期的合同
        for (Row row : leaseContracts) {
            Boolean isBak = row.getBoolean("isbak");
            Long masterId = row.getLong("masterid");

            // The termination check runs only on the current row; when it excludes a master, all
            // of that master's backup rows are skipped as well, because excludeMasterId is checked
            // next.
            if (!isBak) {
                Date terminationDate = row.getDate("leaseterminationdate");
                Long terminaPeriodId = terminaPeriodMap.get(masterId);
                Long queryPeriodId = queryPeriod.getLong("id");
                // A terminated contract drops out only when the query period id is at or after the
                // termination period id, so for earlier periods it still appears as active.
                if (!includeTermination && terminationDate != null && terminaPeriodId != null
                        && queryPeriodId.compareTo(terminaPeriodId) >= 0) {
                    excludeMasterId.add(masterId);
                    continue;
                }
            }

            // Once a version of a master has been accepted or excluded, the master's remaining
            // rows are skipped, which leaves at most one version per master.
            if (excludeMasterId.contains(masterId)) {
                continue;
            }

            String version = row.getString("version");
            // A version dated after the period end is skipped without marking the master, so the
            // next, older version of the same master is tried instead.
            if (compareVersion(version, monthEndDate) > 0) {
                continue;
            }

            Date leaseEndDate = row.getDate("leaseenddate");
            // Expiry is judged on the end date of the version that passed the version check; a
            // lease ending on or before the period end removes the whole master unless expired
            // leases are included.
            if (!includeExpiration && DateUtil.compareDate(leaseEndDate, monthEndDate) <= 0) {
                excludeMasterId.add(masterId);
                continue;
            }

            Long id = row.getLong("id");
            Long shareId = row.getLong("settlesharesrcid");

            // When the contract is settled through another contract (settlesharesrcid is set and
            // nonzero), rent settle rows are read under that source id; otherwise they are read
            // under the contract's own id.
            Long id4LeaseLiab = shareId != null && shareId != 0 ? shareId : id;

            allContractIds.add(id);
            contractId4Range.add(id4LeaseLiab);
            contractId4LeaseLiab.add(id4LeaseLiab);
            // Asset cards point to the master contract through srcbillid, so the right-of-use
            // lookup uses the master id.
            contractId4UseRight.add(masterId);

            // The master is marked as done so that its older versions, which come next in the
            // ordering, are not added too.
            excludeMasterId.add(masterId);
        }

        DataSet dataSet = query(orgIds, queryPeriod, commFilter, allContractIds, contractId4LeaseLiab, contractId4UseRight, otherContractFields);

        // Range columns are computed only when at least one contract qualified.
        if (!allContractIds.isEmpty()) {
            prepareRangeData(queryParam, orgIds, contractId4Range);
        }

        return dataSet.orderBy(new String[]{"org"});
    }


    private DataSet query(List<Object> orgIds, DynamicObject queryPeriod, QFilter commFilter,
                          Set<Long> allContractIds, Set<Long> contractId4LeaseLiab,
                          Set<Long> contractId4UseRight, List<String> otherContractFields) {

        //1.查询满足条件的合同基础字段
        Set<String> select = new HashSet<>(4);
        // The contract id is exposed as leasecontract; masterid is the key for both later joins.
        select.add("id leasecontract");
        select.add("masterid");
        select.add("org");
        select.add("currency");
        select.addAll(otherContractFields);
        String selectStr = String.join(", ", select);

        List<QFilter> filters = new ArrayList<>(4);
        // The shared contract filter from the report page narrows the contracts chosen above but
        // never widens them.
        filters.add(new QFilter("id", "in", allContractIds));
        if (commFilter != null) {
            filters.add(commFilter);
        }

        DataSet allContractDataSet = QueryServiceHelper.queryDataSet(algoKey, "fa_lease_contract", selectStr, filters.toArray(new QFilter[0]), null);

        Map<Long, DynamicObject> mainBookMap = getMainBook(orgIds);

        // 2.查合同的累计租金、累计利息、期末租赁负债
        if (!contractId4LeaseLiab.isEmpty()) {
            // Produces one row per settle contract with period, year-to-date and cumulative rent
            // and interest plus closing liability; the two joins that follow add opening values
            // and swap the contract id for masterid.
            DataSet leaseLiabDataSet = queryLeaseLiabData(contractId4LeaseLiab, queryPeriod);
            leaseLiabDataSet = joinYearInitVal(leaseLiabDataSet, contractId4LeaseLiab, queryPeriod, orgIds);
            leaseLiabDataSet = joinAccumInitVal(leaseLiabDataSet, contractId4LeaseLiab);

            Set<String> contractFields = FaDataSetUtils.getFieldsByDataSet(allContractDataSet);
            Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabDataSet);
            // masterid is dropped from the right side of the join so the output has only one
            // masterid column, taken from the contract side.
            leaseLiabFields.remove("masterid");

            // This is a left join, so a contract with no settle rows keeps its row, with empty
            // liability fields.
            allContractDataSet = allContractDataSet.leftJoin(leaseLiabDataSet).on("masterid", "masterid")
                    .select(contractFields.toArray(new String[0]), leaseLiabFields.toArray(new String[0]))
                    .finish();
        }


        // 3.查合同 当前期 净值
        if (!contractId4UseRight.isEmpty()) {

            DataSet useRightDataSet = queryUseRightData(orgIds, contractId4UseRight, mainBookMap, queryPeriod);

            Set<String> contractFields = FaDataSetUtils.getFieldsByDataSet(allContractDataSet);
            Set<String> useRightFields = FaDataSetUtils.getFieldsByDataSet(useRightDataSet);
            // srcbillid equals masterid here and is used only as the join key, so it is left out
            // of the output.
            useRightFields.remove("srcbillid");

            allContractDataSet = allContractDataSet.leftJoin(useRightDataSet).on("masterid", "srcbillid")
                    .select(contractFields.toArray(new String[0]), useRightFields.toArray(new String[0]))
                    .finish();
        }

        return allContractDataSet.orderBy(new String[]{"org"});
    }

    private DataSet queryLeaseLiabData(Set<Long> contractIds, DynamicObject queryPeriod) {
        // Every CASE below compares period ids as numbers: "year" covers ids from the first period
        // of the query year up to the query period, and "accum" covers every id up to the query
        // period.
        long periodId = queryPeriod.getLong("id");
        DynamicObject firstYearPeriod = FaPeriodUtils.getFirstYearPeriod(queryPeriod);
        long firstYearPeriodId = firstYearPeriod.getLong("id");

        SqlBuilder queryRentSettle = new SqlBuilder();
        queryRentSettle.append("select fleasecontractid leasecontract, ");
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then frent else 0 end) rent, ", periodId);
        // 本期: 本年
        queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then frent else 0 end) rptaddupyearrent, ", firstYearPeriodId, periodId);
        // 本期: 累计
        queryRentSettle.append(" sum(case when famortizationperiodid <= ? then frent else 0 end) rptaccumrent, ", periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then finterest else 0 end) interest, ", periodId);
        // 本期: 本年
        queryRentSettle.append(" sum(case when famortizationperiodid >= ? and famortizationperiodid <= ? then finterest else 0 end) rptaddupyearinterest, ", firstYearPeriodId, periodId);
        // 本期: 累计
        queryRentSettle.append(" sum(case when famortizationperiodid <= ? then finterest else 0 end) rptaccuminterest, ", periodId);
        queryRentSettle.append(" sum(case when famortizationperiodid = ? then fendleaseliab else 0 end) endleaseliab, ", periodId);
        // Interest days exclude settle rows whose source type is B and count only the query
        // period.
        queryRentSettle.append(" sum(case when famortizationperiodid = ? and fsourcetype != 'B' then finterestdays else 0 end) finterestdays ", periodId);
        queryRentSettle.append(" from t_fa_lease_rent_settle where ");
        queryRentSettle.appendIn(" fleasecontractid ", new ArrayList<>(contractIds));
        // Grouping by organization as well as contract gives one row per contract as long as each
        // contract's settle rows belong to a single organization.
        queryRentSettle.append(" group by forgid, fleasecontractid ");

        return DB.queryDataSet(algoKey, DBRoute.of("fa"), queryRentSettle);
    }

    // 使用期初值对 本期：本年 金额 累计
    private DataSet joinYearInitVal(DataSet leaseLiabData, Set<Long> contractIds, DynamicObject queryPeriod,
                                    List<Object> orgIds) {
        // 当前的查询年
        int queryYear = queryPeriod.getInt("periodyear");

        // Holds the organizations whose system switch year equals the query year; only their
        // contracts add the opening year-to-date values kept on the contract.
        List<Long> curYearStartOrgIds = new ArrayList<>(orgIds.size());
        // 查询核算组织的系统切换日
        QFilter leaseInitFilter = new QFilter("org", "in", orgIds);
        String selectLeaseInitFields = Fa.comma("org", "systemswitchday");
        DynamicObjectCollection leaseInitList = QueryServiceHelper.query("fa_lease_init", selectLeaseInitFields,
                leaseInitFilter.toArray());
        // An empty switch day is kept as null, for the check below; of two rows for one org the later one counts.
        Map<Long, Date> sysSwitchDateMap = leaseInitList.stream().collect(HashMap::new, (map, v) -> map.put(v.getLong("org"),
                v.getDate("systemswitchday")), HashMap::putAll);
        for (Map.Entry<Long, Date> entry : sysSwitchDateMap.entrySet()) {
            Long orgId = entry.getKey();
            Date sysSwitchDay = entry.getValue();
            if (sysSwitchDay == null) {
                logger.error("核算组织[{}]通过租赁初始化没找到对应的系统切换日", orgId);
                continue;
            }
            int sysSwitchYear = DateUtil.getDateField(sysSwitchDay, Calendar.YEAR);
            // Example: if an organization switched over during the query year, its settle table
            // lacks that year's earlier months, so the contract's opening addupyearrent and
            // addupyearinterest are added; organizations that switched in an earlier year get
            // nothing added.
            if (sysSwitchYear == queryYear) {
                // 系统切换年就是查询年，需累加期初值
                curYearStartOrgIds.add(orgId);
            }
        }
        // 查询这些核算组织对应合同的本年期初值
        String selectFields = "id, addupyearrent inityearrent, addupyearinterest inityearinterest";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", contractIds),
                new QFilter("org", "in", curYearStartOrgIds)};
        DataSet contractInitVal = QueryServiceHelper.queryDataSet(algoKey, "fa_lease_contract", selectFields, filters,
                null);

        // 合并 当前期数据 和 启用日所在年的期初值
        Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
        // 本年累计租金、本年累计利息加上期初值
        leaseLiabFields.remove("rptaddupyearrent");
        // The year-to-date rent column is replaced by an expression with the same alias, so later
        // steps keep reading rptaddupyearrent.
        leaseLiabFields.add("rptaddupyearrent + inityearrent rptaddupyearrent");
        leaseLiabFields.remove("rptaddupyearinterest");
        leaseLiabFields.add("rptaddupyearinterest + inityearinterest rptaddupyearinterest");
        return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
                .select(leaseLiabFields.toArray(new String[0])).finish();
    }

    private DataSet joinAccumInitVal(DataSet leaseLiabData, Set<Long> contractIds) {
        // Unlike the yearly values, cumulative opening values are added for every contract,
        // whatever the switch year.
        String selectFields = "id, masterid, accumrent initaccumrent, accuminterest initaccuminterest";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", contractIds)};
        DataSet contractInitVal = QueryServiceHelper.queryDataSet(algoKey, "fa_lease_contract", selectFields, filters,
                null);

        Set<String> leaseLiabFields = FaDataSetUtils.getFieldsByDataSet(leaseLiabData);
        leaseLiabFields.remove("rptaccumrent");
        leaseLiabFields.add("rptaccumrent + initaccumrent rptaccumrent");
        leaseLiabFields.remove("rptaccuminterest");
        leaseLiabFields.add("rptaccuminterest + initaccuminterest rptaccuminterest");
        // leasecontract仅用于关联，将其替换为masterid，供后续按主合同关联
        leaseLiabFields.remove("leasecontract");
        // masterid comes from the joined contract row, so after this step the data set is keyed by
        // the master of the settle contract.
        leaseLiabFields.add("masterid");

        return leaseLiabData.leftJoin(contractInitVal).on("leasecontract", "id")
                .select(leaseLiabFields.toArray(new String[0])).finish();
    }

    // 查合同 当前期 净值
    private DataSet queryUseRightData(List<Object> orgIds, Set<Long> contractIds, Map<Long, DynamicObject> mainBookMap,
                                      DynamicObject queryPeriod) {
        // Only current (non-backup) real cards in the chosen organizations that were created from
        // one of the master contracts are read.
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter("isbak", "=", '0'), new QFilter("srcbillid", "in", contractIds)};
        String selectCardFields = Fa.comma("org", "number", "srcbillid");
        DataSet realCards = QueryServiceHelper.queryDataSet(algoKey, "fa_card_real", selectCardFields, filters, null);

        // 核算组织 对应 卡片编号集合
        Map<Long, Set<String>> cardNumberMap = new HashMap<>(mainBookMap.size());
        // 按核算组织归集真实卡片编号
        for (Row row : realCards.copy()) {
            Long orgId = row.getLong("org");
            // Card numbers are grouped by organization because the depreciation helpers take one
            // organization and a set of numbers at a time.
            Set<String> numberSet = cardNumberMap.computeIfAbsent(orgId, v -> new HashSet<>(32));
            String number = row.getString("number");
            numberSet.add(number);
        }

        Map<String, Map<String, Map<String, Object>>> predictResultMap =
                new HashMap<>(mainBookMap.size());
        // 按核算组织的主账簿取历史折旧数据或预测折旧数据
        for (Map.Entry<Long, DynamicObject> entry : mainBookMap.entrySet()) {
            Long orgId = entry.getKey();
            // 核算组织对应存在卡片
            Set<String> numberSet = cardNumberMap.get(orgId);
            // An organization that has a main book but no matching cards is skipped, so it
            // contributes no depreciation rows.
            if (null != numberSet && !numberSet.isEmpty()) {
                DynamicObject mainBok = entry.getValue();
                long periodTypeId = mainBok.getLong("periodtype");
                long curPeriodId = mainBok.getLong("curperiod");
                long queryPeriodId = queryPeriod.getLong("id");
                long depreUseId = mainBok.getLong("depreuse");
                // A query period before the book's current period reads the depreciation already
                // recorded for that period; the current or a later period is forecast with
                // DailyDepreImpl.
                if (queryPeriodId < curPeriodId) {
                    // 查询期间早于账簿当前期间，取历史折旧数据
                    Map<String, Map<String, Object>> hisDepredData =
                            FaDepreUtil.depreHisCardHandle(orgId,
                                    depreUseId,
                                    queryPeriodId, numberSet);
                    // The history result is stored under orgId_depreUseId_periodId, the same
                    // layout as the forecast keys, so the loop below can read the organization
                    // from the first part.
                    String key = orgId + "_" + depreUseId + "_" + queryPeriodId;
                    predictResultMap.put(key, hisDepredData);
                } else {
                    DailyDepreImpl dailyDepreImpl =
                            new DailyDepreImpl(Boolean.FALSE, "fa_amortised_cost_report");
                    // 调用计算方法
                    Map<String, Map<String, Map<String, Object>>> orgPredictResult =
                            dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, queryPeriod, false, true, numberSet);
                    predictResultMap.putAll(orgPredictResult);
                }
            }
        }

        // 净值的DataSet
        Algo algoPredictFin = Algo.create("FaCostListQuery.predictFinDataset");
        Field[] predictFinFields = new Field[]{new Field("number", DataType.StringType),
                new Field("startnetamount", DataType.BigDecimalType),
                new Field("monthdepre", DataType.BigDecimalType),
                new Field("endnetamount", DataType.BigDecimalType),
                new Field("addupyeardepre", DataType.BigDecimalType),
                new Field("accumdepre", DataType.BigDecimalType),
                new Field("org", DataType.LongType)};
        DataSetBuilder builderPredictFin = algoPredictFin.createDataSetBuilder(new RowMeta(predictFinFields));
        // 提取卡片编号、期初期末净值及折旧数据；结果的键以核算组织id开头（orgId_depreUseId_periodId）
        for (Map.Entry<String, Map<String, Map<String, Object>>> predictRsEntry : predictResultMap.entrySet()) {
            // Each inner map is one card's figures; every card needs netamount and monthdepre
            // here, because the two are added together.
            for (Map<String, Object> predictRs : predictRsEntry.getValue().values()) {
                Object number = predictRs.get("number");
                Object[] row = new Object[predictFinFields.length];
                row[0] = number;
                BigDecimal netAmount = (BigDecimal) predictRs.get("netamount");
                BigDecimal monthDepre = (BigDecimal) predictRs.get("monthdepre");
                // The opening net value is rebuilt as closing net value plus this period's
                // depreciation; for example, a closing net of 900 and a monthly charge of 100 give
                // an opening net of 1000.
                row[1] = netAmount.add(monthDepre);
                row[2] = predictRs.get("monthdepre");
                row[3] = predictRs.get("netamount");
                row[4] = predictRs.get("addupyeardepre");
                row[5] = predictRs.get("accumdepre");
                // The organization id is taken from the text before the first underscore of the
                // result key.
                row[6] = Long.valueOf(predictRsEntry.getKey().split("_")[0]);
                builderPredictFin.append(row);
            }
        }
        DataSet predictFinDataSet = builderPredictFin.build();
        // Card numbers are unique within an org only, so the join takes the org too. The result is keyed
        // by master id, one row per card, so a contract with several cards appears once per card.
        return realCards.leftJoin(predictFinDataSet).on("org", "org").on("number", "number")
                .select(new String[]{"srcbillid"},
                        new String[]{"startnetamount", "monthdepre", "endnetamount", "addupyeardepre",
                                "accumdepre"})
                .finish();

    }

    private int compareVersion(String version, Date date) {
        // Versions have to be all digits so that they can be read as an integer and compared with
        // the date.
        if (!StringUtils.isNumeric(version)) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在版本号异常的合同，异常版本号[%s]", "FaCostListQuery_1", "fi-fa-report", new Object[0]), version));
        }

        // The date is formatted as a yyyyMMdd integer, so a positive result means the version
        // number is greater than the cutoff date in that form, and the version is treated as later
        // than the period end.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String dateStr = format.format(date);
        int dateInt = Integer.parseInt(dateStr);
        int versionInt = Integer.parseInt(version);

        return versionInt - dateInt;
    }


    /**
     * Maps each organization to its main asset book (depreciation use, period type, start year,
     * current period); if an organization has more than one main book, the one read last is kept.
     */
    private Map<Long, DynamicObject> getMainBook(List<Object> orgIds) {
        // 根据核算组织和主账簿条件，查询出组织对应的折旧用途、期间类别、启用年度、当前期间
        String selectFields = Fa.comma("org", "depreuse", "startperiod.periodyear", "periodtype", "curperiod");
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter("ismainbook", "=", true)};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
        // 核算组织id 对应 主账簿
        return books.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v, (v1, v2) -> v2));
    }

    /**
     * Encodes a date's year and month as one integer with zero in the day places: month 3 of year
     * Y gives Y*10000 + 300.
     */
    private int formatSettleMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;

        return year * 10000 + month * 100;
    }

    private void prepareRangeData(ReportQueryParam queryParam, List<Object> orgIds, Set<Long> allContractIds) {
        // The thread's map is cleared and replaced before any range is computed, so this run
        // starts with an empty set of values.
        RANGE_VALUES.remove();
        RANGE_VALUES.set(new HashMap<>(16));
        FilterInfo filterCondition = queryParam.getFilter();
        // 查询期间
        DynamicObject queryPeriod = filterCondition.getDynamicObject("q_period_select");
        queryPeriod = BusinessDataServiceHelper.loadSingle("bd_period",
                "begindate,enddate,periodtype,periodnumber,periodyear",
                new QFilter("id", "=", queryPeriod.getLong("id")).toArray());

        int periodYear = queryPeriod.getInt("periodyear");

        // Each range is text of the form "x - y", in years counted from the query year; the end
        // part of a range may be the localized "not set" word, which means no upper limit.
        List<String> overduerange = (List<String>) filterCondition.getFilterItem("OVERDUERANGE").getValue();

        QFilter filter = new QFilter("id", "in", allContractIds);
        String select = Fa.comma("id", "masterid");
        DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", select, filter.toArray());
        // Maps each settle contract id to its master id, so that range amounts are stored per
        // master contract.
        Map<Long, Long> masterIdMap = contracts.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("masterid")));
        String[] beginSplit = overduerange.get(0).split(" - ");
        // The overall window starts at the same period number in the year given by the first
        // range's lower bound; for example, with a query year Y and a first range "0 - 1", it
        // starts at the query period itself.
        int beginYear = Integer.parseInt(beginSplit[0]) + periodYear;
        DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, beginYear);
        long beginPeriod = beginPeriodDy.getLong("id");

        String[] endSplit = overduerange.get(overduerange.size() - 1).split(" - ");
        String endYear = endSplit[1];
        // Without a set upper bound, the end id is a number larger than any period id, so the SQL
        // upper limit lets every later period through.
        long endPeriod = 99999999999L;
        if (!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report", new Object[0]).equals(endYear)) {
            int endPeriodYear = Integer.parseInt(endYear) + periodYear;
            DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
            // An end period that the calendar does not have yet leaves the window open, as in setSettleMap.
            if (null != endPeriodDy) {
                endPeriod = endPeriodDy.getLong("id");
            }
        }

        // The window spans from the earliest to the latest period that any range needs, so one
        // query is enough for all the ranges.
        setRangeValues(beginPeriod, endPeriod, overduerange, orgIds, new ArrayList<>(allContractIds), masterIdMap, queryPeriod, queryParam);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = this.getQueryParam();
        return this.getColumns(columns, queryParam);
    }

    /**
     * One child column is added per range under the "undue_group" group; each column's field key
     * is the range text itself, the same text that setSettleMap puts after "_split_" in its value
     * keys, and the amounts use the contract's currency field.
     */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns, ReportQueryParam queryParam) throws Throwable {

        FilterInfo filterCondition = queryParam.getFilter();
        List<String> overduerange = (List<String>) filterCondition.getFilterItem("OVERDUERANGE").getValue();
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(new LocaleString(ResManager.loadKDString("租赁负债到期余额", "FaCostListQuery_3", "fi-fa-report", new Object[0])));
        group.setFieldKey("undue_group");
        for (String range : overduerange) {
            ReportColumn childColumn = new ReportColumn();
            childColumn.setCaption(new LocaleString(range));
            childColumn.setFieldType("amount");
            childColumn.setCurrencyField("currency");
            childColumn.setFieldKey(range);
            childColumn.setCtlTips(new Tips("text", null, new LocaleString(ResManager.loadKDString("x-y表示第x年到第y年内到期的租赁负债金额，如果是0-1则为1年以内到期的租赁负债金额。", "FaCostListQuery_4", "fi-fa-report", new Object[0])), false, new ArrayList<>(1)));
            group.getChildren().add(childColumn);
        }
        columns.add(group);

        return columns;
    }

    private void setRangeValues(Long beginPeriod, Long endPeriod, List<String> overduerange, List<Object> orgIds, List<Object> leasecontractIds, Map<Long, Long> masterIdMap, DynamicObject queryPeriod, ReportQueryParam queryParam) {
        SqlBuilder selectRentSettleRangeSqlSb = new SqlBuilder();
        // The left join to the contract table brings in the termination date of each settle
        // contract; settle rows are not aggregated, so there is one row per contract per
        // amortization period.
        selectRentSettleRangeSqlSb.append("SELECT t.fendleaseliab as endleaseliab,t.fleasecontractid as leasecontract ,B.fleaseterminationdate,t.fsettledatemonth,t.famortizationperiodid FROM t_fa_lease_rent_settle t left join t_fa_lease_contract_new B on  t.fleasecontractid = B.fid WHERE ");
        selectRentSettleRangeSqlSb.appendIn("t.forgid", orgIds);
        selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid <= ? ", endPeriod);
        selectRentSettleRangeSqlSb.append("AND t.famortizationperiodid >= ? ", beginPeriod);
        selectRentSettleRangeSqlSb.appendIn("AND t.fleasecontractid", leasecontractIds);
        DataSet rentSettleRangeDs = DB.queryDataSet("fa_lease_rent_settle", DBRoute.of("fa"), selectRentSettleRangeSqlSb);
        setSettleMap(rentSettleRangeDs, masterIdMap, overduerange, queryPeriod, queryParam);
    }

    private void setSettleMap(DataSet rentSettleRangeDs, Map<Long, Long> masterIdMap, List<String> overduerange, DynamicObject queryPeriod, ReportQueryParam queryParam) {
        Map<Long, Map<Long, BigDecimal>> periodLeaseliabMap = new HashMap<>(16);
        // The copy is read first to collect contract ids, and the original is read afterwards to
        // fill the period map.
        DataSet rentSettleRangeDsCopy = rentSettleRangeDs.copy();

        Set<Long> leaseContractSet = new HashSet<>(16);
        long queryPeriodId = queryPeriod.getLong("id");

        for (Row row : rentSettleRangeDsCopy) {
            Long leasecontract = row.getLong("leasecontract");
            leaseContractSet.add(leasecontract);
        }
        // Here the termination periods are looked up by settle contract id, the key that the
        // settle rows carry.
        Map<Long, Long> terminaPeriodMap = LeaseUtil.calTerminationAmortizationPeriodId(leaseContractSet);

        // Builds amortization period id -> master id -> closing lease liability; if a master has
        // two settle rows in the same period, the row read last wins.
        for (Row row : rentSettleRangeDs) {
            Long amortizationPeriodId = row.getLong("famortizationperiodid");
            Map<Long, BigDecimal> leaseliabMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(amortizationPeriodId)) {
                leaseliabMap = periodLeaseliabMap.get(amortizationPeriodId);
            }
            Long leasecontract = row.getLong("leasecontract");
            BigDecimal endleaseliab = row.getBigDecimal("endleaseliab");
            Long masterId = masterIdMap.get(leasecontract);
            Date fleaseterminationdate = row.getDate("fleaseterminationdate");
            Long terminaPeriodId = terminaPeriodMap.get(leasecontract);
            // A contract with a termination date must have a termination clearing period; without
            // one the report stops with an error naming the contract.
            if (null != fleaseterminationdate) {
                if (null == terminaPeriodId) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合同id:[%s]有租赁终止日但是无对应清理单，请检查", "FaCostListQuery_5", "fi-fa-report", new Object[0]), leasecontract));
                }
                // 已经终止，当查询期间大于等于终止日清理期间，则取0，否则取租赁负债值
                if (queryPeriodId >= terminaPeriodId) {
                    leaseliabMap.put(masterId, BigDecimal.ZERO);
                } else {
                    leaseliabMap.put(masterId, endleaseliab);
                }
            } else {
                leaseliabMap.put(masterId, endleaseliab);
            }
            periodLeaseliabMap.put(amortizationPeriodId, leaseliabMap);
        }

        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = (String) customParam.get(CUSTOM_PARAM_PAGE_ID);
        String dimValueCacheKey = pageId + DIM_VALUE_CACHE;
        IAppCache appCache = AppCache.get("fa");

        int periodYear = queryPeriod.getInt("periodyear");

        // For each range, the amount due is the liability at the start of the range minus the
        // liability still outstanding at its end.
        for (String range : overduerange) {
            String[] split = range.split(" - ");
            String beginYear = split[0];
            String endYear = split[1];
            long endPeriod = 99999999999L;
            if (!ResManager.loadKDString("不设置", "FaCostListQuery_2", "fi-fa-report", new Object[0]).equals(endYear)) {
                // The end period is the query's period number in query year plus the upper bound;
                // if the calendar has no such period, the end stays open, no settle period matches
                // it, and the full start value is used.
                int endPeriodYear = Integer.parseInt(endYear) + periodYear;
                DynamicObject endPeriodDy = queryRangePeriod(queryPeriod, endPeriodYear);
                if (null != endPeriodDy) {
                    endPeriod = endPeriodDy.getLong("id");
                }
            }
            int bYear = Integer.parseInt(beginYear) + periodYear;
            DynamicObject beginPeriodDy = queryRangePeriod(queryPeriod, bYear);
            // A start period the calendar lacks becomes id 0, which matches no settle row, so that
            // range produces no values.
            long beginPeriod = 0;
            if (null != beginPeriodDy) {
                beginPeriod = beginPeriodDy.getLong("id");
            }
            if ("".equals(beginYear)) {
                continue;
            }
            Map<Long, BigDecimal> beginPeriodMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(beginPeriod)) {
                beginPeriodMap = periodLeaseliabMap.get(beginPeriod);
            }
            Map<Long, BigDecimal> endPeriodMap = new HashMap<>(16);
            if (periodLeaseliabMap.containsKey(endPeriod)) {
                endPeriodMap = periodLeaseliabMap.get(endPeriod);
            }

            for (Map.Entry<Long, BigDecimal> begin : beginPeriodMap.entrySet()) {
                if (endPeriodMap.containsKey(begin.getKey())) {
                    // Example: for a range "1 - 3", a liability of 500 at the start and 200 at the
                    // end gives 300 due within years one to three.
                    BigDecimal sumliab = begin.getValue().subtract(endPeriodMap.get(begin.getKey()));
                    // Keys have the form masterId_split_range, so one map holds the values for
                    // every contract and range.
                    RANGE_VALUES.get().put(begin.getKey().toString() + "_split_" + range, sumliab);
                } else {
                    // With no liability recorded at the end period, the whole start balance is
                    // treated as falling due within the range.
                    BigDecimal sumliab = begin.getValue();
                    RANGE_VALUES.get().put(begin.getKey().toString() + "_split_" + range, sumliab);
                }
            }
            if (RANGE_VALUES.get() != null) {
                // The whole map is serialized after each range, so the last write holds every
                // range's values for this page.
                String dimValueStr = SerializationUtils.serializeToBase64(RANGE_VALUES.get());
                appCache.put(dimValueCacheKey, dimValueStr);
            }
        }
    }

    private DynamicObject queryRangePeriod(DynamicObject queryPeriod, Integer queryYear) {
        // Finds the period with the same period type and period number in the given year, so every
        // range boundary falls on the same month position as the query period; the result is null
        // when no such period exists.
        long periodType = queryPeriod.getLong("periodtype_id");
        int periodNumber = queryPeriod.getInt("periodnumber");
        QFilter qPeriodType = new QFilter("periodtype", "=", periodType);
        QFilter qBeginPeriodYear = new QFilter("periodyear", "=", queryYear);
        QFilter qPeriodNumber = new QFilter("periodnumber", "=", periodNumber);
        return QueryServiceHelper.queryOne(
                "bd_period",
                "id,periodnumber",
                new QFilter[]{qPeriodType, qBeginPeriodYear, qPeriodNumber});
    }

}
