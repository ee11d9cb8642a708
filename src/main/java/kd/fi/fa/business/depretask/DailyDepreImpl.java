/*
 * Forecasts straight-line depreciation of a book's card versions, period by period.
 * predictPeriodDepe loads three things: the book for the organization and depreciation use, the
 * periods from the book's current period up to the target period, and the audited, uncleared card
 * versions valid in the current period. It then hands each card to predictCard. predictCard
 * carries accumulated and current-year depreciation forward through the periods. It writes the
 * figures into the shared result map under an orgId_depreUseId_periodId key.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧预测：按直线法从账簿当前期间逐期推算卡片的折旧
 */
public class DailyDepreImpl {

    private static final Log logger = LogFactory.getLog(DailyDepreImpl.class);

    /**
     * Used both as the log label and as the algo key of the data set queries.
     */
    private final String caller;

    /**
     * @param isDaily 是否按日计提；只建模按期的直线法，调用方都传 FALSE
     * @param caller  调用方标识，用于日志
     */
    public DailyDepreImpl(Boolean isDaily, String caller) {
        // isDaily is not kept, so every instance computes by period.
        this.caller = caller;
    }

    /**
     * 从组织该折旧用途账簿的当前期间起逐期推算到 period：月折旧额 = (原值 - 预计净残值 - 累计折旧) / 剩余期数，
     * 最后一期取余额，不超过净残值。
     *
     * @param eachPeriod     true 返回当前期间到 period 的每一期，false 只返回 period
     * @param onlyGivenCards true 只推算 cardNumbers 中的卡片，false 推算账簿的全部卡片
     * @return orgId_depreUseId_periodId -> 卡片编号 -> number, netamount, monthdepre, addupyeardepre, accumdepre
     * (及 realcard, assetcat)
     */
    public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(Long orgId, Long depreUseId, DynamicObject period,
                                                                           boolean eachPeriod, boolean onlyGivenCards,
                                                                           Set<String> cardNumbers) {
        // Insertion order keeps period keys in period order, because each card walks the periods
        // from the first one.
        Map<String, Map<String, Map<String, Object>>> result = new LinkedHashMap<>(16);
        DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod,periodtype,startperiod.periodyear startyear",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
        // No book for this organization and depreciation use yields an empty map.
        if (book == null) {
            return result;
        }
        long curPeriodId = book.getLong("curperiod");
        long endPeriodId = period.getLong("id");
        logger.info("折旧预测[{}]：组织{}，折旧用途{}，期间{}至{}", caller, orgId, depreUseId, curPeriodId, endPeriodId);
        // 当前期间到预测期间的各期（期间id随时间增大）
        QFilter[] periodFilters = new QFilter[]{new QFilter("periodtype", "=", book.getLong("periodtype")),
                new QFilter("id", ">=", curPeriodId), new QFilter("id", "<=", endPeriodId)};
        List<long[]> periods = new ArrayList<>(16);
        for (Row row : QueryServiceHelper.queryDataSet(caller, "bd_period", "id,periodyear", periodFilters, "id")) {
            periods.add(new long[]{row.getLong("id"), row.getLong("periodyear")});
        }
        // An end period id below the current period id leaves the list empty, and so the map.
        if (periods.isEmpty()) {
            return result;
        }
        // 当前期间有效的、已审核未清理的卡片版本
        List<QFilter> cardFilters = new ArrayList<>(7);
        cardFilters.add(new QFilter("billstatus", "=", BillStatus.C.name()));
        cardFilters.add(new QFilter("org", "=", orgId));
        cardFilters.add(new QFilter("depreuse", "=", depreUseId));
        cardFilters.add(new QFilter("bizperiod", "<=", curPeriodId));
        // A version counts when it was written at or before the current period and ends after it,
        // e.g. bizperiod 10 and endperiod 13 for current period 12.
        cardFilters.add(new QFilter("endperiod", ">", curPeriodId));
        cardFilters.add(new QFilter("clearperiod", "=", 0L));
        if (onlyGivenCards) {
            cardFilters.add(new QFilter("number", "in", cardNumbers));
        }
        String fields = Fa.comma("number", "realcard", "assetcat", "originalval", "preresidualval", "preusingamount",
                "depredamount", "accumdepre", "addupyeardepre", "decval", "bizperiod.periodyear bizyear");
        DataSet cards = QueryServiceHelper.queryDataSet(caller, "fa_card_fin", fields,
                cardFilters.toArray(new QFilter[0]), "number");
        for (Row card : cards) {
            // When eachPeriod is false only endPeriodId is written; 0 makes predictCard write
            // every period.
            predictCard(orgId + "_" + depreUseId + "_", card, periods, book.getInt("startyear"), eachPeriod ? 0L : endPeriodId,
                    result);
        }
        return result;
    }

    /**
     * 逐期推算一张卡片（版本写于 bizperiod，初始卡片 bizperiod 为 0），onlyPeriodId 为 0 时每期都放入结果
     */
    private void predictCard(String keyPrefix, Row card, List<long[]> periods, int startYear, long onlyPeriodId,
                             Map<String, Map<String, Map<String, Object>>> result) {
        String number = card.getString("number");
        BigDecimal originalVal = nvl(card.getBigDecimal("originalval"));
        // depreLimit is the total that may be depreciated: original value minus the estimated
        // residual value.
        BigDecimal depreLimit = originalVal.subtract(nvl(card.getBigDecimal("preresidualval")));
        BigDecimal accumDepre = nvl(card.getBigDecimal("accumdepre"));
        long year = periods.get(0)[1];
        // 本年累计折旧接着卡片版本的值累加，版本（初始卡片为账簿启用）不在本年时从0起
        Integer bizYear = card.getInteger("bizyear");
        // A version with no business year, such as an initial card, takes the book's start year; a
        // version from an earlier year than the first forecast period starts the year total at 0.
        boolean sameYear = (bizYear == null ? startYear : bizYear) == year;
        BigDecimal yearDepre = sameYear ? nvl(card.getBigDecimal("addupyeardepre")) : BigDecimal.ZERO;
        BigDecimal decVal = nvl(card.getBigDecimal("decval"));
        // Periods still to depreciate: planned use periods minus periods already depreciated.
        int leftMonths = nvl(card.getInteger("preusingamount")) - nvl(card.getInteger("depredamount"));
        for (long[] period : periods) {
            // Crossing into a new period year resets the year total before this period's amount is
            // added.
            if (period[1] != year) {
                year = period[1];
                yearDepre = BigDecimal.ZERO;
            }
            BigDecimal rest = depreLimit.subtract(accumDepre);
            BigDecimal monthDepre;
            // Worked case: a rest of 100 over 3 periods gives 33.33. Then 66.67 / 2 = 33.335,
            // rounded half up to 33.34, and the last period takes the remaining 33.33, so the
            // total is exactly 100. A zero or negative rest gives 0, and one or fewer left periods
            // take the whole rest.
            if (rest.signum() <= 0) {
                monthDepre = BigDecimal.ZERO;
            } else if (leftMonths <= 1) {
                monthDepre = rest;
            } else {
                monthDepre = rest.divide(BigDecimal.valueOf(leftMonths), 2, RoundingMode.HALF_UP);
            }
            // leftMonths drops every period, even when nothing is depreciated.
            leftMonths--;
            accumDepre = accumDepre.add(monthDepre);
            yearDepre = yearDepre.add(monthDepre);
            // The running totals are updated before this skip, so the single reported period still
            // includes all earlier forecast periods.
            if (onlyPeriodId != 0L && period[0] != onlyPeriodId) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(8);
            values.put("number", number);
            values.put("realcard", card.getLong("realcard"));
            values.put("assetcat", card.getLong("assetcat"));
            values.put("monthdepre", monthDepre);
            values.put("addupyeardepre", yearDepre);
            values.put("accumdepre", accumDepre);
            // Net amount is original value minus forecast accumulated depreciation minus decval.
            values.put("netamount", originalVal.subtract(accumDepre).subtract(decVal));
            // Cards are keyed by number within a period, so a later row with the same number
            // replaces the earlier one.
            result.computeIfAbsent(keyPrefix + period[0], k -> new LinkedHashMap<>(16)).put(number, values);
        }
    }

    /**
     * Missing amounts and counts read as zero.
     */
    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static int nvl(Integer value) {
        return value == null ? 0 : value;
    }
}
