/*
 * Works with accounting periods by comparing ids, on the premise stated in the class comment that
 * ids grow with time. Ranges are id intervals and comparison is numeric. The first period of a
 * year is found by querying the same type and year and taking the smallest period number.
 */
package kd.fi.fa.business.utils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间工具。期间id随时间增大，期间按id比较先后。
 */
public class FaPeriodUtils {

    private static final String PERIOD = "bd_period";

    /**
     * 起止期间（含）之间的期间id，按先后排列；起始期间存在时只取与它同一期间类型的期间。
     */
    public static List<Long> getPeriodIdByRange(long beginPeriodId, long endPeriodId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", ">=", beginPeriodId), new QFilter("id", "<=", endPeriodId)};
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "id,periodtype", filters);
        // A type of 0 here means the begin period was not among the rows, and the next filter then
        // keeps periods of every type.
        long periodType = periods.stream().filter(p -> p.getLong("id") == beginPeriodId)
                .map(p -> p.getLong("periodtype")).findFirst().orElse(0L);
        return periods.stream().filter(p -> periodType == 0L || p.getLong("periodtype") == periodType)
                .map(p -> p.getLong("id")).sorted().collect(Collectors.toList());
    }

    /**
     * 比较两个期间：前者晚于后者为1，相同为0，早于为-1。
     */
    public static int compare2period(long periodId1, long periodId2) {
        return Long.compare(periodId1, periodId2);
    }

    /**
     * 期间所在年度的第一期（同一期间类型、同一年度中期间号最小者）；期间需带有 periodtype 与 periodyear。
     */
    public static DynamicObject getFirstYearPeriod(DynamicObject period) {
        QFilter[] filters = new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")),
                new QFilter("periodyear", "=", period.getInt("periodyear"))};
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD,
                "id,number,name,periodyear,periodnumber,periodtype,begindate,enddate", filters);
        // Returns null when the query finds no period of that type and year.
        return periods.stream().min(Comparator.comparingInt(p -> p.getInt("periodnumber"))).orElse(null);
    }
}
