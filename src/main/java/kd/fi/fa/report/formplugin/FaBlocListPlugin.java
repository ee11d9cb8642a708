/*
 * Limits the organization, depreciation-use and period pickers of a fixed-asset report to what the
 * user may see and what has a usable asset book, checks the query filters, and formats the result
 * rows and column captions. When the form opens, afterCreateNewData calls setDataFilter, which
 * picks a default organization and then calls setDefaultDepre and setDefaultPeriod. Changing the
 * organization runs setDefaultDepre and setDefaultPeriod again. The page cache keys "isallperm"
 * and "hasassetbook" are seeded when the form opens, and verifyQuery reads "hasassetbook".
 * processRowData and afterCreateColumn only reshape what the query returns.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;
import kd.fi.fa.report.query.FaBlocListQuery;
import kd.fi.fa.report.util.FaReportUtils;

public class FaBlocListPlugin extends AbstractFaRptFormPlugin {

    /**
     * Used only in setDataFilter, to log which permission branch was taken.
     */
    private static final Log logger = LogFactory.getLog(FaBlocListPlugin.class);

    @Override
    protected String getOrgKey() {
        // The multi-select organization field; this class reads it as a collection of base-data
        // rows.
        return "q_org_multiple";
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 绑定数据前对过滤计算条件赋值
        setFilterFields();
    }

    /**
     * The grid builds its field list from "fa_card_fin". Its fields are assetcat.name plus each
     * comma-separated entry of every custom parameter whose key contains "filtergridap". For
     * example, a value "a, b" adds "a" and "b". The set drops duplicates, so its order is not
     * fixed.
     */
    private void setFilterFields() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        // 选择过滤条件模板的单据id
        filterGrid.setEntityNumber("fa_card_fin");
        // 初始化过滤字段，默认值为资产类别。
        Set<String> filterFiledSet = new HashSet<>();
        filterFiledSet.add("assetcat.name");
        // 获取页面的自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 处理过滤字段
        // 其中 过滤计算条件控件key为“filtergridap”
        String keyLike = "filtergridap";
        Set<String> mapValueSet = this.getMapValueSetByLikeKey(customParams, keyLike);
        // With no matching parameter, only the default asset-category field is offered.
        if (mapValueSet.size() > 0) {
            for (String value : mapValueSet) {
                // 根据逗号分隔，获得具体字段
                Arrays.stream(value.split(",")).forEach(v -> filterFiledSet.add(v.trim()));
            }
        }
        // 放入字段
        filterGrid.setFilterFieldKeys(new ArrayList<>(filterFiledSet));
    }

    /**
     * 获取键中包含指定文本的所有参数值
     *
     * @param map     参数
     * @param keyLike 键中需包含的文本
     * @return 匹配的参数值集合
     */
    private Set<String> getMapValueSetByLikeKey(Map<String, Object> map, String keyLike) {
        // Returns an immutable empty set here, so callers must only read it. Keys match by
        // case-sensitive substring, and each matching value is cast to String, so a non-String
        // value throws ClassCastException.
        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        } else {
            Set<String> set = new HashSet<>();
            for (Map.Entry<String, Object> entity : map.entrySet()) {
                if (entity.getKey().contains(keyLike)) {
                    set.add((String) entity.getValue());
                }
            }
            return set;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // Lets asset-category lookups inside the filter grid be narrowed to the organizations
        // chosen on the form.
        FilterGrid filterGrid = this.getControl("filtergridap");
        // 绑定过滤计算条件赋值事件
        filterGrid.addBeforeF7SelectListener(this::beforeFilterF7SelectEvent);
    }

    /**
     * 过滤计算条件赋值事件
     *
     * @param evt
     */
    private void beforeFilterF7SelectEvent(BeforeFilterF7SelectEvent evt) {
        // Each selected row holds the organization's base-data id under "fbasedataid_id".
        DynamicObjectCollection orgDynObjList = (DynamicObjectCollection) this.getModel().getValue("q_org_multiple");
        List<Long> orgIds = new ArrayList<>(orgDynObjList.size());
        for (DynamicObject orgDynObj : orgDynObjList) {
            Long orgId = orgDynObj.getLong("fbasedataid_id");
            orgIds.add(orgId);
        }

        // The event's own filter list is changed in place, so an added filter applies to the
        // lookup that is about to open.
        List<QFilter> filters = evt.getQfilters();
        String fieldName = evt.getFieldName();
        // 资产类别按所选核算组织过滤
        if (fieldName.equals("assetcat.name")) {
            filters.add(FaReportUtils.getAssetCateFilter(orgIds));
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // A saved scheme may hold a single organization under "q_org". It is wrapped in a
        // one-element collection so it fills the multi-select field, and this happens before the
        // base class applies the rest of the scheme.
        DynamicObject oldQOrg = scheme.getDynamicObject("q_org");
        // org => 核算组织
        if (Objects.nonNull(oldQOrg)) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            dynamicObjectCollection.add(oldQOrg);
            this.getModel().setValue("q_org_multiple", dynamicObjectCollection);
        }
        super.afterSetModelValue(scheme);
    }

    /**
     * Rows with a blank assetcatId are total rows: the label becomes the localized "合计" and their
     * three rate cells are blanked. Any other row gets its rates formatted, and an asset-category row
     * (rowtype "4") also has its label cleared, independently of the total check.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Reassigned on every row by the else branch, so a total row never affects the next row.
        boolean isHJ = false;
        for (DynamicObject row : rowData) {
            // A blank or whitespace-only assetcatId marks a total row.
            if ("".equals(row.getString("assetcatId").trim())) {
                isHJ = true;
                row.set("assetcatId", ResManager
                        .loadKDString("合计", "FaBlocListPlugin_0", "fi-fa-report",
                                new Object[0]));
            } else
                isHJ = false;

            String rowtype = row.getString("rowtype");
            if(FaBlocListQuery.ROWTYPE_ASSETCAT.equals(rowtype))
                row.set("assetcatId", "");

            // On total rows the rates are cleared rather than formatted, so they show no
            // percentage.
            if (isHJ) {
                row.set("originalvalrate", "");
                row.set("accumdeprerate", "");
                row.set("valuerate", "");
            } else {
                setRate(row, "originalvalrate");
                setRate(row, "accumdeprerate");
                setRate(row, "valuerate");
            }
        }
    }

    /**
     * Rounds the rate to two places, half up, and replaces the numeric cell with text. For
     * example, 12.345 becomes "12.35%", while 0.004 rounds to 0.00 and is blanked. A blank cell is
     * left alone.
     */
    private void setRate(DynamicObject row, String rate) {
        if (!"".equals(row.getString(rate).trim())) {
            BigDecimal valRate = row.getBigDecimal(rate).setScale(2, RoundingMode.HALF_UP);
            if (valRate.compareTo(BigDecimal.ZERO) == 0) {
                row.set(rate, "");
            } else {
                row.set(rate, valRate + "%");
            }
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // The captions depend on fixed column positions 3 and 5, so reordering the report's
        // columns would put these labels on the wrong columns.
        FilterInfo filterInfo = event.getQueryParam().getFilter();
        DynamicObject period = filterInfo.getDynamicObject("q_period");
        int periodYear = period.getInt("periodYear");
        int periodNumber = period.getInt("periodNumber");
        // Column 3 shows the selected year and period number.
        event.getColumns().get(3).setCaption(new LocaleString(String.format(
                ResManager.loadKDString("%1$s年%2$s期", "FaBlocListPlugin_1", "fi-fa-report",
                        new Object[0]), periodYear, periodNumber)));

        // Column 5 shows the same period number one year earlier. For example, year Y period 6
        // gives Y-1 period 6.
        event.getColumns().get(5).setCaption(new LocaleString(String.format(
                ResManager.loadKDString("%1$s年%2$s期", "FaBlocListPlugin_1", "fi-fa-report",
                        new Object[0]), periodYear - 1, periodNumber)));

        // Column 2 is shown only when the "showasset" filter is true. The value is unboxed, so a
        // null value would throw.
        ReportColumn col = (ReportColumn) event.getColumns().get(2);
        boolean showasset = (boolean) event.getQueryParam().getFilter().getFilterItem("showasset")
                .getValue();
        if (showasset) {
            col.setHide(false);
        } else
            col.setHide(true);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes the form's page id to the query side through the custom parameters.
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        DynamicObjectCollection orgDynObjList = filterCondition.getDynamicObjectCollection("q_org_multiple");
        if (orgDynObjList == null || orgDynObjList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaBlocListPlugin_2",
                    "fi-fa-report", new Object[0]));
            return false;
        } else if (queryParam.getFilter().getDynamicObject("depreuse") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择折旧用途。", "FaBlocListPlugin_3",
                    "fi-fa-report", new Object[0]));
            return false;
        } else if (queryParam.getFilter().getDynamicObject("q_period") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择会计期间。", "FaBlocListPlugin_4",
                    "fi-fa-report", new Object[0]));
            return false;
        } else {
            String hasassetbook = this.getPageCache().get("hasassetbook");
            if ("0".equals(hasassetbook)) {
                view.showTipNotification(ResManager.loadKDString("不存在资产账簿。", "FaBlocListPlugin_5", "fi-fa-report", new Object[0]));
                return false;
            }
            return true;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds both cache flags before setDataFilter, which may change "isallperm" to "1".
        getPageCache().put("isallperm","0");
        getPageCache().put("hasassetbook","1");
        try {
            // Clearing the period first lets setDefaultPeriod fill it, because it only fills an
            // empty period.
            this.getModel().setValue("q_period", null);
            this.setDataFilter();
        } catch (Exception ex) {
            this.getModel().setValue("q_org_multiple", null);
            this.getModel().setValue("depreuse", null);
            this.getModel().setValue("q_period", null);
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * Gets the organizations the user may view for this app and entity. If the user has rights to
     * all organizations, every asset book is loaded, and a book counts when it has an
     * organization, a start period and a current period. Otherwise only books of the permitted
     * organizations are loaded, and a book counts when it has a depreciation use, a start period
     * and a current period.
     */
    private void setDataFilter() {
        IDataModel model = this.getModel();
        String pageId = this.getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper
                .getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> hasPermOrgIds = permOrgRs.getHasPermOrgs();
        Set<Long> assetBookOrgIdSet = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org_multiple");
        BasedataEdit DepreBd = this.getControl("depreuse");
        BasedataEdit PeriodBd = this.getControl("q_period");
        List<QFilter> list = new ArrayList<>();
        DynamicObject[] assetBooks = null;
        // Equivalent to: the permitted list is non-empty, or the user has rights to all
        // organizations.
        if (!hasPermOrgIds.isEmpty() || (hasPermOrgIds.isEmpty() && permOrgRs.hasAllOrgPerm())) {
            if (permOrgRs.hasAllOrgPerm()) {
                logger.info("全功能用户");
                getPageCache().put("isallperm","1");
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod", null);
                for(DynamicObject assetBook:assetBooks){
                    if(assetBook.getDynamicObject("org") == null
                            || assetBook.getDynamicObject("startperiod") == null
                            || assetBook.getDynamicObject("curperiod") == null){
                        continue;
                    }
                    // Assumes the organization's primary key is a Long.
                    assetBookOrgIdSet.add((Long)assetBook.getDynamicObject("org").getPkValue());
                }

            } else {
                logger.info("正常用户");
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod", new QFilter[]{new QFilter("org", "in", hasPermOrgIds)});

                for (DynamicObject assetBook : assetBooks) {
                    if (assetBook.getDynamicObject("depreuse") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                        assetBookOrgIdSet.add((Long)assetBook.getDynamicObject("org").getPkValue());
                    }
                }

                if (assetBookOrgIdSet.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到存在资产账簿的组织。", "FaBlocListPlugin_7", "fi-fa-report", new Object[0]));
                    // An "id in" filter over an empty list matches no rows, so all three pickers
                    // show nothing.
                    list.add(new QFilter("id", "in", new ArrayList()));
                    orgBd.setQFilters(list);
                    DepreBd.setQFilters(list);
                    PeriodBd.setQFilters(list);
                    model.setValue("q_period", null);
                    return;
                }

                // Keeps only organizations that both have a qualifying book and are in the
                // permitted list.
                assetBookOrgIdSet.retainAll(hasPermOrgIds);
                if (assetBookOrgIdSet.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("未找到有权限访问，且存在资产账簿的组织。", "FaBlocListPlugin_8", "fi-fa-report", new Object[0]));
                    list.add(new QFilter("id", "in", new ArrayList()));
                    orgBd.setQFilters(list);
                    DepreBd.setQFilters(list);
                    PeriodBd.setQFilters(list);
                    model.setValue("q_period", null);
                    return;
                }
            }
            // 设置有权限和有账簿的组织
            orgBd.setQFilter(new QFilter("id", "in", assetBookOrgIdSet));

            // The helper chooses the default from the candidate set, and it is stored as a
            // one-element selection.
            Long curLoginOrgId = FaReportUtils.getDefaultAcctOrg(new ArrayList(assetBookOrgIdSet));
            model.setValue("q_org_multiple", new Long[]{curLoginOrgId});
            // curLoginOrgId是否能在资产账簿中查询到资产账簿.
            Map<Object, DynamicObject> assetBookMap = getAssetBookByOrgIdList(Collections.singletonList(curLoginOrgId));

            setDefaultDepre(assetBookMap.values().toArray(new DynamicObject[0]));
        } else {
            // Reached when the user has neither permitted organizations nor rights to all
            // organizations, so all pickers are locked to an empty list.
            list.add(new QFilter("id", "in", new ArrayList()));
            orgBd.setQFilters(list);
            DepreBd.setQFilters(list);
            PeriodBd.setQFilters(list);
            model.setValue("q_period", null);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaBlocListPlugin_6", "fi-fa-report", new Object[0]));
        }
    }
    /**
     * 根据财务核算组织ID查询资产账簿
     *
     * @param orgIdList 组织ID
     * @return 资产账簿
     */
    private Map<Object, DynamicObject> getAssetBookByOrgIdList(List<Long> orgIdList) {
        // 根据核算组织过滤
        QFilter qOrgMultiple = new QFilter("org", "in", orgIdList);
        // 根据该条件查询资产账簿
        return BusinessDataServiceHelper
                .loadFromCache("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                        new QFilter[]{qOrgMultiple});
    }

    /**
     * 设置默认用途，过滤会计期间
     *
     * @param assetBookDynObjArray 资产账簿
     */
    private void setDefaultDepre(DynamicObject[] assetBookDynObjArray) {
        // Each book writes its depreciation use to the field in turn, so the last book's value
        // wins. The field is hidden only when exactly one distinct depreciation use exists. For
        // example, two books sharing one use hide the field, and no books at all leave it visible.
        if (assetBookDynObjArray == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("该资产账簿不存在。", "FaBlocListPlugin_9", "fi-fa-report", new Object[0]));
        } else {
            Set<Long> depreUseSet = new HashSet<>(1);
            IDataModel model = getModel();
            for (DynamicObject assetBookDynObj : assetBookDynObjArray) {
                Long depreUseId = assetBookDynObj.getLong("depreuse_id");
                depreUseSet.add(depreUseId);
                model.setValue("depreuse", assetBookDynObj.getLong(FaDaoOrmImpl.id("depreuse")));
            }
            if (depreUseSet.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"depreuse"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"depreuse"});
            }
            // The period filter is then rebuilt from the same books.
            setDefaultPeriod(Arrays.asList(assetBookDynObjArray));
        }
    }

    /**
     * 设置默认会计期间
     *
     * @param assetBooksTemp 资产账簿
     */
    private void setDefaultPeriod(List<DynamicObject> assetBooksTemp) {
        final BasedataEdit periodEdit = this.getControl("q_period");
        if (assetBooksTemp == null) {
            periodEdit.setQFilter(new QFilter("id", "in", 0));
            return;
        }
        // Both bounds start at sentinel values (0 and 99999999), which the first book with both
        // periods replaces. After that the code keeps the smallest start id and the largest
        // current id, comparing period ids as numbers. For example, books (10, 15) and (8, 12)
        // give the range 8 to 15. Books missing either period are skipped; if every book is
        // skipped, the sentinels themselves form the range.
        long mixPeriod = 0L;
        long maxPeriod = 99999999L;
        for (DynamicObject assetBook : assetBooksTemp) {
            DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
            if (startPeriod == null) {
                continue;
            }
            long startPeriodId = (long) startPeriod.getPkValue();
            DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
            if (currentPeriod == null) {
                continue;
            }
            long currentPeriodId = (long) currentPeriod.getPkValue();
            if (mixPeriod == 0) {
                mixPeriod = startPeriodId;
            }
            if (startPeriodId < mixPeriod) {
                mixPeriod = startPeriodId;
            }
            if (maxPeriod == 99999999L) {
                maxPeriod = currentPeriodId;
            }
            if (currentPeriodId > maxPeriod) {
                maxPeriod = currentPeriodId;
            }
        }
        // The period picker is then limited to the periods between these two bounds.
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
        periodEdit.setQFilter(new QFilter("id", "in", periodIds));

        IDataModel model = getModel();
        Object qPeriodValue = model.getValue("q_period");
        // A period already chosen by the user or a scheme is kept. Otherwise the default is the
        // largest current period.
        if (Objects.isNull(qPeriodValue)){
            model.setValue("q_period", maxPeriod);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        // Read before the switch, although only the organization branch uses it.
        DynamicObjectCollection orgDynObjList = (DynamicObjectCollection) model.getValue("q_org_multiple");
        String propName = e.getProperty().getName();
        switch (propName) {
            case "q_org_multiple":
                // Clearing the selection does nothing, so the previous depreciation use and period
                // filter stay in place.
                if (orgDynObjList == null || orgDynObjList.size() == 0)
                    break;
                // 获得所有组织
                List<Long> qOrgIdLst = orgDynObjList.stream()
                        .map(dynObj -> (((DynamicObject) dynObj.get("fbasedataid")).getLong("id")))
                        .collect(Collectors.toList());
                // Books for every selected organization are combined, so the period range covers
                // them all and the depreciation use comes from the last book returned.
                Map<Object, DynamicObject> assetBookMap = getAssetBookByOrgIdList(qOrgIdLst);
                setDefaultDepre(assetBookMap.values().toArray(new DynamicObject[0]));
                break;
        }
    }

}
