package kd.fi.fa.report.qing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** On depreciation.sql: tool_qing of the depreciation report opens the light analysis, read 4 rows a page. */
class FaQingDepreciationDataProviderTest {

    @Test
    void metaAndPagedData() {
        String out = Runner.run("fa_rpt_depreciation", "--data", "depreciation.sql", "q_org=10", "period_start=202401",
                "period_end=202403", "--click", "tool_qing", "--qingpage", "4");
        String[] meta = {"realcard | 资产名称 | 1 | hidden", "category | 资产类别 | 1 | hidden",
                "depreciation_method | 折旧方法 | 1 | hidden", "period | 期间 | 1 | hidden", "bgn_accumdepre | 期初累计折旧 | 2",
                "actual_depreciation | 本期折旧额 | 2", "end_networth | 期末净值 | 2", "realcard.assetname | 资产名称 | 0",
                "period_1_number | 期间 | 0", "realcard.assetcat.applytype | 财务分类 | 0", "aft_adjust_depreciation | 本期调整后折旧额 | 2",
                "assetcat_level1 | 1级资产类别 | 0", "assetcat_level2 | 2级资产类别 | 0"};
        for (String line : meta) {
            assertTrue(out.contains("  " + line + "\n"), line + "\n" + out);
        }
        // ... name, method, period, financial category, before/after adjustment, category levels
        String[] rows = {"| 车床甲 | 平均年限法 | 202401 | 固定资产 | 100 | 100 | 机器设备 | 车床\n",
                // the initial card's 2023 year depreciation not carried into 2024; year depreciation, ending, currency ...
                "| 0 | 6000 | 6000 | 0 | 人民币 | 厂房使用权 | 平均年限法 | 202402 | 使用权资产 | 0 | 0 | 使用权资产 | 使用权资产\n",
                // the audited bill DA-1; the unaudited DA-2 (A-001, 202403) is not used
                "| 铣床 | 平均年限法 | 202402 | 固定资产 | 200 | 250 | 机器设备 | 机器设备\n",
                "| 车床甲 | 平均年限法 | 202403 | 固定资产 | 100 | 100 | 机器设备 | 车床\n"};
        for (String row : rows) {
            assertTrue(out.contains(row), row + "\n" + out);
        }
        assertTrue(out.contains("-- qing data from row 5: 4 rows, 32 columns\n") && out.contains("-- qing data from row 9: 1 rows, 32 columns\n")
                && out.contains("-- qing data from row 13: 0 rows, 32 columns\n"), out);
        // with the summary display the analysis still reads card rows, so DA-1 is joined: 200 before, 250 after
        out = Runner.run("fa_rpt_depreciation", "--data", "depreciation.sql", "q_org=10", "period_start=202402",
                "period_end=202402", "display=sum", "sum_method=1", "--click", "tool_qing");
        assertTrue(out.contains("| 202402 | 固定资产 | 200 | 250 | 机器设备 | 机器设备\n"), out);
    }
}
