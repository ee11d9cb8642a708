/*
 * Runs the card report through Runner with a fixed period, depreciation use and period type, then
 * checks the printed output for sort-entry and scheme behaviour. Each test adds its own arguments
 * after CARD. The assertions look for substrings: whether each entry operation was cancelled or
 * done, which sort fields are offered, the refusal tips, and which orgs a saved scheme keeps.
 */
package kd.fi.fa.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On fa_rpt_card (ja_cards.sql): the pinned sort rows, the sort checks and a saved scheme's orgs. */
class AbstractFaRptFormPluginTest {
    private static final String[] CARD = {"fa_rpt_card", "--data", "ja_cards.sql", "q_period=202503", "depreuse=1",
            "periodtype=1"};

    private static String run(String... args) {
        String[] all = new String[CARD.length + args.length];
        System.arraycopy(CARD, 0, all, 0, CARD.length);
        System.arraycopy(args, 0, all, CARD.length, args.length);
        return Runner.run(all);
    }

    @Test
    void pinnedRowsAndRowClick() {
        // With three sort rows, the checks at 155 expect these results: deleting row 0, moving row
        // 2 up and moving row 1 down are cancelled, and only moving row 2 down is done.
        String out = run("q_org=2", "--sort", "org.number:ASC,period.number:ASC,number:DESC", "--op", "deleteentry:0",
                "--op", "moveentryup:2", "--op", "moveentrydown:1", "--op", "moveentrydown:2", "--rowclick", "0");
        assertTrue(out.contains("-- op deleteentry row 0: cancelled") && out.contains("-- op moveentryup row 2: cancelled")
                && out.contains("-- op moveentrydown row 1: cancelled") && out.contains("-- op moveentrydown row 2: done"), out);
        assertTrue(out.contains("ordfield offers [assetcat.number, finaccountdate, originalval, networth]"), out);
        // Without --sort the entry holds only the two default rows, org.number ASC and
        // period.number ASC.
        assertTrue(run("q_org=2").contains("sortentry = [org.number ASC, period.number ASC]"));
        // a custom first row moved up, and an operation with no row selected (-1)
        out = run("q_org=2", "--sort", "number:DESC", "--op", "moveentryup:0", "--op", "deleteentry:-1");
        assertTrue(out.contains("-- op moveentryup row 0: cancelled") && out.contains("-- op deleteentry row -1: cancelled"), out);
    }

    @Test
    void sortChecks() {
        // A field key listed twice is refused before any query runs.
        assertTrue(run("q_org=2", "--sort", "number:ASC,number:DESC").contains("TIP: 自定义排序字段不能重复。\n-- query refused"));
        // Both faults are present here, and the empty field key is the one reported.
        assertTrue(run("q_org=2", "--sort", ":ASC,number:ASC,number:DESC").contains("TIP: 请先选择排序字段。\n-- query refused"));
    }

    @Test
    void schemeDropsOrgsNotPermitted() {
        // User 2's scheme asks for orgs 2 and 4. Org 4 is removed with a tip and org 2 alone
        // remains, while the custom number DESC row is kept.
        String out = run("--user", "2", "--scheme", "q_org=2,4", "--sort", "org.number:ASC,period.number:ASC,number:DESC");
        assertTrue(out.contains("TIP: 方案中的核算组织存在无权限的选项，已自动清除。") && out.contains("q_org = [2 甲公司]")
                && out.contains("sortentry = [org.number ASC, period.number ASC, number DESC]"), out);
    }
}
