package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On healthbloc.sql at 2025-06: org 11 has one card in each band of used life and C4 under half, org 12 one card. */
class FaHealthStatusQueryTest {

    @Test
    void bandsAndShares() {
        String out = Runner.run("fa_rpt_healthstatus", "--data", "healthbloc.sql", "q_org_multiple=11,12",
                "showasset=true");
        // count, original value, accumulated depreciation, net value; per band: count, count share, net value, net share
        String[] expected = {
                "0 | 甲公司 | 房屋 | 2 | 3000.00 | 1999.90 | 1000.10 | 1 | 50 | 0.10 | 0.01 | 1 | 50 | 1000.00 | 99.99 | 0 |  | 0.00 | ",
                "1 | 甲公司 | 设备 | 2 | 3500.00 | 1525.00 | 1975.00 | 0 |  | 0.00 |  | 0 |  | 0.00 |  | 2 | 100 | 1975.00 | 100",
                // 0.10 / 2975.10 rounds to 0.00: blank
                "2 | 合计 |  | 4 | 6500.00 | 3524.90 | 2975.10 | 1 | 25 | 0.10 |  | 1 | 25 | 1000.00 | 33.61 | 2 | 50 | 1975.00 | 66.38",
                "3 | 乙公司 | 设备 | 1 | 2246.90 | 800.00 | 1446.90 | 0 |  | 0.00 |  | 0 |  | 0.00 |  | 1 | 100 | 1446.90 | 100",
                "4 | 合计 |  | 1 | 2246.90 |"};
        for (String row : expected) {
            assertTrue(out.contains(row), row + "\n" + out);
        }
        assertTrue(out.contains("-- rows: 5") && !out.contains("assetcat | 资产类别 | hidden"), out);
    }
}
