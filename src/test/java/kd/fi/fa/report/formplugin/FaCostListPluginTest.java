package kd.fi.fa.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On amortisedcost.sql: FaCostListPlugin with FaCostListQuery, from history (2025-06) and from the forecast (2026-02). */
class FaCostListPluginTest {

    private static String run(String... args) {
        String[] all = new String[args.length + 3];
        all[0] = "fa_rpt_amortisedCost";
        all[1] = "--data";
        all[2] = "amortisedcost.sql";
        System.arraycopy(args, 0, all, 3, args.length);
        return Runner.run(all);
    }

    @Test
    void rowsAndRanges() {
        // version 11 in force at 2025-06; rent, interest and card from history; ranges 27300-16500, 16500-5700, 5700
        String out = run("q_org=1", "q_period_select=202506");
        assertTrue(out.contains("-- rows: 2"), out);
        assertTrue(out.contains("| 办公室V1 | 1000.00 | 6000.00 | 18000.00 | 100.00 | 600.00 | 1800.00 | 27300.00"
                + " | 31000.00 | 1000.00 | 30000.00 | 6000.00 | 6000.00 | 10800.00 | 10800.00 | 5700.00"), out);
        // version 1 at 2026-02, out of the switch year (no opening year values); the card forecast from 2025-09;
        // 2027-02 is the last period with a liability, and there is no 2028-02
        out = run("q_org=1", "q_period_select=202602");
        assertTrue(out.contains("| 办公室V2 | 1200.00 | 2400.00 | 28200.00 | 120.00 | 240.00 | 2820.00 | 24120.00"
                + " | 23000.00 | 1000.00 | 22000.00 | 2000.00 | 14000.00 | 12960.00 | 11160.00 | 0.00"), out);
        // org 3's lease init has no switch day: it adds no opening values; each RU-1 card goes with its own org's contract
        out = run("q_org=1,3", "q_period_select=202506");
        assertTrue(out.contains("-- rows: 3") && out.contains("| 办公室V1 | 1000.00 | 6000.00 | 18000.00 | 100.00 | 600.00 | 1800.00"
                + " | 27300.00 | 31000.00 | 1000.00 | 30000.00 |") && out.contains("| C公司 | 车库 | 200.00 | 600.00 | 600.00 | 20.00"
                + " | 60.00 | 60.00 | 5400.00 | 3100.00 | 100.00 | 3000.00 | 600.00 | 600.00 |"), out);
        // a last range whose end (2028-08) the calendar does not have yet stays open
        out = run("q_org=1", "q_period_select=202508", "q_overduerange=0-1,1-2,2-3");
        assertTrue(out.contains("| 12960.00 | 12960.00 | 4680.00"), out);
        // the terminated and the expired contract only on request
        out = run("q_org=1", "q_period_select=202506", "q_includetermination=true", "q_includeexpiration=true");
        assertTrue(out.contains("-- rows: 4") && out.contains("| 仓库 | 0.00 | 1000.00 | 1000.00 |")
                && out.contains("| 设备 | 0.00 | 600.00 | 600.00 |"), out);
    }

    @Test
    void refusals() {
        assertTrue(run("q_org=2", "q_period_select=202510").contains("存在版本号异常的合同，异常版本号[V2]"));
        assertTrue(run("q_org=1", "q_period_select=202506", "q_overduerange=0-1,x-2").contains("-- query refused"));
    }
}
