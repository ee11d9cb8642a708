/*
 * Shared helpers for the card list report: filter building for financial cards, plus two field
 * lists. One is the aliased select list used for querying; the other is the report column list
 * used to shape results. query returns null here, and the subclass supplies the real query. The
 * select list carries helper columns (level, clearperiod, bizperiod) that the report list omits,
 * so selecting the report list drops them. Any extra fields are appended to both lists so that the
 * selection can find them.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.enums.report.SumFlagEnum;

public class FaCardListQueryBase extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        return null;
    }

    /**
     * Returns the current-period id of the org's book, or 0 when the org is null, the map is null
     * or empty, or the org has no book.
     */
    protected long getAssetBookCurPeriodId(Map<Long, DynamicObject> assetBookOrg2AssetBookMap, Long orgId) {
        if (Objects.isNull(orgId) || (assetBookOrg2AssetBookMap == null || assetBookOrg2AssetBookMap.size() == 0)) {
            return 0L;
        }
        DynamicObject dynamicObject = assetBookOrg2AssetBookMap.get(orgId);
        if (Objects.isNull(dynamicObject)) {
            return 0L;
        }
        return (Long) dynamicObject.getDynamicObject("curperiod").getPkValue();
    }

    /**
     * With the initial-card option on, only cards with bizperiod 0 are kept. Otherwise a card is
     * kept when endperiod > periodPk and bizperiod <= periodPk; for example, with periodPk 105 a
     * card with bizperiod 103 and endperiod 106 passes, while one with endperiod 105 does not.
     */
    protected List<QFilter> getFinCardFilters(FilterInfo filterCondition, Object periodPk) {
        List<QFilter> finCardFilters = new ArrayList<>();
        if (filterCondition.getBoolean("list_initcard")) {
            finCardFilters.add(new QFilter("bizperiod", "=", 0L));
        } else {
            // 如果没有勾选列出未审核的资产卡片，则只保留已审核的资产卡片
            if (!filterCondition.getBoolean("list_unaduit")) {
                finCardFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));

            }

            finCardFilters.add(new QFilter("endperiod", ">", periodPk));
            finCardFilters.add(new QFilter("bizperiod", "<=", periodPk));

            // 如果没有勾选列出已处置的资产卡片，则需要过滤已处置的资产卡片
            if (!filterCondition.getBoolean("list_clearcard")) {
                // The final true makes clearperiod a field, not a value. A card is kept when its
                // business period is before its clear period, or when its clear period is 0.
                finCardFilters.add(new QFilter("bizperiod", "<", "clearperiod", true)
                        .or(new QFilter("clearperiod", "=", 0L)));
            }
        }

        Map<String, List<QFilter>> deFilterMap = filterCondition.getCommFilters();

        // The user's own common filters on fa_card_fin are appended after the fixed ones, skipping
        // null entries.
        if (deFilterMap.get("fa_card_fin") != null) {
            List<QFilter> filters = deFilterMap.get("fa_card_fin");
            for (QFilter filter : filters) {
                if (filter != null) {
                    finCardFilters.add(filter);
                }
            }
        }
        return finCardFilters;
    }

    /**
     * Column order for the report: getSumData selects this list, and the union with detail rows
     * relies on both sides following it. Extra fields go at the end.
     */
    protected List<String> getRptListField(Set<String> otherRealFields) {
        List<String> result = new ArrayList<>(17);
        result.add("fid");
        result.add("assetbook");
        result.add("assetcat");
        result.add("assetcat.number");
        result.add("number");
        result.add("realcard");
        result.add("finaccountdate");
        result.add("depremethod");
        result.add("originalval");
        result.add("preusingamount");
        result.add("depredamount");
        result.add("accumdepre");
        result.add("preresidualval");
        result.add("networth");
        //期初减值
        result.add("decval");
        result.add("netamount");
        result.add("summarytype");
        result.add("incometax");
        result.add("depreusename");
        result.add("currency");
        if (!otherRealFields.isEmpty()) {
            result.addAll(otherRealFields);
        }
        return result;
    }

    /**
     * Extra fields must also appear here, or selecting the report list after the query would not
     * find them.
     */
    protected String getCurSelectedFields(Set<String> otherRealFields) {
        // org  as  assetbook
        List<String> result = buildCurSelectFieldLst();

        if (!otherRealFields.isEmpty()) {
            result.addAll(otherRealFields);
        }
        return String.join(",", result);
    }

    private List<String> buildCurSelectFieldLst() {
        List<String> result = new ArrayList<>(19);
        result.add(String.format("%s as %s", "id", "fid"));
        result.add(String.format("%s as %s", "org", "assetbook"));
        result.add("assetcat");
        result.add("assetcat.number");
        result.add(String.format("%s as %s", "assetcat.level", "level"));
        result.add("number");
        result.add("realcard");
        result.add(String.format("%s as %s", "finaccountdate", "finaccountdate"));
        result.add(String.format("%s as %s", "depremethod", "depremethod"));
        result.add(String.format("%s as %s", "originalval", "originalval"));
        result.add(String.format("%s as %s", "preusingamount", "preusingamount"));
        result.add(String.format("%s as %s", "depredamount", "depredamount"));
        result.add(String.format("%s as %s", "accumdepre", "accumdepre"));
        result.add(String.format("%s as %s", "preresidualval", "preresidualval"));
        result.add(String.format("%s as %s", "networth", "networth"));
        result.add(String.format("%s as %s", "decval", "decval"));
        result.add(String.format("%s as %s", "netamount", "netamount"));
        // 初始合计类型为非合计
        result.add(String.format("%s as %s", SumFlagEnum.NOT_SUM.getIndex(), "summarytype"));
        // 主要用于判断是否已清理
        result.add(String.format("%s as %s", "clearperiod", "clearperiod"));
        result.add(String.format("%s as %s", "bizperiod", "bizperiod"));
        result.add(String.format("%s as %s", "incometax", "incometax"));
        result.add(String.format("%s as %s", "depreuse.name", "depreusename"));
        result.add(String.format("%s as %s", "basecurrency", "currency"));
        return result;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
