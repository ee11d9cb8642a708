package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On ja_cards.sql at 2025-03: orgs 2 and 3, two categories each, batched per org and category. */
class FaCardListQueryTest {

    @Test
    void totalPerOrg() {
        String out = Runner.run("fa_rpt_card", "--data", "ja_cards.sql", "q_org=2,3", "q_period=202503", "depreuse=1",
                "periodtype=1", "list_clearcard=true");
        // originalval | preusingamount | depredamount | accumdepre | preresidualval | networth | decval | netamount | incometax
        String[] expected = {
                "0 | 甲公司 | 房屋 | A1 | A1 |  | 年限平均法 | 1000.00 | 100 | 10 | 100.00 | 0.00 | 900.00 |",
                "1 | 甲公司 | 设备 | A2 | A2 |",
                // A3 cleared by a sale stays listed
                "2 | 甲公司 | 设备 | A3 | A3 |",
                "3 |  |  | 合计 |  |  |  | 3500.00 | 0 | 0 | 355.00 | 100.00 | 3145.00 | 50.00 | 3095.00 | 35.00 |",
                "4 | 乙公司 | 房屋 | B1 | B1 |",
                "5 | 乙公司 | 电子 | B2 | B2 |",
                // the second org's total holds its own cards alone
                "6 |  |  | 合计 |  |  |  | 3800.00 | 0 | 0 | 380.00 | 0.00 | 3420.00 | 20.00 | 3400.00 | 38.00 |"};
        for (String row : expected) {
            assertTrue(out.contains(row), row + "\n" + out);
        }
        // B3, cleared by a merge change, is left out even with the cleared cards
        assertTrue(out.contains("-- rows: 7") && !out.contains("B3"), out);
    }

    @Test
    void qingQueryAllOrgsWithoutTotal() {
        String out = Runner.run("fa_rpt_card", "--data", "ja_cards.sql", "q_org=2,3", "q_period=202503", "depreuse=1",
                "periodtype=1", "--qing");
        assertTrue(out.contains("  1 | 甲公司 | 设备 | A2 | A2 |  | 年限平均法 | 2000.00 | 100 | 10 | 200.00 | 100.00 | 1800.00 | 50.00 | 1750.00 | 20.00 | 会计 | 人民币")
                && out.contains("  3 | 乙公司 | 电子 | B2 |") && out.contains("-- rows: 4") && !out.contains("合计 |"), out);
    }
}
