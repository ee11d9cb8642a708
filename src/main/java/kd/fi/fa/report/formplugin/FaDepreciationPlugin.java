/*
 * Drives the filter panel and result grid of a fixed-asset depreciation report. When the page
 * opens, afterCreateNewData limits the accounting-organization picker to permitted orgs that own
 * usable asset books, picks a default org, and passes that org's books to changeFilterPanel, which
 * fills depreciation use, period type and both periods and narrows their pickers. propertyChanged
 * repeats this narrowing whenever org, depreciation use or period type changes, and keeps the
 * start period from passing the end period. verifyQuery blocks a query until every required filter
 * is set and an asset book exists. After the query, processRowData adds category and
 * before/after-adjustment depreciation per row, afterCreateColumn hides detail columns for summary
 * display, and a toolbar item reopens the query and columns in another form.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.enums.report.SumFlagEnum;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;
import kd.fi.fa.report.util.FaReportUtils;

/**
 * 资产折旧明细查询，轻表展示逻辑
 *
 */

public class FaDepreciationPlugin extends AbstractFaRptFormPlugin {
    private static final Log logger = LogFactory.getLog(FaDepreciationPlugin.class);
    /**
     * Key of the common filter grid control; setFilterFields also uses this text as a substring to
     * pick custom show parameters whose keys contain it.
     */
    private static final String FILTER_GRID_AP = "filtergridap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks are routed to itemClick, where the tool_qing item is handled.
        addItemClickListeners("toolbarap");
        BasedataEdit orgEdit = this.getControl("q_org");
        // Before the org list opens, any filter whose text is exactly "id = -1" is dropped and
        // every other filter is kept in its original order.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            List<QFilter> collect = qFilters.stream().filter(
                    f -> !"id = -1".equals(f.toString())
            ).collect(Collectors.toList());
            param.getListFilterParameter().setQFilters(collect);
        });

        BasedataEdit q_StartPeroid = this.getControl("period_start");
        // Both period pickers rebuild their allowed-period filter just before opening, so the list
        // follows the org, depreciation use and period type chosen at that moment rather than at
        // page load.
        q_StartPeroid.addBeforeF7SelectListener(evt -> {
            this.setPeriodFilter();
        });

        BasedataEdit q_EndPeroid = this.getControl("period_end");
        q_EndPeroid.addBeforeF7SelectListener(evt -> {
            this.setPeriodFilter();
        });
        //通用设置
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        // Field pickers inside the common filter grid get extra conditions from
        // beforeCommonFilterF7Select.
        filterGrid.addBeforeF7SelectListener(this::beforeCommonFilterF7Select);
    }


    /**
     * Restricts the start and end period pickers to the periods spanned by the selected orgs'
     * asset books for the chosen depreciation use and period type. Without an org only a tip is
     * shown and the pickers keep their previous filters; when depreciation use or period type is
     * empty nothing changes. Unlike the periodtype branch of propertyChanged, it never writes the
     * period values themselves.
     */
    private void setPeriodFilter() {
        IDataModel model = this.getModel();
        BasedataEdit q_StartPeroid = this.getControl("period_start");
        BasedataEdit q_EndPeroid = this.getControl("period_end");
        QFilter forg;
        // q_org is a multi-select collection; each row holds the org under fbasedataid, so the org
        // id is read one level down.
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
        if (orgs != null && orgs.size() > 0) {
            List<Object> orgIds = new LinkedList();//存放核算组织pkid

            for (DynamicObject org : orgs) {
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }

            forg = new QFilter("org", "in", orgIds);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "FaDepreciationPlugin_0", "fi-fa-report", new Object[0]));
            return;
        }

        QFilter fdepreuse;
        QFilter fperiodType;
        // 0 marks that no start period has been seen yet and 99999999 that no current period has
        // been seen yet; the loop replaces each one on the first book that has both periods.
        long mixPeriod = 0L;
        long maxPeriod = 99999999L;
        DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
        DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
        if (depreuse != null && periodType != null) {
            fdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
            fperiodType = new QFilter("periodtype", "=", periodType.getPkValue());
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype", new QFilter[]{forg, fdepreuse, fperiodType});
            if (assetBooks.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不存在此期间类型的资产账簿。", "FaDepreciationPlugin_1", "fi-fa-report", new Object[0]));
                q_StartPeroid.setQFilter(new QFilter("id", "in", ""));
                q_EndPeroid.setQFilter(new QFilter("id", "in", ""));
                return;
            }

            // Only books with both a start and a current period count. Example: books (start 101,
            // current 105) and (start 99, current 110) give mixPeriod 99 and maxPeriod 110; a book
            // lacking a current period is skipped entirely, including its start period.
            for (DynamicObject assetBook : assetBooks) {
                DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                if (startPeriod != null) {
                    long startPeriodId = (Long) startPeriod.getPkValue();
                    DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
                    if (currentPeriod != null) {
                        long currentPeriodId = (Long) currentPeriod.getPkValue();
                        if (mixPeriod == 0L) {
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
                }
            }

            // If no book had both periods, the untouched values 0 and 99999999 are passed as the
            // range.
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
            q_StartPeroid.setQFilter(new QFilter("id", "in", periodIds));
            q_EndPeroid.setQFilter(new QFilter("id", "in", periodIds));
        }
    }

    /**
     * Adds conditions to pickers of the common filter grid by appending to the event's filter list
     * in place, so the appended filters apply to the list that opens. Fields other than asset
     * category and card number are left as they are.
     */
    private void beforeCommonFilterF7Select(BeforeFilterF7SelectEvent evt) {
        String fieldName = evt.getFieldName();
        List<QFilter> filters = evt.getQfilters();
        //资产类别
        if ("assetcat.number".equals(fieldName)) {
            IDataModel model = getModel();
            DynamicObjectCollection org = ((DynamicObjectCollection) model.getValue("q_org"));
            // Org ids are read through the fbasedataid_id property and handed to
            // FaReportUtils.getAssetCateFilter, which builds the category condition.
            List<Long> orgIds = org.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
            filters.add(FaReportUtils.getAssetCateFilter(orgIds));
        }
        //资产卡片
        if ("realcard.number".equals(fieldName)) {
            // The card picker is always limited to isbak "0" and billstatus "C"; the org condition
            // is added only when at least one org is selected, so with none the cards of all orgs
            // are offered.
            filters.add(new QFilter("isbak", "=", "0"));
            DynamicObjectCollection orgList = (DynamicObjectCollection) this.getModel().getValue("q_org");
            if (orgList != null && !orgList.isEmpty()) {
                Set<Long> orgIds = orgList.stream().map((v) -> {
                    return v.getDynamicObject("fbasedataid").getLong("id");
                }).collect(Collectors.toSet());
                filters.add(new QFilter("org", "in", orgIds));
            }
            //单据状态为C
            filters.add(new QFilter("billstatus", "=", "C"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Filter fields are set on each bind, before the grid is shown.
        FilterGrid filterGrid = this.getControl(FILTER_GRID_AP);
        //设置过滤字段
        this.setFilterFields(filterGrid);
    }

    /**
     * Points the filter grid at fa_card_fin and offers three fixed fields plus any extra fields
     * named in the form's custom parameters. Example: a parameter filtergridap_ext with value
     * "a.b, c" adds "a.b" and "c" after trimming. Duplicates collapse because keys are kept in a
     * HashSet, which also means the grid's field order is not fixed.
     */
    private void setFilterFields(FilterGrid filterGrid) {
        //固定字段
        filterGrid.setEntityNumber("fa_card_fin");
        Set<String> filterFiledSet = new HashSet(10);
        filterFiledSet.add("assetcat.number");
        filterFiledSet.add("assetcat.applytype");
        filterFiledSet.add("realcard.number");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //配置项字段
        //取自参数名包含filtergridap的自定义参数
        String keyLike = FILTER_GRID_AP;
        // Every custom parameter whose key merely contains filtergridap is taken, so several
        // parameters can each contribute their own comma-separated list.
        Set<String> mapValueSet = getMapValueSetByLikeKey(customParams, keyLike);

        if (mapValueSet.size() > 0) {
            for (String value : mapValueSet) {
                Arrays.stream(value.split(",")).forEach(v -> {
                    filterFiledSet.add(v.trim());
                });
            }
        }
        filterGrid.setFilterFieldKeys(new ArrayList(filterFiledSet));
    }

    /**
     * Returns the values of all entries whose key contains keyLike as a substring; a null or empty
     * map yields an immutable empty set. Each matching value is cast to String, so a non-string
     * value throws ClassCastException.
     */
    private Set<String> getMapValueSetByLikeKey(Map<String, Object> map, String keyLike) {
        if (map == null || map.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> set = new HashSet();
        for (Map.Entry<String, Object> entity : map.entrySet()) {
            if (entity.getKey().contains(keyLike)) {
                set.add((String) entity.getValue());
            }
        }
        return set;
    }


    /**
     * Sets up the filter panel for a new report page. The default org is the q_org custom
     * parameter when a hyperlink passed one, otherwise the login org. The org picker is then
     * restricted to permitted orgs with usable asset books, the default is moved into that set if
     * needed, and that org's books drive changeFilterPanel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //从核算组织hyperlink过来可带上查询条件“核算组织”和“折旧用途”
        ReportShowParameter report = (ReportShowParameter) this.getView().getFormShowParameter();
        // Concatenating with "" turns a missing parameter into the text "null", which is why the
        // check below also tests for "null".
        String hyLinkOrg = report.getCustomParam("q_org") + "";
        String hyLinkDepreuse = report.getCustomParam("depreuse") + "";

        Long curLoginOrg = null;
        if (hyLinkOrg == null || "".equals(hyLinkOrg) || "null".equals(hyLinkOrg)) {
            curLoginOrg = RequestContext.get().getOrgId();
        } else {
            // Long.valueOf throws NumberFormatException when the passed org is not numeric.
            curLoginOrg = Long.valueOf(hyLinkOrg);
        }


        String pageId = this.getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();

        // Permitted orgs are those where the current user holds view permission on this report
        // entity within the page's app.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> ids = new HashSet();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList();
        // With no permitted org and no all-org permission, the org picker is limited to an empty
        // id list, a tip is shown and no field is filled.
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaDepreciationPlugin_2", "fi-fa-report", new Object[0]));
            return;
        }

        DynamicObject[] assetBooks;
        // With all-org permission every asset book is loaded without a filter and an org qualifies
        // when its book has org, start period and current period; the permitted-org branch
        // additionally requires a depreciation use.
        if (permOrgRs.hasAllOrgPerm()) {
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org,startperiod,curperiod,periodtype", null);

            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("org") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
        } else {
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype", new QFilter[]{new QFilter("org", "in", orgIds)});

            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("depreuse") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null && assetBook.getDynamicObject("org") != null) {
                    ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
        }

        // When no book qualifies, the org picker keeps its previous filter and q_org stays empty.
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaDepreciationPlugin_3", "fi-fa-report", new Object[0]));
            return;
        }

        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);

        // If the default org is not among the qualifying orgs, the first one in the set's
        // iteration order is used; a HashSet does not define that order.
        if (!ids.contains(curLoginOrg)) {
            curLoginOrg = (Long) (new ArrayList(ids)).get(0);
        }
        // q_org is multi-select, hence the single-element array.
        this.getModel().setValue("q_org", new Long[]{curLoginOrg});

        DynamicObject[] assetBook = null;
        // Coming from a hyperlink, only books of the chosen org with the linked depreciation use
        // are loaded; Long.parseLong requires the depreuse parameter to be numeric whenever q_org
        // was passed.
        if (hyLinkOrg != null && !"".equals(hyLinkOrg) && !"null".equals(hyLinkOrg)) {
            assetBook = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                new QFilter[]{new QFilter("org", "in", curLoginOrg),
                    new QFilter("depreuse", "in", Long.parseLong(hyLinkDepreuse))});
        } else {
            assetBook = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                new QFilter[]{new QFilter("org", "in", curLoginOrg)});

        }
        // isHideDepre true lets changeFilterPanel narrow the depreciation-use picker and hide that
        // field when only one use exists.
        changeFilterPanel(assetBook, true);

    }

    /**
     * Fills the panel from a set of asset books. The first book's period type is the reference:
     * only books of that type feed the period range, while every book adds its depreciation use
     * and period type to the allowed sets. Pickers are narrowed first, then default values are
     * written. With isHideDepre false the depreciation-use picker keeps its existing filter and
     * the field is made visible. A null or empty array only shows a tip.
     */
    private void changeFilterPanel(DynamicObject[] assetbooks, boolean isHideDepre) {
        IDataModel model = this.getModel();
        if (assetbooks != null && assetbooks.length > 0) {
            long mixPeriod = 0L;
            long maxPeriod = 99999999L;
            BasedataEdit start = this.getControl("period_start");
            BasedataEdit end = this.getControl("period_end");
            BasedataEdit q_depre = this.getControl("depreuse");
            BasedataEdit q_peroidType = this.getControl("periodtype");
            Set<Long> depres = new HashSet(assetbooks.length);
            Set<Long> periodTypes = new HashSet(assetbooks.length + 1);
            // periodtype and depreuse are read from each book without null checks, so every book
            // passed here must carry both.
            DynamicObject periodType = assetbooks[0].getDynamicObject("periodtype");
            long periodTypeIdTemp = (Long) periodType.getPkValue();
            periodTypes.add(periodTypeIdTemp);

            for (DynamicObject assetBook : assetbooks) {
                DynamicObject assetPeriodType = assetBook.getDynamicObject("periodtype");
                periodTypes.add(assetPeriodType.getLong("id"));
                depres.add((Long) assetBook.getDynamicObject("depreuse").getPkValue());
                // Example: if the first book has period type 7 and another has 8, the second
                // book's periods are ignored for the range, but type 8 still enters the
                // period-type picker.
                if (periodTypeIdTemp == assetPeriodType.getLong("id")) {
                    DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                    if (startPeriod != null) {
                        long startPeriodId = (Long) startPeriod.getPkValue();
                        DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
                        if (currentPeriod != null) {
                            long currentPeriodId = (Long) currentPeriod.getPkValue();
                            if (mixPeriod == 0L) {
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
                    }
                }
            }

            // Same rule as setPeriodFilter: with no qualifying book the range runs from 0 to
            // 99999999.
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
            start.setQFilter(new QFilter("id", "in", periodIds));
            end.setQFilter(new QFilter("id", "in", periodIds));
            if (isHideDepre) {
                q_depre.setQFilter(new QFilter("id", "in", depres));
            }
            q_peroidType.setQFilter(new QFilter("id", "in", periodTypes));
            //从折旧编辑页面打开时（自定义参数fromDepreEditPage），取首个账簿的当前期间
            ReportShowParameter report = (ReportShowParameter) this.getView().getFormShowParameter();
            Map<String, Object> customParams = report.getCustomParams();

            // Opened with the fromDepreEditPage parameter, both periods default to the first
            // book's current period; otherwise both default to the latest current period of the
            // reference period type.
            if(customParams.containsKey("fromDepreEditPage")){
                DynamicObject assetbook = assetbooks[0];
                Object periodId = assetbook.get("curperiod_id");
                model.setValue("period_start",periodId);
                model.setValue("period_end",periodId);
            }else{
                model.setValue("period_start", maxPeriod);//最大值
                model.setValue("period_end", maxPeriod);//最大值
            }
            // Depreciation use and period type default to the first book's values.
            DynamicObject depreUse = assetbooks[0].getDynamicObject("depreuse");
            model.setValue("depreuse", depreUse.getPkValue());
            model.setValue("periodtype", periodType.getPkValue());
            boolean visible = true;
            if (depres.size() == 1 && isHideDepre) {
                visible = false;
            }

            this.getView().setVisible(visible, new String[]{"depreuse"});
            // The period-type field is always hidden; its value comes only from the books.
            this.getView().setVisible(Boolean.FALSE, new String[]{"periodtype"});
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不存在该资产账簿或者该资产账簿未启用。", "FaDepreciationPlugin_4", "fi-fa-report", new Object[0]));
        }

    }

    /**
     * Checks run in a fixed order and stop at the first failure with a tip. pageId is put into the
     * query's custom parameters before any check, so it is present even when the query is
     * rejected.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();

        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("pageId", view.getPageId());
        // Here the filter's q_org rows give the org id directly through getPkValue, unlike the
        // model rows, which are read through fbasedataid.
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        if (orgs == null || orgs.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaDepreciationPlugin_5", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("depreuse") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择折旧用途。", "FaDepreciationPlugin_6", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("period_start") == null || filterCondition.getDynamicObject("period_end") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择查询的开始期间和结束期间。", "FaDepreciationPlugin_7", "fi-fa-report", new Object[0]));
            return false;
        }
        // Summary display with sum_method "0" is rejected; propertyChanged sets sum_method to "1"
        // when display switches to sum.
        if ("sum".equals(filterCondition.getString("display")) && "0".equals(filterCondition.getString("sum_method"))) {
            this.getView().showTipNotification(ResManager.loadKDString("按汇总表展示时，请选择汇总方式。", "FaDepreciationPlugin_8", "fi-fa-report", new Object[0]));
            return false;
        }
        //启用期间未设置，不能查询
        List<Object> orgIds = new LinkedList();//存放核算组织pkid
        for (DynamicObject org : orgs) {
            orgIds.add(org.getPkValue());
        }
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter depreuse = new QFilter("depreuse", "=", filterCondition.getDynamicObject("depreuse").getPkValue());

        // Only the first loaded book's start period is checked, so one book with a start period
        // lets the query pass regardless of the other books.
        DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,startperiod,depreuse,curperiod",
                new QFilter[] {forg, depreuse});
        if (assetBooks == null || assetBooks.length == 0) {
            view.showTipNotification(ResManager.loadKDString("不存在资产账簿，请检查。", "FaDepreciationPlugin_9", "fi-fa-report", new Object[0]));
            return false;
        }
        DynamicObject enablePeriod = assetBooks[0].getDynamicObject("startperiod");
        if (enablePeriod == null) {
            view.showTipNotification(ResManager.loadKDString("请先设置核算组织的启用期间。", "FaDepreciationPlugin_10", "fi-fa-report", new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("periodtype") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择会计期间类型。", "FaDepreciationPlugin_11", "fi-fa-report", new Object[0]));
            return false;
        }
        // enableSum is stored as the text "true" or "false" for the query side; the final verdict
        // is left to the parent's verifyQuery.
        queryParam.getCustomParam().put("enableSum", String.valueOf(this.needSum("fa_rpt_depreciation", orgIds)));
        return super.verifyQuery(queryParam);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Every property change first needs at least one org; without one only the tip at the end
        // runs, whatever property changed.
        QFilter forg;
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
        if (orgs != null && orgs.size() > 0) {
            List<Object> orgIds = new LinkedList();//存放核算组织pkid

            for (DynamicObject org : orgs) {
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }
            forg = new QFilter("org", "in", orgIds);
            DynamicObject[] assetBooks;

            QFilter fdepreuse;
            // Changing orgs reloads all their books and resets the panel with isHideDepre true;
            // changing the depreciation use reloads only books with that use and passes false, so
            // the depreciation-use picker keeps its filter and the field stays visible.
            if (propName.equals("q_org")) {
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                        new QFilter[]{forg});
                this.changeFilterPanel(assetBooks, true);
            } else if (propName.equals("depreuse")) {
                DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
                // Clearing the depreciation use shows a tip and leaves every other field
                // unchanged.
                if (depreuse == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("折旧用途不能为空。", "FaDepreciationPlugin_12", "fi-fa-report", new Object[0]));
                    return;
                }
                fdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                        new QFilter[]{forg, fdepreuse});
                this.changeFilterPanel(assetBooks, false);
            } else if (propName.equals("periodtype")) {
                // Same range logic as setPeriodFilter, but the chosen depreciation use and period
                // type are read without null checks and both period values are reset as well:
                // cleared when no book matches, otherwise set to the earliest start and latest
                // current period.
                BasedataEdit q_StartPeroid = this.getControl("period_start");
                BasedataEdit q_EndPeroid = this.getControl("period_end");
                QFilter fperiodType;
                long mixPeriod = 0L;
                long maxPeriod = 99999999L;
                DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
                DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
                fdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
                fperiodType = new QFilter("periodtype", "=", periodType.getPkValue());
                assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                        new QFilter[]{forg, fdepreuse, fperiodType});

                if (assetBooks.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在此期间类型的资产账簿。", "FaDepreciationPlugin_1", "fi-fa-report", new Object[0]));
                    q_StartPeroid.setQFilter(new QFilter("id", "in", ""));
                    q_EndPeroid.setQFilter(new QFilter("id", "in", ""));
                    model.setValue("period_start", null);//最小值
                    model.setValue("period_end", null);//最大值
                    return;
                }

                for (DynamicObject assetBook : assetBooks) {
                    DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                    if (startPeriod != null) {
                        long startPeriodId = (Long) startPeriod.getPkValue();
                        DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
                        if (currentPeriod != null) {
                            long currentPeriodId = (Long) currentPeriod.getPkValue();
                            if (mixPeriod == 0L) {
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
                    }
                }

                List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
                q_StartPeroid.setQFilter(new QFilter("id", "in", periodIds));
                q_EndPeroid.setQFilter(new QFilter("id", "in", periodIds));
                model.setValue("period_start", mixPeriod);//最小值
                model.setValue("period_end", maxPeriod);//最大值

            }

            // compare2period returning 1 is treated as start after end. Example: moving the start
            // past the end sets the end equal to the start, leaving a single-period range; the
            // period_end branch below does the reverse.
            if (propName.equals("period_start")) {
                DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
                DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
                if (startPeriod != null && endPeriod != null) {
                    if (FaPeriodUtils.compare2period((Long) startPeriod.getPkValue(), (Long) endPeriod.getPkValue()) == 1) {
                        model.setValue("period_end", startPeriod.getPkValue());
                    }
                } else {
                    return;
                }
            }

            if (propName.equals("period_end")) {
                DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
                DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
                if (startPeriod != null && endPeriod != null) {
                    if (FaPeriodUtils.compare2period((Long) startPeriod.getPkValue(), (Long) endPeriod.getPkValue()) == 1) {
                        model.setValue("period_start", endPeriod.getPkValue());
                    }
                } else {
                    return;
                }
            }

            // Switching to summary display picks sum_method "1", so verifyQuery's check for "0" no
            // longer blocks.
            if(propName.equals("display")) {
                String displayStr = getModel().getValue("display").toString();
                if("sum".equals(displayStr)) {
                    model.setValue("sum_method", "1");
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "FaDepreciationPlugin_0", "fi-fa-report", new Object[0]));
        }
    }

    /**
     * Detail columns are hidden only for summary display, compared case-insensitively here, while
     * verifyQuery compares "sum" case-sensitively.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filterCondition = event.getQueryParam().getFilter();
        if ("sum".equalsIgnoreCase(filterCondition.getString("display"))) {
            List<AbstractReportColumn> columns = event.getColumns();
            setColumnVisible(columns);
        }
    }

    private void setRangeVisible(List<AbstractReportColumn> columns) {
        int count = 0;
        List<String> hideFields = showRangeFields();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (hideFields.contains(key)) {
                    col.setHide(true);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                List<AbstractReportColumn> children = colGroup.getChildren();
                for (AbstractReportColumn child : children) {
                    if (child instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) child;
                        String key = col.getFieldKey();
                        if ("actual_depreciation".equals(key)) {
                            col.setHide(false);
                        } else {
                            col.setHide(true);
                        }
                    }
                }
                switch (count) {
                    case 1:
                        colGroup.setCaption(new LocaleString(ResManager.loadKDString("本期折旧额", "FaDepreciationPlugin_13", "fi-fa-report", new Object[0])));
                    default:
                        count++;
                }
            }
        }
    }

    /**
     * Hides every column whose key is in hideFields at any depth, recursing into column groups;
     * columns not listed keep their current visibility.
     */
    private void setColumnVisible(List<AbstractReportColumn> columns) {
        //汇总展示时隐藏明细字段，列组递归处理
        List<String> hideFields = hideFields();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (hideFields.contains(key)) {
                    col.setHide(true);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                setColumnVisible(colGroup.getChildren());
            }
        }
    }

    /**
     * Only the main report grid is processed. Adjustment data is loaded once per call and each row
     * is then updated in place: total-row labels, year depreciation, category and the two
     * adjustment columns.
     */
    @Override
    public void processRowData(String gridPk, DynamicObjectCollection rowData, ReportQueryParam param) {
        /**
         * 1、查询“调整前折旧额、调整后折旧额”，先找到折旧调整单，再找到折旧调整单的条目
         * 2、取数据的时候以 期间、实物卡片 为key取【调整前折旧额、调整后折旧额】
         */
        if ("reportlistap".equals(gridPk)) {
            Map<String, Map<String, BigDecimal>> finCardIdToDepreciation = getDepAdjustData(param);
            for (DynamicObject rowDyn : rowData) {
                // Total rows store an enum constant name in number; SumFlagEnum.valueOf turns it
                // into the display name and throws IllegalArgumentException for any other text.
                if (SumFlagEnum.TOTAL.getIndex() == rowDyn.getInt("summarytype")) {
                    rowDyn.set("number", SumFlagEnum.valueOf(rowDyn.getString("number")).getName());
                }
                String assetName;
                // year_depreciation is zeroed for a row whose year differs from its period's
                // periodyear; the check runs only when the row has fid, period and fid's
                // bizperiod.
                DynamicObject fid = rowDyn.getDynamicObject("fid");
                //期间年度与该行年度不一致时，年折旧额置为0
                if (null!= fid && null != rowDyn.getDynamicObject("period") && null!= fid.getDynamicObject("bizperiod")) {
                    String periodYear = rowDyn.getDynamicObject("period").getString("periodyear");
                    String rowYear = rowDyn.getString("year");
                    if (!(periodYear.equals(rowYear))){
                        rowDyn.set("year_depreciation", 0);
                    }
                }
                DynamicObject realCard = rowDyn.getDynamicObject("realcard");
                // Rows without a card skip the category and both adjustment columns, leaving them
                // unset.
                if (realCard == null) continue;
                DynamicObject assetcat = realCard.getDynamicObject("assetcat");
                assetName=assetcat.getString("name");
                rowDyn.set("category", assetName);

                DynamicObject period = rowDyn.getDynamicObject("period");
                long periodId = period.getLong("id");
                long realCardMasterId = realCard.getLong("masterid");
                // Key is the period id and the card's masterid joined by an underscore, e.g.
                // period 1001 and masterid 55 give "1001_55", the same form getDepAdjustData
                // builds.
                String key = periodId + "_" + realCardMasterId;
                Map<String, BigDecimal> depData = finCardIdToDepreciation.get(key);
                // Without an adjustment for this period and card, the before and after values both
                // equal actual_depreciation.
                if(depData == null) {
                    rowDyn.set("bef_adjust_depreciation", rowDyn.getBigDecimal("actual_depreciation"));
                    rowDyn.set("aft_adjust_depreciation", rowDyn.getBigDecimal("actual_depreciation"));
                } else {
                    rowDyn.set("bef_adjust_depreciation", depData.get("bef_adjust_depreciation"));
                    rowDyn.set("aft_adjust_depreciation", depData.get("aft_adjust_depreciation"));
                }
            }
        }
    }

    /**
     * Loads audited depreciation adjustment bills for the filter's depreciation use and orgs, with the
     * period between start and end inclusive, keyed by period and card.
     */
    private Map<String, Map<String, BigDecimal>> getDepAdjustData(ReportQueryParam param) {
        Map<String, Map<String, BigDecimal>> processData = new HashMap<>(16);
        FilterInfo filterInfo = param.getFilter();
        Long depUseId = filterInfo.getLong("depreuse");
        Long startPeriodId = filterInfo.getLong("period_start");
        Long endPeriodId = filterInfo.getLong("period_end");
        DynamicObjectCollection orgColl = filterInfo.getDynamicObjectCollection("q_org");
        List<Object> orgIds = new LinkedList();
        for (DynamicObject org : orgColl) {
            orgIds.add(org.getPkValue());
        }

        // Selected fields are the entry's card and its before- and after-adjustment amounts, plus
        // the bill's period.
        String queryField = Fa.comma(
                Fa.dot("entryentity", "realcard"),
                Fa.dot("entryentity", "bfrdepreamount"),
                Fa.dot("entryentity", "aftdepreamount"),
                "period"
        );
        Map<Object, DynamicObject> queryDepAdjust = BusinessDataServiceHelper.loadFromCache("fa_depreadjustbill",
                queryField, new QFilter[]{
                        new QFilter("depreuse", "=", depUseId),
                        new QFilter("period", ">=", startPeriodId),
                        new QFilter("period", "<=", endPeriodId),
                        new QFilter("org", "in", orgIds),
                        new QFilter("billstatus", "=", "C")
                });
        for(Map.Entry<Object, DynamicObject> depAdjust : queryDepAdjust.entrySet()) {
            DynamicObject depAdjustBill = depAdjust.getValue();
            long periodId = depAdjustBill.getDynamicObject("period").getLong("id");
            DynamicObjectCollection entryEntity = depAdjustBill.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryEntity) {
                long realCardId = entry.getDynamicObject("realcard").getLong("id");
                BigDecimal bfrDepAmount = entry.getBigDecimal("bfrdepreamount");
                BigDecimal aftDepAmount = entry.getBigDecimal("aftdepreamount");
                Map<String, BigDecimal> depData = new HashMap<>(2);
                depData.put("bef_adjust_depreciation", bfrDepAmount);
                depData.put("aft_adjust_depreciation", aftDepAmount);
                // Entries are keyed by period id and the entry card's id; a later entry for the
                // same period and card replaces an earlier one, so the map's iteration order
                // decides which amounts remain.
                processData.put(periodId + "_" + realCardId, depData);
            }
        }
        return processData;
    }

    /**
     * tool_qing opens fa_qing_depreciation in a new main tab, passing the current query parameter
     * and the grid's current columns as base64-serialized text under the custom parameters
     * queryparam and columns.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tool_qing".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_qing_depreciation");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(this.getQueryParam()));
            ReportList reportList = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
            view.showForm(showParameter);
        }
    }

    private static String[] rangefields = new String[] {"fseq", "orgname", "period", "category", "number", "realcard", "actual_depreciation"};
    /**
     * Column keys hidden by setColumnVisible when results are shown as a summary.
     */
    private static String[] hideFields = new String[] {"billno", "number", "realcard", "prepare_use_amount", "depreciation_amount", "depreciation_method", "depreciation_rate"};
    private static String[] rangefields_hide = new String[] {"billno", "basecurrency", "category1", "summarytype", "order", "change_flag", "prepare_use_amount",
            "depreciation_amount", "depreciation_method", "depreciation_rate", "year_depreciation"};

    private static List<String> showRangeFields() {
        return Arrays.asList(rangefields_hide);
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list backed by it, so changes to the array
     * show through.
     */
    private static List<String> hideFields() {
        return Arrays.asList(hideFields);
    }
}
