package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On healthbloc.sql: 2025-06 against 2024-06; org 11 cleared C5 (500) and added C4 (500), org 12 revalued D1. */
class FaBlocListQueryTest {

    @Test
    void periodAgainstYearBefore() {
        // defaults: the user's org, its only depreciation use (hidden), the latest current period
        String out = Runner.run("fa_rpt_bloc", "--data", "healthbloc.sql");
        assertTrue(out.contains("q_org_multiple = [11 甲公司]") && out.contains("depreuse=hidden")
                && out.contains("q_period = 202506 2025年6期") && out.contains("assetcat | 资产类别 | hidden"), out);

        out = Runner.run("fa_rpt_bloc", "--data", "healthbloc.sql", "q_org_multiple=11,12", "showasset=true");
        String[] expected = {
                "group current | 2025年6期", "group previous | 2024年6期",
                // rates (now - a year before) / a year before x 100; 0 blank
                "0 | 甲公司 |  | 6500.00 | 3524.90 | 2975.10 | 6500.00 | 3124.90 | 3375.10 |  | 12.80% | -11.85%",
                "1 |  | 房屋 | 3000.00 | 1999.90 | 1000.10 | 3000.00 | 1699.90 | 1300.10 |  | 17.65% | -23.08%",
                "2 |  | 设备 | 3500.00 | 1525.00 | 1975.00 | 3500.00 | 1425.00 | 2075.00 |  | 7.02% | -4.82%",
                "3 | 乙公司 |  | 2246.90 | 800.00 | 1446.90 | 2000.00 | 400.00 | 1600.00 | 12.35% | 100.00% | -9.57%",
                "5 | 合计 |  | 8746.90 | 4324.90 | 4422.00 | 8500.00 | 3524.90 | 4975.10 |  |  | "};
        for (String row : expected) {
            assertTrue(out.contains(row), row + "\n" + out);
        }

        out = Runner.run("fa_rpt_bloc", "--data", "healthbloc.sql", "q_period=");
        assertTrue(out.contains("TIP: 请先选择会计期间。") && out.contains("-- query refused"), out);
    }
}
