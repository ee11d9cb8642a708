/*
 * Drives the filter panel and drill-down of a tree-shaped asset report. When the form opens,
 * afterCreateNewData picks a permitted accounting org that has usable asset books and hands those
 * books to changeFilterPanel. changeFilterPanel limits the depreciation use, period and period
 * type choices and sets their defaults. propertyChanged repeats this work whenever q_org, depreuse
 * or periodtype changes, always starting from the q_org value in the model. verifyQuery blocks a
 * query until q_org, depreuse and q_period are filled. Clicking a row's assetbook link opens the
 * fa_rpt_card report in a new tab with the current filters copied over.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;
import kd.fi.fa.report.AbstractFaRptFormPlugin;

/**
 * 资产卡片树型列表
 */
public class FaAssetTreeListPlugin extends AbstractFaRptFormPlugin implements HyperLinkClickListener {

    /**
     * Checks in a fixed order (org, then depreciation use, then period) and shows the tip for the
     * first field that is missing. It returns true only when all three are present.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        //先获取核算组织字段，判断数据的完整性。如果完整则返回true执行查询（自动带出了核算组织）；否则不执行查询（因为刚打开查不出数据，需要选择核算组织）
        IFormView view = this.getView();
        // q_org is multi-select, so a null collection and an empty one both mean no org has been
        // chosen.
        DynamicObjectCollection qOrgs = filterCondition.getDynamicObjectCollection("q_org");
        if (qOrgs != null && qOrgs.size() > 0) {
            if (filterCondition.getDynamicObject("depreuse") == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择折旧用途。", "FaAssetTreeListPlugin_1", "fi-fa-report"));
                return false;
            }
            if (filterCondition.getDynamicObject("q_period") == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择会计期间。", "FaAssetTreeListPlugin_2", "fi-fa-report"));
                return false;
            }
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaAssetTreeListPlugin_0", "fi-fa-report"));
        return false;
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Registers three listeners: hyperlinks on the report grid, toolbar item clicks, and a
        // hook that runs before the org picker opens.
        super.registerListener(eventObject);
        ReportList control = this.getControl("reportlistap");
        control.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        BasedataEdit orgEdit = this.getControl("q_org");
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter f7BaseParam = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> oldQFilters = f7BaseParam.getListFilterParameter().getQFilters();
            // Drops any list filter whose text is exactly "id = -1" from the org picker and keeps
            // the other filters in their original order.
            List<QFilter> newQFilters = oldQFilters.stream().filter(f -> !"id = -1".equals(f.toString())).collect(Collectors.toList());
            f7BaseParam.getListFilterParameter().setQFilters(newQFilters);
        });
    }

    /**
     * 查询主账簿信息
     */
    private DynamicObject getMainAssetBook(DynamicObject[] assetBooks) {
        // Returns the first book in array order whose ismainbook flag is true. It returns null for
        // an empty array or when no book is flagged.
        for (DynamicObject assetBook : assetBooks) {
            if (assetBook.getBoolean("ismainbook")) {
                return assetBook;
            }
        }
        return null;
    }

    private boolean isErrorOrgLevel(List<Object> orgIds) {
        // Requires a non-empty list, because get(0) would fail on an empty one. Each id is cast to
        // long, so the values must be Long.
        Object oneOrgId = orgIds.get(0);
        // The number of superior orgs in view "10" serves as the org's depth. Every other org is
        // compared with the first one's depth.
        List<Long> allSuperiorOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs("10", (long) oneOrgId);
        int level = allSuperiorOrgList.size();
        for (Object orgId : orgIds) {
            List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10", (long) orgId);
            // Example: superior counts of 2, 2 and 3 return true at the third org. A single org
            // always returns false.
            if (level == allSuperiorOrgs.size()) {
                continue;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The q_org value is read on every property change, whatever property fired. The branches
        // below then choose their work by property name.
        String propName = e.getProperty().getName();
        IDataModel model = getModel();
        DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("q_org");
        QFilter forg;
        QFilter fdepreuse;
        if (orgs != null && orgs.size() > 0) {
            List<Object> orgIds = new LinkedList<>();
            for (DynamicObject org : orgs) {
                // Each row of the multi-basedata collection holds the selected org under
                // fbasedataid, and its primary key is collected.
                orgIds.add(org.getDynamicObject("fbasedataid").getPkValue());
            }
            //核算组织选择多个时，所选组织层级须一致
            if (isErrorOrgLevel(orgIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织层级不一致，请重新选择。", "FaAssetTreeListPlugin_4", "fi-fa-report"));
                // Only the first entry of the change set is used. Its old value is the org
                // selection from before this edit.
                ChangeData changeData = e.getChangeSet()[0];
                if (Objects.nonNull(changeData)) {
                    MulBasedataDynamicObjectCollection old = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
                    // Reads the property at index 2 of each old row as a long and writes those ids
                    // back to q_org, which restores the previous selection.
                    Long[] longs = old.stream().map(m -> m.getLong(2)).toArray(Long[]::new);
                    model.setValue("q_org", longs);
                }
                // Returns after the revert, so no asset books are loaded for the rejected
                // selection.
                return;
            }

            // Each primary key is cast to Long, so a key of another type would throw
            // ClassCastException.
            List<Long> orgIdLongList = orgIds.stream().map(o -> (Long) o).collect(Collectors.toList());
            // Widens the selection to subordinate orgs in view "10". This lets forg also match
            // asset books owned by child orgs.
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgIdLongList, Boolean.TRUE);
            List<Object> orgIdList = new ArrayList<>(allSubordinateOrgs);

            forg = new QFilter("org", "in", orgIdList);
            // An org change loads every book of those orgs, takes the depreciation use from a main
            // book, and rebuilds the filter panel.
            if (propName.equals("q_org")) {
                DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype,ismainbook", new QFilter[]{forg});
                DynamicObject mainAssetbook;
                if ((mainAssetbook = getMainAssetBook(assetBooks)) != null) {
                    getModel().setValue("depreuse", mainAssetbook.getDynamicObject("depreuse"));
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("所选核算组织没有主账簿。", "FaAssetTreeListPlugin_5", "fi-fa-report"));
                }
                // This runs even when no main book exists. With isHideDepre set to true, the
                // depreciation-use choices are narrowed to those found in the books.
                changeFilterPanel(assetBooks, true);
            } else if (propName.equals("depreuse")) {
                DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
                if (depreuse == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("折旧用途不能为空。", "FaAssetTreeListPlugin_6", "fi-fa-report"));
                    return;
                }
                // A depreciation-use change narrows the books to that use. It passes false so the
                // depreciation-use choices stay open and the field stays visible.
                fdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
                DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype,ismainbook", new QFilter[]{forg, fdepreuse});
                changeFilterPanel(assetBooks, false);

            } else if (propName.equals("periodtype")) {
                BasedataEdit q_peroid = this.getControl("q_period");
                // Zero marks "no start period seen yet" and 99999999 marks "no current period seen
                // yet". The compare* variables hold numeric period numbers, while mixPeriod and
                // maxPeriod hold period primary keys.
                long mixPeriod = 0, compareMixPeriod = 0, maxPeriod = 99999999, compareMaxPeriod = 99999999;
                DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
                DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
                fdepreuse = new QFilter("depreuse", "=", depreuse.getPkValue());
                QFilter fperiodType = new QFilter("periodtype", "=", periodType.getPkValue());
                DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype", new QFilter[]{forg, fdepreuse, fperiodType});
                // An empty result stops here and leaves the period choices unchanged.
                if (assetBooks.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在此期间类型的资产账簿。", "FaAssetTreeListPlugin_7", "fi-fa-report"));
                    return;
                }

                long startPeriodId, currentPeriodId;
                for (DynamicObject assetBook : assetBooks) {
                    DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                    if (startPeriod == null) {
                        continue;
                    }
                    // Period numbers are parsed as longs, so a non-numeric number throws
                    // NumberFormatException. Books with no start or current period are skipped.
                    startPeriodId = Long.parseLong(startPeriod.getString("number"));
                    DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
                    if (currentPeriod == null) {
                        continue;
                    }
                    currentPeriodId = Long.parseLong(currentPeriod.getString("number"));
                    // Keeps the smallest start number. For example, starts of 202101 and 202003
                    // end with 202003 and that period's id.
                    if (compareMixPeriod == 0 || startPeriodId < compareMixPeriod) {
                        mixPeriod = (long) startPeriod.getPkValue();
                        compareMixPeriod = startPeriodId;
                    }
                    // The range end is the current period with the highest number across the books.
                    if (compareMaxPeriod == 99999999 || currentPeriodId > compareMaxPeriod) {
                        maxPeriod = (long) currentPeriod.getPkValue();
                        compareMaxPeriod = currentPeriodId;
                    }
                }
                // If every book was skipped, the loop leaves the sentinels 0 and 99999999 in
                // mixPeriod and maxPeriod, and those values are passed here.
                List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
                q_peroid.setQFilter(new QFilter("id", "in", periodIds));
                // Unlike changeFilterPanel, this branch always overwrites q_period, even when it
                // already holds a value.
                model.setValue("q_period", maxPeriod);
            }
            return;
        }
        // Reached for any property change made while q_org is empty.
        this.getView().showTipNotification(ResManager.loadKDString("核算组织不能为空。", "FaAssetTreeListPlugin_3", "fi-fa-report"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The session's current org is preferred as the default when it owns a qualifying asset
        // book.
        Long orgId = RequestContext.get().getOrgId();
        String pageId = getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Asks for the orgs on which the user has view permission for this app and entity. The
        // result either lists those orgs or reports permission on all orgs.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> assetBookOrgSet = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();
        boolean isShowDepre = false;
        // With no listed orgs and no all-org permission, the org picker is limited to an empty id
        // list, so it offers nothing. Defaults are then skipped.
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织。", "FaAssetTreeListPlugin_8", "fi-fa-report"));
            return;
        }
        //是否拥有所有组织权限
        if (permOrgRs.hasAllOrgPerm()) {
            // Users with all-org permission get every cached book. Here a book qualifies with an
            // org, start period and current period, and a depreciation use is not checked. The org
            // picker is left unrestricted.
            Map<Object, DynamicObject> assetBooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooksMap.values()) {
                if (assetBook.getDynamicObject("org") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    assetBookOrgSet.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
            //如果资产账簿中没有有折旧用途的，提醒(查询组件需要选择折旧用途)
            if (assetBookOrgSet.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaAssetTreeListPlugin_9", "fi-fa-report"));
                return;
            }
        } else {
            // Otherwise only books of permitted orgs are loaded. Here a book qualifies when it has
            // a depreciation use, start period and current period, and the picker is limited to
            // the permitted orgs.
            Map<Object, DynamicObject> assetBooksMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "id,org,startperiod,depreuse,curperiod", new QFilter[]{new QFilter("org", "in", orgIds)});
            for (DynamicObject assetBook : assetBooksMap.values()) {
                if (assetBook.getDynamicObject("depreuse") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    assetBookOrgSet.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
            list.add(new QFilter("id", "in", orgIds));
            orgBd.setQFilters(list);
        }
        if (assetBookOrgSet.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织。", "FaAssetTreeListPlugin_9", "fi-fa-report"));
            return;
        }
        if (!assetBookOrgSet.contains(orgId)) {
            // The fallback takes the first element in HashSet iteration order. That is not
            // necessarily the lowest id.
            orgId = new ArrayList<Long>(assetBookOrgSet).get(0);
        }
        this.getModel().setValue("q_org", new Long[]{orgId});
        // Loads the books of the single chosen org.
        Map<Object, DynamicObject> assetBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype",
                new QFilter[]{new QFilter("org", "in", orgId)});
        DynamicObject[] assetBook = assetBookMap.values().toArray(new DynamicObject[0]);
        // More than one book for the org means several depreciation uses may apply, so the field
        // is shown.
        if (assetBook.length > 1) {
            isShowDepre = true;
        }
        // Seeds depreuse from whichever book the map returns first. changeFilterPanel then uses
        // this value to pick its default book and may replace it.
        this.getModel().setValue("depreuse", assetBook[0].getDynamicObject("depreuse").getPkValue());
        // changeFilterPanel resets this visibility at its end unless it returns early because no
        // default book was found.
        this.getView().setVisible(isShowDepre, "depreuse");
        changeFilterPanel(assetBook, true);
    }


    /**
     * 根据资产账簿修改报表查询条件
     */
    private void changeFilterPanel(DynamicObject[] assetbooks, boolean isHideDepre) {
        IDataModel model = getModel();
        if (assetbooks != null && assetbooks.length > 0) {
            BasedataEdit q_peroid = this.getControl("q_period");
            BasedataEdit q_Depre = this.getControl("depreuse");
            BasedataEdit q_peroidType = this.getControl("periodtype");
            long mixPeriod = 0, compareMixPeriod = 0, maxPeriod = 99999999, compareMaxPeriod = 99999999;
            long startPeriodId, currentPeriodId;
            // 比较期间时，优先记录目标折旧用途的期间
            DynamicObject compareMaxAssetBook = null;
            Map<String, DynamicObject> regDepreuseMap = new HashMap<>();
            // The initial capacities only size the sets. depres, orgIds and periodTypes collect
            // values from every book, whatever its period type.
            Set<Long> depres = new HashSet<>(6), orgIds = new HashSet<>(20), periodTypes = new HashSet<>(assetbooks.length + 1);
            // The first book's period type is the reference type. Only books of this type feed the
            // period range and regDepreuseMap.
            DynamicObject periodType = assetbooks[0].getDynamicObject("periodtype");
            long periodTypeIdTemp = (long) periodType.getPkValue();
            periodTypes.add(periodTypeIdTemp);
            for (DynamicObject assetBook : assetbooks) {
                //记录核算组织、期间类型
                DynamicObject org = assetBook.getDynamicObject("org");
                orgIds.add(org.getLong("id"));
                DynamicObject assetPeriodType = assetBook.getDynamicObject("periodtype");
                periodTypes.add(assetPeriodType.getLong("id"));
                //记录折旧用途
                depres.add((Long) assetBook.getDynamicObject("depreuse").getPkValue());
                //根据期间类型获取会计期间区间（仅获取相同类型的资产账簿）
                if (periodTypeIdTemp == assetPeriodType.getLong("id")) {
                    DynamicObject startPeriod = assetBook.getDynamicObject("startperiod");
                    if (startPeriod == null) {
                        continue;
                    }
                    // Same numeric parsing as in propertyChanged, so a non-numeric period number
                    // throws here too.
                    startPeriodId = Long.parseLong(startPeriod.getString("number"));
                    DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod");
                    if (currentPeriod == null) {
                        continue;
                    }
                    currentPeriodId = Long.parseLong(currentPeriod.getString("number"));
                    if (compareMixPeriod == 0 || startPeriodId < compareMixPeriod) {
                        mixPeriod = (long) startPeriod.getPkValue();
                        compareMixPeriod = startPeriodId;
                    }

                    // 组最大账簿集合
                    String key = assetBook.getDynamicObject("depreuse").getString("number");
                    DynamicObject tempAssetBook = regDepreuseMap.get(key);
                    if (tempAssetBook == null) {
                        regDepreuseMap.put(key, assetBook);
                    } else {
                        DynamicObject tempMaxPeriod = tempAssetBook.getDynamicObject("curperiod");
                        long tempMaxPeriodId = Long.parseLong(tempMaxPeriod.getString("number"));
                        if (currentPeriodId > tempMaxPeriodId) {
                            regDepreuseMap.put(key, assetBook);
                        }
                    }
                }
            }

            // 获取当前折旧用途的帐薄期间
            DynamicObject q_DepreNum = (DynamicObject) getModel().getValue("depreuse");
            Boolean flag = Boolean.TRUE;
            if (q_DepreNum != null) {
                compareMaxAssetBook = regDepreuseMap.get(q_DepreNum.getString("number"));
                if (null != compareMaxAssetBook) {
                    DynamicObject maxPeriodObj = compareMaxAssetBook.getDynamicObject("curperiod");
                    maxPeriod = (long) maxPeriodObj.getPkValue();
                } else {
                    // The flag turns false when the model's depreciation use has no book of the
                    // reference period type.
                    flag = Boolean.FALSE;
                }
            }

            // 当前折旧用途不存在时，返回主账簿期间
            if (!flag || null == q_DepreNum) {
                DynamicObject ismainAssetBook = null;
                String firstDepreuseNumber = null;
                DynamicObject firstDepreuseAssetBook = null;
                // HashMap iteration order decides which main book is met first. The loop stops at
                // the first main book even if non-main books came before it.
                for (Map.Entry<String, DynamicObject> entryDet : regDepreuseMap.entrySet()) {
                    String key = entryDet.getKey();
                    DynamicObject valueObj = entryDet.getValue();
                    boolean ismainbook = valueObj.getBoolean("ismainbook");
                    if (ismainbook) {
                        ismainAssetBook = valueObj;
                        break;
                    } else if (firstDepreuseNumber == null) {
                        firstDepreuseNumber = key;
                        firstDepreuseAssetBook = valueObj;
                    } else {
                        // Depreciation-use numbers are compared as longs, so the keys "03" and
                        // "01" give "01". A non-numeric number would throw.
                        if (Long.parseLong(firstDepreuseNumber) > Long.parseLong(key)) {
                            firstDepreuseNumber = key;
                            firstDepreuseAssetBook = valueObj;
                        }
                    }
                }

                if (ismainAssetBook != null) {
                    compareMaxAssetBook = ismainAssetBook;
                    DynamicObject maxPeriodObj = compareMaxAssetBook.getDynamicObject("curperiod");
                    maxPeriod = (long) maxPeriodObj.getPkValue();
                } else if (firstDepreuseAssetBook != null) {
                    compareMaxAssetBook = firstDepreuseAssetBook;
                    DynamicObject maxPeriodObj = firstDepreuseAssetBook.getDynamicObject("curperiod");
                    maxPeriod = (long) maxPeriodObj.getPkValue();
                }
            }
            // Returning here leaves every choice list and field visibility as the caller set them.
            if (compareMaxAssetBook == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到查询条件期间的默认值。", "FaAssetTreeListPlugin_11", "fi-fa-report"));
                return;
            }
            // The range runs from the smallest start period among reference-type books to the
            // chosen book's current period.
            List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(mixPeriod, maxPeriod);
            if (isHideDepre) {
                q_Depre.setQFilter(new QFilter("id", "in", depres));
            }
            q_peroid.setQFilter(new QFilter("id", "in", periodIds));

            // 期间已有值时，不重新赋值
            Object qPeriodValue = model.getValue("q_period");
            if (Objects.isNull(qPeriodValue)) {
                model.setValue("q_period", maxPeriod);
            }

            // Period type choices include every type seen, including types whose books were left
            // out of the period range.
            q_peroidType.setQFilter(new QFilter("id", "in", periodTypes));
            DynamicObject depreUse = compareMaxAssetBook.getDynamicObject("depreuse");
            // Overwrites depreuse with the chosen book's depreciation use. This may differ from
            // the value the caller set.
            model.setValue("depreuse", depreUse.getPkValue());
            // Takes the first element in HashSet iteration order. It need not be the reference
            // type that the period range came from.
            model.setValue("periodtype", periodTypes.toArray()[0]);
            //按折旧用途和核算组织数量决定是否显示折旧用途
            boolean depreuseVisible = true;
            // The field is hidden only when there is a single depreciation use, at most one org,
            // and the caller passed isHideDepre. A call from a depreciation-use change therefore
            // always shows it.
            if (depres.size() == 1 && orgIds.size() <= 1 && isHideDepre) {
                depreuseVisible = false;
            }
            this.getView().setVisible(depreuseVisible, "depreuse");
            //期间类型只有一个时隐藏期间类型
            boolean periodTypeVisible = true;
            if (periodTypes.size() == 1) {
                periodTypeVisible = false;
            }
            this.getView().setVisible(periodTypeVisible, "periodtype");
            return;
        }
        // Shown for both a null array and an empty one.
        this.getView().showTipNotification(ResManager.loadKDString("该资产账簿不存在。", "FaAssetTreeListPlugin_10", "fi-fa-report"));
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Builds the filter for the card report from the clicked row plus the current query
        // filter.
        int selectedRowIndex = event.getRowIndex();
        ReportList reportList = (ReportList) event.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject selectedRowData = reportModel.getRowData(selectedRowIndex);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("fa_rpt_card");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id of the clicked row's assetbook is converted to a string, parsed back to a long,
        // and passed as the q_org filter item.
        String orgId = selectedRowData.getDynamicObject("assetbook").get("id").toString();
        ReportQueryParam reportQueryParam = new ReportQueryParam();
        FilterInfo filterInfo = new FilterInfo();
        filterInfo.addFilterItem("q_org", Long.parseLong(orgId));
        // 从实体获取筛选条件
        FilterInfo filter = getQueryParam().getFilter();
        FilterItemInfo depreUseFilterItem = filter.getFilterItem("depreuse");
        if (Objects.nonNull(depreUseFilterItem)) {
            // 从实体获取的筛选条件是单据头对象，需要获取其id值
            long depreUseId = ((DynamicObject) depreUseFilterItem.getValue()).getLong("id");
            filterInfo.addFilterItem("depreuse", depreUseId);
        }

        // 期间
        FilterItemInfo qPeriodFilterItem = filter.getFilterItem("q_period");
        if (Objects.nonNull(qPeriodFilterItem)) {
            // 从实体获取的筛选条件是单据头对象，需要获取其id值
            long periodId = ((DynamicObject) qPeriodFilterItem.getValue()).getLong("id");
            filterInfo.addFilterItem("q_period", periodId);
        }
        // 期间类型
        FilterItemInfo periodTypeFilterItem = filter.getFilterItem("periodtype");
        if (Objects.nonNull(periodTypeFilterItem)) {
            // 从实体获取的筛选条件是单据头对象，需要获取其id值
            long periodTypeId = ((DynamicObject) periodTypeFilterItem.getValue()).getLong("id");
            filterInfo.addFilterItem("periodtype", periodTypeId);
        }
        // The clear-card, unaudited and initial-card flags are copied as raw values without conversion.
        FilterItemInfo listClearCardFilterItem = filter.getFilterItem("list_clearcard");
        if (Objects.nonNull(listClearCardFilterItem)) {
            Object value = listClearCardFilterItem.getValue();
            filterInfo.addFilterItem("list_clearcard", value);
        }
        FilterItemInfo listUnAduitFilterItem = filter.getFilterItem("list_unaduit");
        if (Objects.nonNull(listUnAduitFilterItem)) {
            Object value = listUnAduitFilterItem.getValue();
            filterInfo.addFilterItem("list_unaduit", value);
        }
        FilterItemInfo listInitCardFilterItem = filter.getFilterItem("list_initcard");
        if (Objects.nonNull(listInitCardFilterItem)) {
            Object value = listInitCardFilterItem.getValue();
            filterInfo.addFilterItem("list_initcard", value);
        }


        // 通用筛选条件
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        reportQueryParam.getCustomParam().put("assetTreeReportCommFilterCondition", SerializationUtils.toJsonString(filterCondition));

        reportQueryParam.setFilter(filterInfo);
        showParameter.setQueryParam(reportQueryParam);
        // The open style set above places the card report in a new main tab.
        this.getView().showForm(showParameter);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Handles only the isgroupnode column when it has a non-null formatted value. Every other
        // cell keeps the default formatting from the parent class.
        super.packageData(evt);
        Object formatValue = evt.getFormatValue();
        ReportColumn reportColumn = (ReportColumn) evt.getSource();
        String fieldKey = reportColumn.getFieldKey();
        if (Objects.isNull(formatValue) || !"isgroupnode".equals(fieldKey)) {
            return;
        }
        // The value is compared with the string "1", so a numeric 1 would not match. A matching
        // row's assetbook cell is added to the no-link keys and gets no hyperlink, so group rows
        // cannot open the card report.
        if (formatValue.equals("1")) {
            evt.getNoLinkKey().add("assetbook");
        }
    }

    /**
     * 设置报表列表配置
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Turns on tree mode and makes assetbook the expandable column, the same column that
        // carries the drill-down hyperlink.
        event.setTreeReportList(Boolean.TRUE);
        event.setTreeExpandColId("assetbook");
    }

}
