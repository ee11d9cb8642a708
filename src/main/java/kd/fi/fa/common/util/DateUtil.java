/*
 * Compares dates at day precision and reads single calendar fields, both through a Calendar in the
 * default time zone.
 */
package kd.fi.fa.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。
 */
public class DateUtil {

    /**
     * 按日比较两个日期（忽略时间）：前者早于、等于、晚于后者时分别为负数、0、正数。空日期视为最晚。
     */
    public static int compareDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Two nulls are equal; a lone null sorts after any date.
            return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
        }
        return Long.compare(dayNumber(date1), dayNumber(date2));
    }

    /**
     * 日期的某个字段，如 Calendar.YEAR。
     */
    public static int getDateField(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    private static long dayNumber(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Packs the day as year * 10000 + month * 100 + day, with the month shifted from
        // Calendar's zero base, so month 3 day 5 sorts below month 12 day 1 of the same year.
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
