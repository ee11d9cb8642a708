package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On ja_cards.sql at 2025-03: parent org 1 (own card P1) with children 2 and 3; 4 has no book. */
class FaAssetTreeListPluginTest {

    @Test
    void treeAndLinkToCardList() {
        String out = Runner.run("fa_rpt_assettree", "--data", "ja_cards.sql", "q_org=1", "--filter",
                "fa_card_fin originalval >= 900", "--link", "1");
        // originalval | incometax | accumdepre | preresidualval | networth | decval | netamount; the group row has no link
        String[] expected = {
                "0 | 集团 | 人民币 | 16000.00 | 160.00 | 1600.00 | 100.00 | 14400.00 | 50.00 | 14350.00",
                "1 |   <甲公司> | 人民币 | 3000.00 | 30.00 | 300.00 | 100.00 | 2700.00 | 50.00 | 2650.00",
                "2 |   <乙公司> | 人民币 | 3000.00 | 30.00 | 300.00 | 0.00 | 2700.00 | 0.00 | 2700.00",
                // the card list of org 2 with the tree's filter grid: its total matches row 1
                "q_org = [2 甲公司]",
                "filtergridap = [fa_card_fin originalval >= 900]",
                "2 |  |  | 合计 |  |  |  | 3000.00 | 0 | 0 | 300.00 | 100.00 | 2700.00 | 50.00 | 2650.00 | 30.00 |"};
        for (String row : expected) {
            assertTrue(out.contains(row), row + "\n" + out);
        }
        assertTrue(out.contains("-- rows: 3 (tree on assetbook)"), out);
        // with initial cards: A1's initial card, in the tree row and in the linked list's total
        out = Runner.run("fa_rpt_assettree", "--data", "ja_cards.sql", "q_org=1", "list_initcard=true", "--link", "1");
        assertTrue(out.contains("1 |   <甲公司> | 人民币 | 1000.00 | 10.00 | 50.00 |")
                && out.contains("1 |  |  | 合计 |  |  |  | 1000.00 | 0 | 0 | 50.00 |"), out);
    }

    @Test
    void orgsOfDifferentLevelsRefused() {
        String out = Runner.run("fa_rpt_assettree", "--data", "ja_cards.sql", "q_org=1,2");
        assertTrue(out.contains("TIP: 所选组织层级不一致，请重新选择。") && out.contains("q_org = [1 集团]"), out);
    }

    @Test
    void periodTypeChangeRunsToTheLatestCurrentPeriod() {
        // f7.sql: org 2's book is at 2025-04, org 3's at 2025-03; period type 2 has no book
        String out = Runner.run("fa_rpt_assettree", "--data", "f7.sql", "q_org=2,3", "periodtype=2", "periodtype=1");
        assertTrue(out.contains("TIP: 不存在此期间类型的资产账簿。") && out.contains("q_period = 202504 2025年4期")
                && out.contains("lookup q_period: [id in (202502,202503,202504)]"), out);
    }
}
