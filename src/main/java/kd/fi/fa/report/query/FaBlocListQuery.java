/*
 * Report query for group-level asset totals. It reads card finance records valid in the chosen
 * period and in the same period of the prior year, putting each set's amounts in its own columns
 * with zeros in the other. It then sums them into one row per organisation, optionally one row per
 * organisation and category, and one total row. All rows share the field layout from getRowFields
 * so they can be unioned, and three change-rate columns are added before ordering.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/*
 *
 * 功能描述：集团资产报表
 */
public class FaBlocListQuery extends AbstractReportListDataPlugin {

    /**
     * 行类型：组织行、资产类别行（标签列由表单插件清空，类别列显示类别）、合计行
     */
    private static final String ROWTYPE_ORG = "1";
    public static final String ROWTYPE_ASSETCAT = "4";
    private static final String ROWTYPE_TOTAL = "9";

    /**
     * The first three are current-period amounts and the last three prior-year ones; sum and
     * getRowFields both iterate this array.
     */
    private static final String[] AMOUNT_FIELDS = {"originalval", "accumdepre", "networth",
        "preoriginalval", "preaccumdepre", "prenetworth"};

    /**
     * Algo key that names the data set queries after this class.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgDynObjList = filterInfo.getDynamicObjectCollection("q_org_multiple");
        List<Long> orgIds = new ArrayList<>(orgDynObjList.size());
        for (DynamicObject orgDynObj : orgDynObjList) {
            orgIds.add((Long) orgDynObj.getPkValue());
        }
        long depreuse = filterInfo.getDynamicObject("depreuse").getLong("id");
        DynamicObject period = filterInfo.getDynamicObject("q_period");
        boolean showasset = (Boolean) filterInfo.getFilterItem("showasset").getValue();
        Map<String, QFilter> commFilter = filterInfo.getCommFilter();
        QFilter qFilter = commFilter.get("fa_card_fin");

        // 本期与上年同期（同期间类型、上一年、同期间号）的卡片，金额各占一组列，另一组补0
        DataSet ds = queryCards(orgIds, depreuse, period.getLong("id"), qFilter, false);
        // When no prior period matches, all pre columns stay zero, so every rate becomes null.
        DynamicObject prePeriod = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{
            new QFilter("periodtype", "=", period.getLong("periodtype_id")),
            new QFilter("periodyear", "=", period.getInt("periodyear") - 1),
            new QFilter("periodnumber", "=", period.getInt("periodnumber"))});
        if (prePeriod != null) {
            ds = ds.union(queryCards(orgIds, depreuse, prePeriod.getLong("id"), qFilter, true));
        }

        // Organisation rows use the organisation name as the assetcatId label, with assetcat null
        // and catnumber empty; rowtype 1 sorts them ahead of their category rows of type 4.
        DataSet result = sum(ds.copy(), new String[]{"orgid", "orgnumber", "orgname"})
            .addField("orgname", "assetcatId").addNullField("assetcat").addField("''", "catnumber")
            .addField("'" + ROWTYPE_ORG + "'", "rowtype").addField("0", "seq");
        if (showasset) {
            DataSet catRows = sum(ds.copy(), new String[]{"orgid", "orgnumber", "orgname", "assetcat", "catnumber", "catname"})
                .addField("catname", "assetcatId").addField("'" + ROWTYPE_ASSETCAT + "'", "rowtype").addField("0", "seq");
            // Selecting the same field list on both sides lines the columns up for the union;
            // orgname is dropped here.
            result = result.select(getRowFields()).union(catRows.select(getRowFields()));
        }
        // 合计行：标签为空，由表单插件显示为“合计”
        DataSet total = sum(result.copy().filter("rowtype = '" + ROWTYPE_ORG + "'"), new String[0])
            .addNullField("orgid", "assetcat").addField("''", "orgnumber").addField("''", "assetcatId")
            .addField("''", "catnumber").addField("'" + ROWTYPE_TOTAL + "'", "rowtype").addField("1", "seq");
        result = result.select(getRowFields()).union(total.select(getRowFields()));
        // 变动率 =（本期 - 上年同期）/ 上年同期 x 100，上年同期为0时为空
        return result.addField(getRateExpr("originalval"), "originalvalrate")
            .addField(getRateExpr("accumdepre"), "accumdeprerate")
            .addField(getRateExpr("networth"), "valuerate")
            .orderBy(new String[]{"seq", "orgnumber", "rowtype", "catnumber"});
    }

    /**
     * 期间有效的卡片：已审核，业务期间<=期间<结束期间，未清理或清理期间晚于业务期间
     */
    private DataSet queryCards(List<Long> orgIds, long depreuse, long periodId, QFilter qFilter, boolean isPre) {
        List<QFilter> filters = new ArrayList<>(7);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("depreuse", "=", depreuse));
        filters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        filters.add(new QFilter("bizperiod", "<=", periodId));
        filters.add(new QFilter("endperiod", ">", periodId));
        // Keeps cards that were never cleared or that were cleared in a later period than their
        // business period.
        filters.add(new QFilter("bizperiod", "<", "clearperiod", true).or(new QFilter("clearperiod", "=", 0L)));
        if (Objects.nonNull(qFilter)) {
            filters.add(qFilter);
        }
        // Example: in the prior-year query, a card with originalval 500 yields originalval 0 and
        // preoriginalval 500, so after the union and sum both periods sit on one organisation row.
        String amounts = isPre ? "0 as originalval,0 as accumdepre,0 as networth,"
            + "originalval as preoriginalval,accumdepre as preaccumdepre,networth as prenetworth"
            : "originalval,accumdepre,networth,0 as preoriginalval,0 as preaccumdepre,0 as prenetworth";
        return QueryServiceHelper.queryDataSet(algoKey, "fa_card_fin",
            "org as orgid,org.number as orgnumber,org.name as orgname,assetcat,assetcat.number as catnumber,"
                + "assetcat.name as catname," + amounts,
            filters.toArray(new QFilter[0]), null);
    }

    private DataSet sum(DataSet ds, String[] groupFields) {
        // Each amount field is summed under its own name; with no group fields, everything
        // collapses into one row.
        GroupbyDataSet groupBy = ds.groupBy(groupFields);
        for (String field : AMOUNT_FIELDS) {
            groupBy = groupBy.sum(field);
        }
        return groupBy.finish();
    }

    private String[] getRowFields() {
        List<String> fields = new ArrayList<>(Arrays.asList("seq", "orgid", "orgnumber", "rowtype", "assetcatId",
            "assetcat", "catnumber"));
        fields.addAll(Arrays.asList(AMOUNT_FIELDS));
        return fields.toArray(new String[0]);
    }

    private String getRateExpr(String field) {
        String pre = "pre" + field;
        // Example: originalval 120 against preoriginalval 100 gives (120 - 100) * 100 / 100 = 20.
        return String.format("case when %2$s = 0 then null else (%1$s - %2$s) * 100 / %2$s end", field, pre);
    }
}
