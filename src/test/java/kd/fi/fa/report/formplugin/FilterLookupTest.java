package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On f7.sql: orgs 2 and 3 under 1; their use-1 books run 2025-03..04 and 2025-02..03. */
class FilterLookupTest {

    @Test
    void lookupsOfTheDepreciationReport() {
        String out = Runner.run("fa_rpt_depreciation", "--data", "f7.sql", "--org", "2", "q_org=2,3",
                "--f7", "period_start", "--f7", "assetcat.number", "--f7", "realcard.number");
        // periods from the earliest start to the latest current period; categories created by org 2, 3 or their
        // parent 1 (not 03 of org 4); current audited cards of orgs 2 and 3
        String expected = String.join("\n",
                "-- f7 period_start (bd_period): [id in (202502,202503,202504)]", "  id | number | name",
                "  202502 | 202502 | 2025年2期", "  202503 | 202503 | 2025年3期", "  202504 | 202504 | 2025年4期",
                "-- f7 assetcat.number (fa_assetcategory): [createorg in (2,3,1)]", "  id | number | name",
                "  1 | 01 | 房屋", "  2 | 02 | 设备",
                "-- f7 realcard.number (fa_card_real): [isbak = '0', org in (2,3), billstatus = 'C']", "  id | number | name",
                "  1 | A-1 | 车床", "  3 | B-1 | 厂房", "");
        assertTrue(out.endsWith(expected), out);
    }
}
