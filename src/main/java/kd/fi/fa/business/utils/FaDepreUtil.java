/*
 * Builds per-card depreciation figures for one period from the card finance records. It looks up
 * the period's year, queries the card versions valid in that period, and zeroes monthly or
 * year-to-date depreciation when the version was written in a different period or year. The result
 * is keyed by card number.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 折旧相关工具
 */
public class FaDepreUtil {

    /**
     * 期间 periodId 有效的卡片版本（bizperiod <= periodId < endperiod，该期末未清理）的折旧数据。版本不是该期写的时
     * 本期没有折旧，不是该年写的时本年没有折旧（初始卡片按账簿启用的年度）。
     *
     * @return 卡片编号 -> number, netamount, monthdepre, addupyeardepre, accumdepre
     */
    public static Map<String, Map<String, Object>> depreHisCardHandle(Long orgId, Long depreUseId, Long periodId,
                                                                      Set<String> cardNumbers) {
        // Each version's year is compared with this year below to decide whether year-to-date
        // depreciation counts.
        int periodYear = QueryServiceHelper.queryOne("bd_period", "periodyear",
                new QFilter("id", "=", periodId).toArray()).getInt("periodyear");
        // A clearperiod of 0 means the card is not cleared; a version cleared in a period after
        // periodId is still live for this period.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
                new QFilter("number", "in", cardNumbers), new QFilter("bizperiod", "<=", periodId),
                new QFilter("endperiod", ">", periodId),
                new QFilter("clearperiod", "=", 0L).or(new QFilter("clearperiod", ">", periodId))};
        String fields = Fa.comma("number", "bizperiod", "bizperiod.periodyear bizyear",
                "assetbook.startperiod.periodyear startyear", "netamount", "monthdepre",
                "addupyeardepre", "accumdepre");
        Map<String, Map<String, Object>> result = new HashMap<>(cardNumbers.size());
        for (Row row : QueryServiceHelper.queryDataSet(FaDepreUtil.class.getName(), "fa_card_fin", fields, filters, null)) {
            String number = row.getString("number");
            // Example: for periodId 105, a version written in bizperiod 103 and still valid gets
            // monthdepre 0, but keeps addupyeardepre if period 103 lies in the same year.
            boolean samePeriod = periodId.equals(row.getLong("bizperiod"));
            Integer bizYear = row.getInteger("bizyear");
            // 初始卡片（bizperiod 为 0）的年度是账簿启用期间的年度
            boolean sameYear = (bizYear == null ? row.getInteger("startyear") : bizYear) == periodYear;
            Map<String, Object> values = new HashMap<>(8);
            values.put("number", number);
            values.put("netamount", row.getBigDecimal("netamount"));
            values.put("monthdepre", samePeriod ? row.getBigDecimal("monthdepre") : BigDecimal.ZERO);
            values.put("addupyeardepre", sameYear ? row.getBigDecimal("addupyeardepre") : BigDecimal.ZERO);
            values.put("accumdepre", row.getBigDecimal("accumdepre"));
            result.put(number, values);
        }
        return result;
    }
}
