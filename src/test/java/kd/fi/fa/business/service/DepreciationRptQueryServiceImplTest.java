package kd.fi.fa.business.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On depreciation.sql: org 10's three cards over 2024-01 .. 2024-03 (FaDepreciationPlugin + FaDepreciationListQuery). */
class DepreciationRptQueryServiceImplTest {
    private static final String[] OPEN = {"fa_rpt_depreciation", "--data", "depreciation.sql", "q_org=10", "period_start=202401"};

    private static String run(String... more) {
        String[] args = java.util.Arrays.copyOf(OPEN, OPEN.length + more.length);
        System.arraycopy(more, 0, args, OPEN.length, more.length);
        return Runner.run(args);
    }

    @Test
    void rowsPerCardAndPeriodWithTotal() {
        String out = run("period_end=202403");
        // period, number ... beginning (original, accumulated, net), period's depreciation, before/after adjustment,
        // year depreciation, ending (original, accumulated, net)
        String[] expected = {
                "0 | 甲公司 | 2024年1期 | A-001 | 车床甲 | 车床 | 平均年限法 | 120 | 13 | 12000.00 | 1200.00 | 10800.00 | 100.00 | 100.00 | 100.00 | 100.00 | 12000.00 | 1300.00 | 10700.00 | 人民币",
                // the initial card: no depreciation in the period, its 2023 year depreciation not carried into 2024
                "4 | 甲公司 | 2024年2期 | A-002 | 厂房使用权 | 使用权资产 | 平均年限法 | 60 | 60 | 6000.00 | 6000.00 | 0.00 | 0.00 | 0.00 | 0.00 | 0.00 | 6000.00 | 6000.00 | 0.00 | 人民币",
                // the audited bill DA-1: 200 -> 250
                "5 | 甲公司 | 2024年2期 | A-003 | 铣床 | 机器设备 | 平均年限法 | 120 | 2 | 24000.00 | 200.00 | 23800.00 | 250.00 | 200.00 | 250.00 | 450.00 | 24000.00 | 450.00 | 23550.00 | 人民币",
                // the unaudited bill DA-2 is not used
                "6 | 甲公司 | 2024年3期 | A-001 | 车床甲 | 车床 | 平均年限法 | 120 | 15 | 12000.00 | 1400.00 | 10600.00 | 100.00 | 100.00 | 100.00 | 300.00 | 12000.00 | 1500.00 | 10500.00 | 人民币",
                "9 |  |  | 合计 |  |  |  | 0 | 0 | 126000.00 | 22550.00 | 103450.00 | 950.00 | 900.00 | 950.00 | 1900.00 | 126000.00 | 23500.00 | 102500.00 | "};
        for (String row : expected) {
            assertTrue(out.contains("  " + row + "\n"), row + "\n" + out);
        }
        assertTrue(out.contains("-- rows: 10") && !out.contains("B-001"), out);
    }

    @Test
    void summaryDisplay() {
        String out = run("period_end=202401", "display=sum");
        assertTrue(out.contains("sum_method = 1") && out.contains("realcard | 资产名称 | hidden"), out);
        // one row per category: 机器设备, 车床, 使用权资产, then the total
        assertTrue(out.contains("  0 | 甲公司 | 2024年1期 | 机器设备 | 24000.00 | 0.00 | 24000.00 | 200.00 | 200.00 | 200.00 | 200.00 |")
                && out.contains("  3 |  |  |  | 42000.00 | 7200.00 | 34800.00 | 300.00 | 300.00 | 300.00 | 300.00 |")
                && out.contains("-- rows: 4"), out);
        out = run("period_end=202401", "display=sum", "sum_method=0");
        assertTrue(out.contains("TIP: 按汇总表展示时，请选择汇总方式。\n-- query refused"), out);
    }
}
