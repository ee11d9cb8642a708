/*
 * Builds a fixed-asset health report that counts finance cards and sums their values per asset
 * book, and per asset category when asset detail is shown. Each group is split into three buckets
 * by how far depreciation has run against the planned usage amount. query works out one period
 * cutoff per organization, calls queryDataSet once per organization and unions the results.
 * queryDataSet loads matching fa_card_fin rows, processData aggregates them and joins in the
 * buckets, and getSumData appends a total row. The showasset flag set by query drives grouping,
 * column lists and getColumns, so query must run before they read it.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.business.enums.report.SumFlagEnum;

public class FaHealthStatusQuery extends AbstractReportListDataPlugin {

    /**
     * Key passed to Algo when building the empty result set.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Set from the showasset filter in query. When true, rows are also grouped by asset category,
     * a total row is appended and the category column is shown.
     */
    private boolean showasset;

    /**
     * 创建一个空数据集
     */
    private DataSet getEmptyDataSet() {
        // Zero fields and no rows: the caller only needs an empty set when no asset book matches.
        RowMeta rowMeta = new RowMeta(new Field[0]);
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }


    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgDynObjList = filterInfo.getDynamicObjectCollection("q_org_multiple");
        // Each organization key is cast to Long, so the filter must hold long primary keys.
        List<Long> orgIds = new ArrayList<>(orgDynObjList.size());
        for (DynamicObject orgDynObj : orgDynObjList) {
            orgIds.add((Long) orgDynObj.getPkValue());
        }
        // Period, depreciation use and showasset are read directly, so the filter form must supply
        // all three.
        Long periodId = filterInfo.getDynamicObject("q_period").getLong("id");
        Long depreuse = filterInfo.getDynamicObject("depreuse").getLong("id");
        showasset = (Boolean) filterInfo.getFilterItem("showasset").getValue();
        QFilter qDepreuse = new QFilter("depreuse", "=", depreuse);
        // Of these fields, only org and curperiod are read below.
        String selectAssetBookField = Fa.join(",", new String[]{"id", "basecurrency", "periodtype", "curperiod",
            "org",});
        QFilter qOrg = new QFilter("org", "in", orgIds);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
            selectAssetBookField, new QFilter[]{qOrg, qDepreuse});
        DynamicObject[] assetBooks = objectDynamicObjectMap.values().toArray(new DynamicObject[0]);
        // 分情况按照组织查询，查询期间取所选期间与账簿当前期间的较小值
        Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
        for (DynamicObject assetBook : assetBooks) {
            long orgId = (Long) assetBook.getDynamicObject("org").getPkValue();
            long curPeriod = (Long) assetBook.getDynamicObject("curperiod").getPkValue();
            // Period ids are compared as numbers. A selected id of 105 and a current-period id of
            // 103 give 103, so no organization is queried past its book's current period. A second
            // book for the same organization overwrites the entry.
            assetBookOrg2FinalQueryPeriodMap.put(orgId, Math.min(periodId, curPeriod));
        }
        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        // Common filter the report form built for fa_card_fin. It may be null, and queryDataSet
        // then skips it.
        QFilter qFilter = commFilter.get("fa_card_fin");
        List<DataSet> result = new ArrayList<>(16);
        for (Map.Entry<Long, Long> map : assetBookOrg2FinalQueryPeriodMap.entrySet()) {
            Long orgId = map.getKey();
            Long finalQueryPeriodId = map.getValue();
            result.add(queryDataSet(qDepreuse, orgId, finalQueryPeriodId, qFilter));
        }
        if (result.size()==0){
            return getEmptyDataSet();
        }
        DataSet allDataSet;
        if (result.size() == 1) {
            allDataSet = result.get(0);
        }else {
            allDataSet = result.get(0);
            // Sets are unioned in map order. This works because processData and getSumData both
            // end with a select in the same column order.
            for (int i = 1; i < result.size(); i++) {
                allDataSet = allDataSet.union(result.get(i));
            }
        }
        return allDataSet;
    }

    /**
     * Loads effective cards of one organization that are live in the given period and turns them
     * into aggregated report rows, plus one total row when showasset is set.
     */
    public DataSet queryDataSet(QFilter qDepreuse, Long orgId, Long periodId, QFilter qFilter){
        // 获得查询的字段
        String selectFields = getQuerySelectField();
        QFilter qOrg = new QFilter("org", "=", orgId);
        List<QFilter> filters = new ArrayList<>(7);
        filters.add(qOrg);
        filters.add(qDepreuse);
        // 1. 状态已生效；2. 业务期间&结束期间&清理期间
        filters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        // A card counts when its business period is on or before the cutoff, its end period is
        // after it, and it was either never cleared (clearperiod 0) or cleared after its business
        // period.
        filters.add(new QFilter("bizperiod", "<=", periodId));
        filters.add(new QFilter("endperiod", ">", periodId));
        filters.add(new QFilter("bizperiod", "<", "clearperiod", true).or(new QFilter("clearperiod", "=", 0L)));
        if (Objects.nonNull(qFilter)) {
            filters.add(qFilter);
        }
        // Columns arrive under the aliases from getQuerySelectField, so later steps read
        // assetbook, assetamount, currency and fid.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_fin",
            selectFields, filters.toArray(new QFilter[0]), null);
        DataSet result = processData(ds);
        if (this.showasset){
            // Summed over the already aggregated rows, so the total equals the organization's
            // overall sums.
            DataSet sum = getSumData(result,true);
            return result.union(sum);
        }else {
            return result;
        }
    }

    /**
     * Aggregates card rows by book, and by category when showasset is set, then adds per-bucket
     * counts and net worth through full joins. A group with no cards in a bucket gets null for
     * that bucket.
     */
    private DataSet processData(DataSet ds){
        String[] groupFields;
        DataSet result;
        if (this.showasset){
            groupFields = new String[]{"assetbook", "assetcat"};
            result = ds.copy().groupBy(
                groupFields).sum("assetamount").sum("originalval").sum("accumdepre").sum("networth").finish();
        }else {
            groupFields = new String[]{"assetbook"};
            result = ds.copy().groupBy(
                groupFields).sum("assetamount").sum("originalval").sum("accumdepre").sum("networth").finish();
        }
        // Buckets compare depredamount with preusingamount. With preusingamount 60, a depredamount
        // of 60 or more is zero; 30 is less (30*2 = 60 >= 60 and 30/60 < 1); 29 is more (58 < 60).
        // Summing assetamount, which is 1 per card, gives the bucket count.
        DataSet ds_zero = ds.copy().filter("depredamount>=preusingamount")
            .groupBy(groupFields).sum("assetamount", "qty_zero").sum("networth", "networth_zero").finish();
        DataSet ds_less = ds.copy().filter("depredamount*2 >= preusingamount")
            .filter("depredamount/preusingamount< 1")
            .groupBy(groupFields).sum("assetamount", "qty_less").sum("networth", "networth_less").finish();
        DataSet ds_more = ds.copy().filter("depredamount*2 < preusingamount")
            .groupBy(groupFields).sum("assetamount", "qty_more").sum("networth", "networth_more")
            .finish();
        ORMUtil.dumpDataSet(ds.copy());
        // One row of currency and org id. Each call covers a single organization, so any row
        // carries the right values.
        DataSet ds_currency_fid = ds.copy().select("assetbook,currency,fid").top(1);
        if (this.showasset){
            // Right-side columns exclude the join keys through getDataSetCols(false), so each
            // column appears once. The left side keeps everything, including bucket columns from
            // earlier joins.
            result = result.join(ds_zero, JoinType.FULL).on("assetbook", "assetbook").on("assetcat", "assetcat")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_zero,false).split(",")).finish();
            result = result.join(ds_less, JoinType.FULL).on("assetbook", "assetbook").on("assetcat", "assetcat")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_less,false).split(",")).finish();
            result = result.join(ds_more, JoinType.FULL).on("assetbook", "assetbook").on("assetcat", "assetcat")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_more,false).split(",")).finish();
        }else {
            // Same joins keyed on assetbook alone, which here holds the organization name.
            result = result.join(ds_zero, JoinType.FULL).on("assetbook", "assetbook")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_zero,false).split(",")).finish();
            result = result.join(ds_less, JoinType.FULL).on("assetbook", "assetbook")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_less,false).split(",")).finish();
            result = result.join(ds_more, JoinType.FULL).on("assetbook", "assetbook")
                .select(getDataSetCols(result, true).split(","),
                    getDataSetCols(ds_more,false).split(",")).finish();
        }
        // 只取币别和fid
        result = result.join(ds_currency_fid, JoinType.FULL).on("assetbook", "assetbook")
            .select(getDataSetCols(result, true).split(","),
                getDataSetCols(ds_currency_fid,false).split(",")).finish();

        // 补充比率字段和汇总类型字段
        result = result.addNullField("qty_rate_zero");
        // Rate columns stay null. A null summarytype marks detail rows, and getSumData filters on
        // exactly that.
        result = result.addNullField("networth_rate_zero");
        result = result.addNullField("qty_rate_less");
        result = result.addNullField("networth_rate_less");
        result = result.addNullField("qty_rate_more");
        result = result.addNullField("networth_rate_more");
        result = result.addNullField("summarytype");
        if (this.showasset){
            // Fixes the column order. getSumData selects its row in the same order from
            // getRptListField, so the union lines up.
            result = result.select("assetbook,assetcat,assetamount,originalval as originalval,"
                + "accumdepre as accumdepre,networth as networth,qty_zero,qty_rate_zero,"
                + "networth_zero as networth_zero,networth_rate_zero,qty_less,qty_rate_less,"
                + "networth_less as networth_less,networth_rate_less,qty_more,qty_rate_more,"
                + "networth_more as networth_more,networth_rate_more,summarytype,currency,fid");
        }else {
            result = result.select("assetbook,assetamount,originalval as originalval,"
                + "accumdepre as accumdepre,networth as networth,qty_zero,qty_rate_zero,"
                + "networth_zero as networth_zero,networth_rate_zero,qty_less,qty_rate_less,"
                + "networth_less as networth_less,networth_rate_less,qty_more,qty_rate_more,"
                + "networth_more as networth_more,networth_rate_more,summarytype,currency,fid");
        }
        return result;
    }
    /**
     * 计算汇总行
     * isTotal为true时为合计，否则按fid小计
     */
    private DataSet getSumData(DataSet dataSet,boolean isTotal){
        // An empty group list collapses all rows into one total. Grouping by fid instead gives one
        // subtotal row per organization.
        String[] groupFields;
        if (isTotal){
            groupFields = new String[]{};
        }else {
            groupFields = new String[]{"fid"};
        }
        // Rows that already carry a summarytype are skipped so they are not counted twice. Rate
        // columns are not summed because they are null.
        DataSet result = dataSet.copy().filter("summarytype is null").groupBy(groupFields)
            .sum("assetamount")
            .sum("originalval")
            .sum("accumdepre")
            .sum("networth")
            .sum("qty_zero")
            .sum("networth_zero")
            .sum("qty_less")
            .sum("networth_less")
            .sum("qty_more")
            .sum("networth_more").finish();
        // After these removals only the label columns remain: assetbook, plus assetcat when
        // showasset is set.
        List<String> listField = getRptListField();
        listField.remove("fid");
        listField.remove("assetamount");
        listField.remove("originalval");
        listField.remove("accumdepre");
        listField.remove("networth");
        listField.remove("qty_zero");
        listField.remove("qty_rate_zero");
        listField.remove("networth_zero");
        listField.remove("networth_rate_zero");
        listField.remove("qty_less");
        listField.remove("qty_rate_less");
        listField.remove("networth_less");
        listField.remove("networth_rate_less");
        listField.remove("qty_more");
        listField.remove("qty_rate_more");
        listField.remove("networth_more");
        listField.remove("networth_rate_more");
        listField.remove("summarytype");
        listField.remove("currency");
        result = result.addNullField("qty_rate_zero");
        result = result.addNullField("networth_rate_zero");
        result = result.addNullField("qty_rate_less");
        result = result.addNullField("networth_rate_less");
        result = result.addNullField("qty_rate_more");
        result = result.addNullField("networth_rate_more");
        if (isTotal){
            // The enum index followed by L forms a long literal expression for summarytype.
            result = result.addField(SumFlagEnum.TOTAL.getIndex()+"L","summarytype");
        }else {
            result = result.addField(SumFlagEnum.SUBTOTAL.getIndex()+"L","summarytype");
        }
        for (String field : listField) {
            if (field.equals("assetbook")){
                if (isTotal){
                    // The text carries its own single quotes so addField reads it as a string
                    // literal. Other label columns get null.
                    result = result.addField(ResManager.loadKDString("'合计'","FaHealthStatusQuery_0",
                        "fi-fa-report",
                        new Object[0]),
                        field);
                }else {
                    result = result.addField(ResManager.loadKDString("'小计'","FaHealthStatusQuery_1",
                        "fi-fa-report",
                        new Object[0]),field);
                }
            }else {
                result = result.addNullField(field);
            }
        }
        // The helper row is labelled with the total text so that, in the total case, it matches
        // the total row on assetbook and supplies currency and fid.
        DataSet ds_currency_fid = dataSet.copy().select("currency,fid").top(1)
            .addField(ResManager.loadKDString("'合计'","FaHealthStatusQuery_0","fi-fa-report",
            new Object[0]),
            "assetbook");
        if (isTotal){
            result = result.join(ds_currency_fid, JoinType.FULL).on("assetbook", "assetbook")
                .select(getDataSetCols(result, true).split(","),
                    new String[]{"currency", "fid"}).finish();
        }else {
            // Subtotal rows already carry fid from grouping, so they join on it and take only
            // currency.
            result = result.join(ds_currency_fid, JoinType.FULL).on("fid", "fid")
                .select(getDataSetCols(result, true).split(","),
                    new String[]{"currency"}).finish();
        }
        // Reorders the row to the report column list so it can be unioned with processData output.
        result = result.select(getRptListField().toArray(new String[0]));
        return result;
    }

    private String getQuerySelectField() {
        List<String> result = new ArrayList<>();
        // assetbook holds the organization name and fid the organization id. Later joins and
        // totals key on these two.
        result.add(String.format("%s as %s", "org.name", "assetbook"));
        result.add(String.format("%s as %s", "assetcat", "assetcat"));
        // A constant 1 per card, so sums of assetamount are card counts.
        result.add(String.format("%s as %s", 1, "assetamount"));
        result.add(String.format("%s as %s", "originalval", "originalval"));
        result.add(String.format("%s as %s", "accumdepre", "accumdepre"));
        result.add(String.format("%s as %s", "networth", "networth"));
        // Kept for the bucket filters in processData and dropped by its final select.
        result.add("preusingamount");
        result.add("depredamount");
        result.add(String.format("%s as %s", "assetbook.basecurrency", "currency"));
        result.add(String.format("%s as %s", "org.id", "fid"));
        return result.stream().collect(Collectors.joining(","));
    }

    /**
     * Report column order, shared with getSumData. assetcat is second only when showasset is set.
     */
    private List<String> getRptListField() {
        List<String> result = new ArrayList<>(21);
        result.add("assetbook");
        if (this.showasset){
            result.add("assetcat");
        }
        result.add("assetamount");
        result.add("originalval");
        result.add("accumdepre");
        result.add("networth");
        result.add("qty_zero");
        result.add("qty_rate_zero");
        result.add("networth_zero");
        result.add("networth_rate_zero");
        result.add("qty_less");
        result.add("qty_rate_less");
        result.add("networth_less");
        result.add("networth_rate_less");
        result.add("qty_more");
        result.add("qty_rate_more");
        result.add("networth_more");
        result.add("networth_rate_more");
        result.add("summarytype");
        result.add("currency");
        result.add("fid");
        return result;
    }
    private String getDataSetCols(DataSet ds, boolean isLeft) {
        RowMeta rowMeta = ds.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<String> list = new ArrayList<>(fields.length);
        for (Field field : fields) {
            // Lower-casing lets list.remove match the key names. With showasset, ds_zero's
            // right-side list becomes "qty_zero,networth_zero".
            list.add(field.getName().toLowerCase());
        }
        if (!isLeft) {
            list.remove("assetbook");
            if (this.showasset){
                list.remove("assetcat");
            }
        }
        return list.stream().collect(Collectors.joining(","));
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the value left by the latest query on this instance; before any query it is false.
        if (this.showasset){
            // 显示资产类别列
            ReportColumnGroup reportColumn = (ReportColumnGroup) columns.get(0);
            ReportColumn childColumn = (ReportColumn) reportColumn.getChildren().get(1);
            childColumn.setHide(false);
        }
        return columns;
    }

}
