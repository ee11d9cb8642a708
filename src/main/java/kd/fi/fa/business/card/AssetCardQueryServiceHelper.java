/*
 * Builds the depreciation forecast report rows. The method checks the filter and loads the asset
 * books of the chosen organizations. It asks DailyDepreImpl.predictPeriodDepe for each book's
 * forecast from the book's current period to the chosen end period. It then flattens that nested
 * result into one row per organization, card and period, and sorts the rows by organization id,
 * card number and period id. For export, toNames replaces the id columns with names, and the rows
 * are wrapped in an Algo data set whose fields match the row layout.
 */
package kd.fi.fa.business.card;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;

/**
 * 卡片查询服务
 */
public class AssetCardQueryServiceHelper {

    /**
     * 折旧预测：所选组织、折旧用途的账簿（未选折旧用途时取主账簿）中每张卡片从账簿当前期间到预测截止期间的每一期一行：
     * 组织、卡片、资产编码、资产类别、期间、本期预测折旧、本年累计折旧、累计折旧、净值。
     *
     * @param isQuery true 供报表查询（基础资料为id），false 供引出（同样的行，基础资料为名称）
     */
    public static DataSet queryFinDataSet4DepreForecast(String algoKey, ReportQueryParam queryParam, boolean isQuery) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("q_org");
        DynamicObject endPeriod = filter.getDynamicObject("q_period");
        // Both the organizations and the end period are required; without them the query stops
        // with a localized business error instead of returning an empty set.
        if (orgs == null || orgs.isEmpty() || endPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织和预测截止期间。",
                    "AssetCardQueryServiceHelper_0", "fi-fa-report", new Object[0]));
        }
        List<Long> orgIds = orgs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        long depreUseId = filter.getLong("depreuse");
        // A depreuse of 0 means none was picked, so each organization's main book is used;
        // otherwise only books of that depreciation use count.
        QFilter bookFilter = depreUseId == 0L ? new QFilter("ismainbook", "=", true) : new QFilter("depreuse", "=", depreUseId);
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", "org,depreuse",
                new QFilter[]{new QFilter("org", "in", orgIds), bookFilter});
        // One forecaster serves every book; algoKey becomes its caller label for logs and data set
        // queries.
        DailyDepreImpl depreImpl = new DailyDepreImpl(Boolean.FALSE, algoKey);
        // 组织、卡片、资产编码、资产类别、期间、本期折旧、本年累计折旧、累计折旧、净值
        List<Object[]> rows = new ArrayList<>(64);
        for (DynamicObject book : books) {
            long orgId = book.getLong("org");
            Map<String, Map<String, Map<String, Object>>> predict =
                    depreImpl.predictPeriodDepe(orgId, book.getLong("depreuse"), endPeriod, true, false, null);
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : predict.entrySet()) {
                String key = entry.getKey();
                // Keys look like orgId_depreUseId_periodId, so the period id is the text after the
                // last underscore, e.g. 100_200_300 gives 300.
                long periodId = Long.parseLong(key.substring(key.lastIndexOf('_') + 1));
                for (Map<String, Object> card : entry.getValue().values()) {
                    // The column order here fixes the indices used by the sort, by toNames and by
                    // the RowMeta below.
                    rows.add(new Object[]{orgId, card.get("realcard"), card.get("number"), card.get("assetcat"), periodId,
                            card.get("monthdepre"), card.get("addupyeardepre"), card.get("accumdepre"), card.get("netamount")});
                }
            }
        }
        // Sorting runs before toNames because afterwards columns 0 and 4 hold String names and
        // these Long casts would throw.
        rows.sort(Comparator.comparing((Object[] r) -> (Long) r[0]).thenComparing(r -> (String) r[2])
                .thenComparing(r -> (Long) r[4]));
        // Export swaps organization, card, category and period ids for names; the asset number
        // column stays as it is.
        if (!isQuery) {
            toNames(rows, 0, "bos_org");
            toNames(rows, 1, "fa_card_real");
            toNames(rows, 3, "fa_assetcategory");
            toNames(rows, 4, "bd_period");
        }
        // Column types follow the row contents: Long ids for the report query, String names for
        // export.
        DataType idType = isQuery ? DataType.LongType : DataType.StringType;
        Field[] fields = new Field[]{new Field("org", idType), new Field("realcard", idType),
                new Field("number", DataType.StringType), new Field("assetcat", idType), new Field("period", idType),
                new Field("monthdepre", DataType.BigDecimalType), new Field("addupyeardepre", DataType.BigDecimalType),
                new Field("accumdepre", DataType.BigDecimalType), new Field("netamount", DataType.BigDecimalType)};
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        rows.forEach(builder::append);
        return builder.build();
    }

    /**
     * 把各行第 index 列的基础资料id换成名称
     */
    private static void toNames(List<Object[]> rows, int index, String entity) {
        // Collects the distinct ids of the column so each entity is queried once.
        Set<Object> ids = new HashSet<>(16);
        rows.forEach(r -> ids.add(r[index]));
        Map<Long, String> names = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,name", new QFilter("id", "in", ids).toArray())) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        // Ids the query does not return become null.
        rows.forEach(r -> r[index] = names.get((Long) r[index]));
    }
}
