/*
 * Helpers for light-analysis reports. getAssetLevelDs collects the distinct asset category ids in
 * a data set and finds the deepest category level among them. It queries each category with its
 * chain of parents and builds one case expression per level to pick the name at that level. It
 * then left-joins the result back so every row gains one column per level, and adds matching
 * report columns to the caller's list and map.
 */
package kd.fi.fa.report.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.report.util.Rpt;

/**
 * 轻分析报表的公共方法。
 */
public class FaReportQingUtils {

    private static final String ASSET_CATEGORY = "fa_assetcategory";

    /**
     * 按资产类别的级次展开：每一级一个字段（至数据中最深的级次），值为行上资产类别在该级的上级类别名称；
     * 级次不低于类别本身的取类别自己的名称。每个字段另加一个报表列到 columnList 与 columnMap。
     *
     * @param categoryField 数据集中资产类别id的字段
     * @param levelField    资产类别级次的字段路径，末段为资产类别的级次属性；展开的字段名为它（点换成下划线）加级次
     * @param orgField      数据集中核算组织的字段（类别按id取，不按组织区分）
     */
    public static DataSet getAssetLevelDs(DataSet dataSet, String algoKey, String categoryField, String levelField,
            String orgField, List<AbstractReportColumn> columnList, Map<String, ReportColumn> columnMap) {
        Set<Long> catIds = new HashSet<>();
        // Groups a copy to get the distinct category ids; null ids are skipped.
        for (Row row : dataSet.copy().groupBy(new String[]{categoryField}).finish()) {
            if (row.getLong(categoryField) != null) {
                catIds.add(row.getLong(categoryField));
            }
        }
        // With no categories, the data set comes back unchanged and no columns are added.
        if (catIds.isEmpty()) {
            return dataSet;
        }
        String levelProp = levelField.substring(levelField.lastIndexOf('.') + 1);
        QFilter[] catFilters = new QFilter[]{new QFilter("id", "in", catIds)};
        int maxLevel = 0;
        for (DynamicObject cat : QueryServiceHelper.query(ASSET_CATEGORY, "id," + levelProp, catFilters)) {
            maxLevel = Math.max(maxLevel, cat.getInt(levelProp));
        }
        // 类别及其各级上级的名称与级次：lvlname0/lvlno0 为类别本身，lvlnameN/lvlnoN 为上溯N级
        List<String> catFields = new ArrayList<>();
        catFields.add("id as lvlcatid");
        String path = "";
        // Example with maxLevel 3: name and the level property are read at depths 0, 1 and 2,
        // through no prefix, parent. and parent.parent.
        for (int depth = 0; depth < maxLevel; depth++) {
            catFields.add(path + "name as lvlname" + depth);
            catFields.add(path + levelProp + " as lvlno" + depth);
            path += "parent.";
        }
        DataSet catDs = QueryServiceHelper.queryDataSet(algoKey, ASSET_CATEGORY, String.join(",", catFields), catFilters, null);
        String keyPrefix = levelField.replace('.', '_').toLowerCase();
        List<String> levelFields = new ArrayList<>(maxLevel);
        for (int level = 1; level <= maxLevel; level++) {
            // A category at or above the target level shows its own name; otherwise the ancestor
            // whose level equals the target supplies it. Example: a level-3 category with maxLevel
            // 3 takes level 1 from lvlname2, level 2 from lvlname1 and level 3 from lvlname0, when
            // levels step by one.
            StringBuilder expr = new StringBuilder("case when lvlno0 <= " + level + " then lvlname0");
            for (int depth = 1; depth < maxLevel; depth++) {
                expr.append(" when lvlno").append(depth).append(" = ").append(level).append(" then lvlname").append(depth);
            }
            String key = keyPrefix + level;
            catDs = catDs.addField(expr.append(" end").toString(), key);
            levelFields.add(key);
            ReportColumn column = Rpt.createColumn(new LocaleString(String.format(ResManager.loadKDString("%s级资产类别",
                    "FaReportQingUtils_0", "fi-fa-report", new Object[0]), level)), key, "text");
            columnList.add(column);
            columnMap.put(key, column);
        }
        List<String> fields = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        // Drops existing fields with the new names so that the select does not list them twice.
        fields.removeAll(levelFields);
        // The left join keeps rows whose category is null or not found; their level columns stay
        // empty.
        return dataSet.leftJoin(catDs).on(categoryField, "lvlcatid")
                .select(fields.toArray(new String[0]), levelFields.toArray(new String[0])).finish();
    }
}
