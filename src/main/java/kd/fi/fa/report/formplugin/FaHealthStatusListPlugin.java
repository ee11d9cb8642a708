/*
 * Drives the asset health status report form: it fills the organization, depreciation-use and
 * period filters when the form opens, checks them before a query, and turns the returned count and
 * net-worth columns into percentage rates per row. On creation, setDataFilter works out which
 * organizations the user may view and which have asset books, restricts the organization picker to
 * them and selects a default. It then loads that organization's asset books through
 * getAssetBookByOrgIdList, and setDefaultDepre and setDefaultPeriod take the depreciation use and
 * the period range from those books. Later organization changes go through propertyChanged into
 * the same two methods, so the depreciation use and period lists always follow the books of the
 * selected organizations.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;
import kd.fi.fa.report.util.FaReportUtils;

/*
 *
 * 功能描述：资产健康状态清单
 */
public class FaHealthStatusListPlugin extends AbstractFaRptFormPlugin {

    private static final Log logger = LogFactory.getLog(FaHealthStatusListPlugin.class);

    /**
     * Names the multi-select organization field for the base report plugin; the same key is read
     * and written throughout this class.
     */
    @Override
    protected String getOrgKey() {
        return "q_org_multiple";
    }

    /**
     * The filter grid's entity and field list must be set before data is bound to the form.
     */
    @Override
    public void beforeBindData(EventObject e){
     setFilterFields();
    }


    /**
     * The grid filters on fields of fa_card_fin; asset category name is always offered, and the
     * form's caller can add more fields through custom parameters.
     */
    private void setFilterFields() {
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber("fa_card_fin");

        // A set, so a field passed in several parameters, or also given as assetcat.name, appears
        // only once.
        Set<String> filterFiledSet = new HashSet<>();
        filterFiledSet.add("assetcat.name");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String keyLike = "filtergridap";
        // Every custom parameter whose key contains "filtergridap" counts, not just an exact
        // match.
        Set<String> mapValueSet = this.getMapValueSetByLikeKey(customParams, keyLike);
        if (mapValueSet.size() > 0) {
            for (String value : mapValueSet) {
                // Each value is a comma-separated field list, for example "a, b" gives "a" and "b"
                // after trimming.
                Arrays.stream(value.split(",")).forEach(v -> filterFiledSet.add(v.trim()));
            }
        }
        filterGrid.setFilterFieldKeys(new ArrayList<>(filterFiledSet));
    }

    /**
     * @Description: 将map中key包含特定字符的元素取出
     * @param map map集合
     * @param keyLike：模糊匹配map.key元素
     * @return: 返回值为Map.value
     */

    private Set<String> getMapValueSetByLikeKey(Map<String, Object> map, String keyLike) {
        // A null or empty map gives an empty immutable set, which the caller only reads; otherwise
        // keys are matched by substring and their values are cast to String.
        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet<>();
        for (String key : map.keySet()) {
            if (key.contains(keyLike)) {
                set.add((String) map.get(key));
            }
        }
        return set;
    }


    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Toolbar item clicks are routed to this plugin in addition to what the base class
        // registers.
        addItemClickListeners("toolbarap");

        // The hook below lets the asset category picker inside the filter grid be narrowed by the
        // selected organizations.
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.addBeforeF7SelectListener(this::beforeFilterF7SelectEvent);
    }

    /**
     * Adds to the filters the picker already carries instead of replacing them.
     */
    private void beforeFilterF7SelectEvent(BeforeFilterF7SelectEvent evt) {
        // 获取核算组织
        DynamicObjectCollection orgDynObjList = (DynamicObjectCollection) (this.getModel().getValue("q_org_multiple"));
        // Organization ids are read from each multi-select entry's fbasedataid_id, so the list
        // keeps the order of the selection.
        List<Long> orgIds = new ArrayList<>(orgDynObjList.size());
        for (final DynamicObject orgDynObj : orgDynObjList) {
            Long orgId = orgDynObj.getLong("fbasedataid_id");
            orgIds.add(orgId);
        }
        // 原过滤条件
        List<QFilter> filters = evt.getQfilters();
        //filterGrid中选择字段编码
        String fieldName = evt.getFieldName();
        // Only the asset category field is narrowed; other grid fields keep their default filters.
        if (fieldName.equals("assetcat.name")) {
            // 资产类型过滤条件
            filters.add(FaReportUtils.getAssetCateFilter(orgIds));
        }
    }

    /**
     * Restores a saved query scheme before the base class applies it.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // A scheme may hold a single organization in q_org rather than in the multi-select field.
        DynamicObject oldQOrg = scheme.getDynamicObject("q_org");

        if (Objects.nonNull(oldQOrg)) {
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();

            dynamicObjectCollection.add(oldQOrg);

            // Wrapping that one organization in a collection lets it fill q_org_multiple; this
            // happens before super, which then applies the rest of the scheme.
            this.getModel().setValue("q_org_multiple", dynamicObjectCollection);
        }
        super.afterSetModelValue(scheme);
    }



    /**
     * Runs over every returned row and replaces the six rate columns with percentages.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Each rate is recomputed from the row's own counts and net worth, so rows do not depend
        // on each other.
        for (DynamicObject row: rowData) {
            setRate(row,"qty_rate_zero");
            setRate(row,"qty_rate_less");
            setRate(row,"qty_rate_more");
            setRate(row,"networth_rate_zero");
            setRate(row,"networth_rate_less");
            setRate(row,"networth_rate_more");

            if(!"".equals(row.getString("networth_rate_less").trim())) {
                BigDecimal qtyRateZero=row.getBigDecimal("qty_rate_zero").setScale(2, BigDecimal.ROUND_HALF_UP);
                if (qtyRateZero.compareTo(BigDecimal.ZERO)==0){
                    row.set("qty_rate_zero", "");
                }
            }
            if(!"".equals(row.getString("qty_rate_more").trim())) {
                BigDecimal networthRateZero=row.getBigDecimal("networth_rate_zero").setScale(2, BigDecimal.ROUND_HALF_UP);
                if (networthRateZero.compareTo(BigDecimal.ZERO)==0){
                    row.set("networth_rate_zero", "");
                }
            }
            if(!"".equals(row.getString("networth_rate_more").trim())) {
                BigDecimal qtyRateLess=row.getBigDecimal("qty_rate_less").setScale(2, BigDecimal.ROUND_HALF_UP);
                if (qtyRateLess.compareTo(BigDecimal.ZERO)==0){
                    row.set("qty_rate_less", "");
                }
            }
        }
    }

    /**
     * Only a rate column that is not blank is recomputed; a blank one stays blank.
     */
    private void setRate(DynamicObject row, String rate) {
        if(!"".equals(row.getString(rate).trim())) {
            //表格中为百分比格式，所以计算公式需*100
            if ("qty_rate_zero".equals(rate)) {
                // Count rates are count divided by asset amount, rounded to 8 places, times 100,
                // then rounded to 2 places; for example qty_zero 3 and assetamount 8 give 0.375,
                // shown as 37.50. The asset amount must be non-zero, as BigDecimal.divide throws
                // ArithmeticException on zero.
                BigDecimal qtyZero = getValueByField(row, "qty_zero");
                BigDecimal assetAmount = getValueByField(row, "assetamount");
                BigDecimal result = qtyZero.divide(assetAmount, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                row.set(rate, result);
            }
            if ("qty_rate_less".equals(rate)) {
                BigDecimal qtyLess = getValueByField(row, "qty_less");
                BigDecimal assetAmount = getValueByField(row, "assetamount");
                BigDecimal result = qtyLess.divide(assetAmount, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                row.set(rate, result);
            }
            if ("qty_rate_more".equals(rate)) {
                BigDecimal qtyMore = getValueByField(row, "qty_more");
                BigDecimal assetAmount = getValueByField(row, "assetamount");
                BigDecimal result = qtyMore.divide(assetAmount, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                row.set(rate, result);
            }
            BigDecimal netWorth;
            // Net worth is read on every call, but only the three net-worth rates use it; a
            // missing value counts as zero through getValueByField.
            netWorth=getValueByField(row, "networth");
            // Net-worth rates use the same formula over networth, so networth_zero 250 against
            // networth 1000 gives 25.00.
            if ("networth_rate_zero".equals(rate)) {
                if (netWorth.compareTo(BigDecimal.ZERO) == 0) {
                    //净值为0时，计算结果为空
                    row.set(rate, 0);
                } else {
                    BigDecimal netWorthZero = getValueByField(row, "networth_zero");
                    BigDecimal result = netWorthZero.divide(netWorth, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                    row.set(rate, result);
                }
            }
            if ("networth_rate_less".equals(rate)) {
                if (netWorth.compareTo(BigDecimal.ZERO) == 0) {
                    row.set(rate, 0);
                } else {
                    BigDecimal netWorthLess = getValueByField(row, "networth_less");
                    BigDecimal result = netWorthLess.divide(netWorth, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                    row.set(rate, result);
                }
            }
            if ("networth_rate_more".equals(rate)) {
                if (netWorth.compareTo(BigDecimal.ZERO) == 0) {
                    row.set(rate, 0);
                } else {
                    BigDecimal netWorthMore = getValueByField(row, "networth_more");
                    BigDecimal result = netWorthMore.divide(netWorth, 8, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                    row.set(rate, result);
                }
            }
            // Any rate that rounds to 0.00 is blanked, so a value of 0.004 or the 0 set for zero
            // net worth shows as an empty cell instead of 0.00.
            BigDecimal valRate = row.getBigDecimal(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (valRate.compareTo(BigDecimal.ZERO) == 0) {
                row.set(rate, "");
            }
        }
    }

    //获取field字段的十进制值，为空时返回0
    private BigDecimal getValueByField(DynamicObject row,String field){
        // A null row, null field name or empty field name gives zero instead of a lookup.
        if(Objects.isNull(row)||  Objects.isNull(field)|| field.length() == 0){return BigDecimal.ZERO;}

        BigDecimal bigDecimal = row.getBigDecimal(field);

        // A null column value also becomes zero, so the rate arithmetic never meets null.
        if(Objects.isNull(bigDecimal)){
            return BigDecimal.ZERO;
        }
        return bigDecimal;
    }


    /**
     * Checks the filters in order, stopping at the first failure with a tip; only when all pass
     * does the query run.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        // 从控件-filter中取出值,判断若未选择核算组织则提示选择核算组织
        DynamicObjectCollection orgDynObjList = filterCondition.getDynamicObjectCollection("q_org_multiple");
        if (orgDynObjList == null || orgDynObjList.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaHealthStatusListPlugin_0", "fi-fa-report"));
            return false;
        }
        // Depreciation use and period are each single-value and required.
        if (filterCondition.getDynamicObject("depreuse") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择折旧用途。", "FaHealthStatusListPlugin_1", "fi-fa-report"));
            return false;
        }
        if (filterCondition.getDynamicObject("q_period") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择会计期间。", "FaHealthStatusListPlugin_2", "fi-fa-report"));
            return false;
        }
        // The primary keys of the chosen organizations are cast to Long and must be Long.
        List<Long> orgIdList = orgDynObjList.stream().map(dynObj -> (Long) (dynObj.getPkValue()))
                .collect(Collectors.toList());
        QFilter orgFilter = new QFilter("org", QCP.in, orgIdList);
        // One asset book under any chosen organization is enough to pass.
        boolean exists = QueryServiceHelper.exists("fa_assetbook", new QFilter[] { orgFilter });
        if (!exists) {
            view.showTipNotification(ResManager.loadKDString("不存在资产账簿。", "FaHealthStatusListPlugin_3", "fi-fa-report"));
            return false;
        }
        return true;
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults for the page cache: no global organization permission and asset books present;
        // setDataFilter sets isallperm to "1" when the user has global permission.
        getPageCache().put("isallperm", "0");
        getPageCache().put("hasassetbook", "1");

        // Any exception while the defaults are set clears all three filters and shows the
        // exception message instead of leaving partly set values.
        try {// 设置过滤条件
            setDataFilter();
        } catch (Exception ex) {
            getModel().setValue("q_org_multiple",null);
            getModel().setValue("depreuse",null);
            getModel().setValue("q_period",null);
            getView().showTipNotification(ex.getMessage());
        }
    }
    /**
     * 在运行时查询之前触发，用于修改查询参数
     *
     * @param queryParam -- 报表查询参数
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The base class adjusts the parameters first; the page id is then added so the query side
        // can identify this form.
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("pageId", this.getView().getPageId());
    }


    /**
     * 设置核算数据过滤条件(有权限的核算组织、资产账簿、期间)
     */
    private void setDataFilter() {
        // Narrows the three pickers and sets their defaults; it stops early, with every picker
        // emptied, when no usable organization is found.
        IDataModel model = this.getModel();
        String pageId = this.getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // View permission on this report's entity within the app the form was opened from decides
        // which organizations appear.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId,
                this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> hasPermOrgIds = permOrgRs.getHasPermOrgs();
        Set<Long> assetBookOrgIdSet = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org_multiple");
        BasedataEdit DepreBd = this.getControl("depreuse");
        BasedataEdit PeriodBd = this.getControl("q_period");
        List<QFilter> list = new ArrayList<>();
        // 第一步：根据权限设置核算组织的过滤条件
        DynamicObject[] assetBooks = null;
        // With no permitted organization and no global permission, an "id in empty list" filter
        // makes all three pickers show nothing.
        if (hasPermOrgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", QCP.in, new ArrayList()));
            orgBd.setQFilters(list);
            DepreBd.setQFilters(list);
            PeriodBd.setQFilters(list);
            model.setValue("q_period", null);
            getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaHealthStatusListPlugin_4", "fi-fa-report"));
            return;
        } else if (permOrgRs.hasAllOrgPerm()) {// 说明有核算组织的全局数据查看权限
            getPageCache().put("isallperm", "1");
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("org") == null || assetBook.getDynamicObject("startperiod") == null
                        || assetBook.getDynamicObject("curperiod") == null) {
                    continue;
                }
                assetBookOrgIdSet.add((Long) assetBook.getDynamicObject("org").getPkValue());
            }
        } else {
            // Otherwise only books under permitted organizations are loaded, and a book counts
            // only if its depreciation use, start period and current period are all set.
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                    new QFilter[]{new QFilter("org", QCP.in, hasPermOrgIds)});
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("depreuse") == null
                        || assetBook.getDynamicObject("startperiod") == null
                        || assetBook.getDynamicObject("curperiod") == null) {
                    continue;
                }
                assetBookOrgIdSet.add((Long) assetBook.getDynamicObject("org").getPkValue());
            }
            // Permitted organizations that have no complete asset book leave nothing to report on,
            // so the pickers are emptied.
            if (assetBookOrgIdSet.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到存在资产账簿的组织。", "FaHealthStatusListPlugin_5", "fi-fa-report"));
                list.add(new QFilter("id", QCP.in, new ArrayList()));
                orgBd.setQFilters(list);
                DepreBd.setQFilters(list);
                PeriodBd.setQFilters(list);
                model.setValue("q_period", null);
                return;
            }
            // Keeps only organizations that are both permitted and own a complete book; an empty
            // result again empties the pickers.
            assetBookOrgIdSet.retainAll(hasPermOrgIds);
            if (assetBookOrgIdSet.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("未找到有权限访问，且存在资产账簿的组织。", "FaHealthStatusListPlugin_6", "fi-fa-report"));
                list.add(new QFilter("id", QCP.in, new ArrayList()));
                orgBd.setQFilters(list);
                DepreBd.setQFilters(list);
                PeriodBd.setQFilters(list);
                model.setValue("q_period", null);
                return;
            }
        }
        // The organization picker now offers only organizations with complete asset books. One of
        // them is chosen as the default, set as the single selected organization, and its books
        // supply the default depreciation use and period.
        orgBd.setQFilter(new QFilter("id", QCP.in, assetBookOrgIdSet));
        // 第二步：设置默认核算组织及折旧用途
        Long curLoginOrgId = FaReportUtils.getDefaultAcctOrg(new ArrayList<>(assetBookOrgIdSet));
        // 设置值之后，会触发核算组织的改变事件
        model.setValue("q_org_multiple", new Long[] { curLoginOrgId });
        // 获取当前登陆组织的资产账簿
        Map<Object, DynamicObject> assetBookMap = getAssetBookByOrgIdList(Collections.singletonList(curLoginOrgId));
        // 设置折旧用途
        setDefaultDepre(assetBookMap.values().toArray(new DynamicObject[0]));
    }

    /**
     * 获取当前核算组织的资产账簿
     *
     * @param orgIdList 核算组织
     * @return 资产账簿集合
     */
    private Map<Object, DynamicObject> getAssetBookByOrgIdList(List<Long> orgIdList) {
        // Reads through the cache; the map's values are the books of every listed organization.
        QFilter qOrgMultiple = new QFilter("org", QCP.in, orgIdList);
        // 查询资产账簿
        return BusinessDataServiceHelper.loadFromCache("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                new QFilter[] { qOrgMultiple });
    }

    /**
     * 设置折旧用途
     *
     * @param assetBookDynObjArray 资产账簿
     */
    private void setDefaultDepre(DynamicObject[] assetBookDynObjArray) {
        // A null array shows a tip and stops, so the period range is not set from it.
        if (assetBookDynObjArray == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("该资产账簿不存在。", "FaHealthStatusListPlugin_7", "fi-fa-report"));
            return;
        }
        // Collects the distinct depreciation uses so the field is hidden when there is no choice
        // to make.
        Set<Long> depreUseSet = new HashSet<>(1);
        IDataModel model = this.getModel();
        for (DynamicObject assetBookDynObj : assetBookDynObjArray) {
            // 折旧用途
            Long depreUseId = assetBookDynObj.getLong("depreuse_id");
            depreUseSet.add(depreUseId);
            // The value is set once per book, so with several books the last one in the array is
            // left selected.
            model.setValue("depreuse", assetBookDynObj.getLong(FaDaoOrmImpl.id("depreuse")));
        }
        // One distinct use hides the field; none or several keep it visible.
        if (depreUseSet.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"depreuse"});
        } else {
            this.getView().setVisible(Boolean.TRUE,new String[]{ "depreuse"});
        }
        setDefaultPeriod(Arrays.asList(assetBookDynObjArray));
    }

    /**
     * Limits the period picker to the span from the earliest start period to the latest current
     * period among the given books.
     */
    private void setDefaultPeriod(List<DynamicObject> assetBooksTemp) {
        BasedataEdit periodEdit = this.getControl("q_period");
        // A null list gives a filter on id 0 and no default period.
        if (assetBooksTemp == null) {
            periodEdit.setQFilter(new QFilter("id", QCP.in, 0));
            return;
        }
        // The value 0 marks the minimum as not yet set.
        long mixPeriod = 0;
        // This value marks the maximum as not yet set; the loop checks for it, and if no book has
        // both periods set it is passed on unchanged.
        long maxPeriod = 99999999;
        // A book missing either period is skipped and does not widen the range.
        for (DynamicObject assetBook : assetBooksTemp) {
            final DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
            if (startPeriod == null) {
                continue;
            }
            long startPeriodId = (long) startPeriod.getPkValue();
            final DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
            if (currentPeriod == null) {
                continue;
            }
            long currentPeriodId = (long) currentPeriod.getPkValue();
            // The first complete book sets the minimum, and later books can only lower it.
            if (mixPeriod == 0) {
                mixPeriod = startPeriodId;
            }
            if (startPeriodId < mixPeriod) {
                mixPeriod = startPeriodId;
            }
            // Likewise the first complete book sets the maximum, and later books can only raise
            // it; for example books spanning 101–110 and 105–120 give the range 101–120.
            if (maxPeriod == 99999999) {
                maxPeriod = currentPeriodId;
            }
            if (currentPeriodId > maxPeriod) {
                maxPeriod = currentPeriodId;
            }
        }
        // Period ids are compared as longs, so the range depends on how ids are ordered among
        // periods.
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
        periodEdit.setQFilter(new QFilter("id", "in", periodIds));

        IDataModel model = this.getModel();
        Object qPeriodValue = model.getValue("q_period");

        // An existing period choice is kept when organizations change; only an empty field
        // defaults to the latest current period.
        if(Objects.isNull(qPeriodValue)){
            model.setValue("q_period", maxPeriod);
        }
    }

    /**
     * Only a change of organizations is handled; other fields fall through the switch with no
     * effect.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // The selection is read before the switch, so it holds the value after the change.
        DynamicObjectCollection orgDynObjList = (DynamicObjectCollection) (model.getValue("q_org_multiple"));
        String propName = e.getProperty().getName();
        switch (propName) {
            // Clearing all organizations leaves the depreciation use and period as they were.
            case "q_org_multiple":
                if (orgDynObjList == null || orgDynObjList.size() == 0) {
                    return;
                }

                // Ids come from the fbasedataid object of each entry, and every entry must carry
                // one.
                List<Long> qOrgIdLst = orgDynObjList.stream()
                        .map(dynObj -> ((DynamicObject) dynObj.get("fbasedataid")).getLong("id"))
                        .collect(Collectors.toList());
                // 获取当前核算组织的资产账簿
                Map<Object, DynamicObject> assetBookMap = getAssetBookByOrgIdList(qOrgIdLst);
                // 设置折旧用途
                setDefaultDepre(assetBookMap.values().toArray(new DynamicObject[0]));
                // Books of all selected organizations are pooled, so depreciation use and period
                // reflect the whole selection.
                break;
            default:
        }

    }
}
