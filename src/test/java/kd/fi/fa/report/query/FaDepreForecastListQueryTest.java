package kd.fi.fa.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On depreforecast.sql: the book is at 2025-11, the forecast runs to 2026-01 (query, then export). */
class FaDepreForecastListQueryTest {

    @Test
    void forecastAndExport() {
        String out = Runner.run("fa_rpt_depreforecast", "--data", "depreforecast.sql", "q_org=1", "depreuse=1",
                "q_period=202601", "--export");
        String[] expected = {
                "机床 | C-1 | 机器设备 | 2025年11期 | 100.00 | 1100.00 | 2500.00 | 9500.00",
                "机床 | C-1 | 机器设备 | 2025年12期 | 100.00 | 1200.00 | 2600.00 | 9400.00",
                "机床 | C-1 | 机器设备 | 2026年1期 | 100.00 | 100.00 | 2700.00 | 9300.00",
                "电脑 | C-2 | 机器设备 | 2025年11期 | 50.00 | 1050.00 | 4800.00 | 200.00",
                "电脑 | C-2 | 机器设备 | 2025年12期 | 0.00 | 1050.00 | 4800.00 | 200.00",
                "服务器 | C-3 | 机器设备 | 2025年11期 | 0.00 | 300.00 | 3000.00 | 0.00"};
        for (String row : expected) {
            assertTrue(out.contains(row), row + "\n" + out);
            // the export has the same row, its amounts unformatted
            assertTrue(out.contains("A公司 | " + row.replace(".00", "")), row + "\n" + out);
        }
        // 3 cards x 3 periods; the cleared card C-4 has none
        assertTrue(out.contains("-- rows: 9") && out.contains("-- export: 9 rows") && !out.contains("C-4"), out);
    }
}
