/*
 * Drives the shared filter-panel behaviour of fixed-asset reports. It keeps a custom sort grid in
 * the model: default organisation and period rows are added, those rows are protected from delete
 * and move, and fields already in use are hidden from the dropdown. The rows are checked before a
 * query, written into the query's FilterInfo as SortField objects, and rebuilt from a saved
 * scheme. After a scheme is applied, it limits and shows or hides the depreciation-use field and
 * removes organisations the user may not view. needSum reads the report sum parameter for
 * subclasses. The sort-related methods only act when the form's model defines the sort entry, and
 * they share it through the three static keys.
 */
package kd.fi.fa.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.report.SortField;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.common.util.PermissonType;

/**
 * <p>
 * 固定资产版本的通用报表监听器
 *
 */
public class AbstractFaRptFormPlugin extends AbstractReportFormPlugin implements RowClickEventListener {
    /**
     * Built from the runtime class name, so warnings from a subclass are logged under that
     * subclass.
     */
    protected Log logger = LogFactory.getLog(this.getClass().getName());
    /**
     * Keys of the sort entry, its field combo and its direction column. They are static and not
     * final, so all forms share the same values.
     */
    protected static String SORT_ENTRY = "sortentry";
    protected static String SORT_ENTRY_FIELD = "ordfield";
    protected static String SORT_ENTRY_TYPE = "ordtype";

    /**
     * 固定资产版本，部分报表可用
     *
     * @return 过滤面板“组织”标识
     */
    protected String getOrgKey() {
        // Subclasses whose filter panel uses another organisation key override this;
        // afterSetModelValue both reads and writes the field through it.
        return "q_org";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getControl gives null on report forms without the sort grid, and entryRowClick is then
        // never registered.
        EntryGrid entryGrid = this.getControl(SORT_ENTRY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 默认增加两行排序字段
        if (getModel().getDataEntityType().getProperties().get(SORT_ENTRY) != null) {
            DynamicObjectCollection sortEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(SORT_ENTRY);
            // Rows that already exist, such as ones restored from a scheme, are kept; defaults are
            // seeded only into an empty grid.
            if (!sortEntry.isEmpty()) {
                return;
            }
            ComboProp ordFieldProp = (ComboProp) sortEntry.getDynamicObjectType().getProperty(SORT_ENTRY_FIELD);
            List<ValueMapItem> comboItems = ordFieldProp.getComboItems();
            boolean orgItem = false;
            boolean periodItem = false;
            // Any combo option whose value starts with the prefix is enough to add the default
            // row. The rows themselves always use the fixed values "org.number" and
            // "period.number".
            for (ValueMapItem comboItem : comboItems) {
                String itemVal = (String) comboItem.getValue();
                if (itemVal.startsWith("org")) {
                    orgItem = true;
                }
                if (itemVal.startsWith("period")) {
                    periodItem = true;
                }
            }
            // The organisation row is added before the period row, so when both exist the sort
            // runs by organisation, then period, both ascending.
            if (orgItem) {
                DynamicObject orgRow = sortEntry.addNew();
                orgRow.set(SORT_ENTRY_FIELD, "org.number");
                orgRow.set(SORT_ENTRY_TYPE, "ASC");
            }
            if (periodItem) {
                DynamicObject periodRow = sortEntry.addNew();
                periodRow.set(SORT_ENTRY_FIELD, "period.number");
                periodRow.set(SORT_ENTRY_TYPE, "ASC");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 拦截自定义排序字段的删除或上移下移操作
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        EntryGrid entryGrid = this.getControl(SORT_ENTRY);
        if (entryGrid != null) {
            // Only these three operations are intercepted. Each of them is judged on the current
            // row of the sort grid.
            if ("deleteentry".equals(operateKey) || "moveentryup".equals(operateKey) || "moveentrydown".equals(operateKey)) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(SORT_ENTRY);
                // With no row selected, or the first row moved up, there is nothing to do.
                if (currentRowIndex < 0 || ("moveentryup".equals(operateKey) && currentRowIndex == 0)) {
                    args.setCancel(true);
                    return;
                }
                // The default organisation and period rows can be neither deleted nor moved.
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(SORT_ENTRY, currentRowIndex);
                String field = rowEntity.getString(SORT_ENTRY_FIELD);
                if ("org.number".equals(field) || "period.number".equals(field)) {
                    args.setCancel(true);
                } else if ("moveentryup".equals(operateKey)) {
                    DynamicObject preEntityRow = this.getModel().getEntryRowEntity(SORT_ENTRY, currentRowIndex - 1);
                    String preField = preEntityRow.getString(SORT_ENTRY_FIELD);
                    if ("org.number".equals(preField) || "period.number".equals(preField)) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 判断是否需要进行合计运算
     *
     * @return 是否合计
     */
    protected boolean needSum(String entityId, Collection<?> orgIds) {
        // 先取全局（组织为0）的合计参数
        List<QFilter> paramFilters = new ArrayList<>(2);
        // A global setting stored under organisation 0 overrides every per-organisation setting.
        // Boolean.parseBoolean treats anything but "true", ignoring case, as false.
        paramFilters.add(new QFilter("org", "=", 0L));
        paramFilters.add(new QFilter("entity", "=", entityId));
        DynamicObject globalSum = FaBillParamUtils.queryOne("CardReportSumFlag", paramFilters);
        if (globalSum != null) {
            String val = globalSum.getString("value");
            return Boolean.parseBoolean(val);
        }
        paramFilters.clear();
        // 再取得每个组织的设置
        paramFilters.add(new QFilter("org", "in", orgIds));
        paramFilters.add(new QFilter("entity", "=", entityId));
        DynamicObjectCollection cardReportSumFlags = FaBillParamUtils.query("CardReportSumFlag", paramFilters);
        // Per-organisation flags are used only when the number of rows returned equals
        // orgIds.size(); otherwise the default is true. For orgs {1,2} with only org 1 configured,
        // 1 ≠ 2 gives true. With both configured as "false" and "true" the result is true; with
        // both "false" it is false.
        if (cardReportSumFlags != null && cardReportSumFlags.size() == orgIds.size()) {
            // 所有组织都已配置时，只要有一个组织启用合计就返回true；否则默认true
            boolean sumFlag = false;
            for (DynamicObject orgCfg : cardReportSumFlags) {
                String val = orgCfg.getString("value");
                boolean enable = Boolean.parseBoolean(val);
                if (enable) {
                    sumFlag = true;
                    break;
                }
            }
            return sumFlag;
        }
        return true;
    }

    /**
     * 判断是否需要显示“折旧用途”
     *
     * @param orgPks 组织主键
     */
    private void showDepreUseControl(List<Long> orgPks) {
        BasedataEdit depreuseCtl = this.getControl("depreuse");
        if (depreuseCtl == null) {
            return;
        }
        // Loads the asset books of the given organisations and collects their distinct
        // depreciation-use ids. The field's lookup is then limited to those ids.
        DynamicObject[] assetBook = BusinessDataServiceHelper
                .load("fa_assetbook", "id,org,startperiod,depreuse,curperiod,periodtype", new QFilter[]{new QFilter("org", "in", orgPks)});
        Set<Long> depres = new HashSet<>(4);
        for (DynamicObject book : assetBook) {
            depres.add((Long) book.getDynamicObject("depreuse").getPkValue());
        }
        depreuseCtl.setQFilters(Collections.singletonList(new QFilter("id", "in", depres)));
        // 存在多个折旧用途时才显示
        if (depres.size() > 1) {
            this.getView().setVisible(true, "depreuse");
        } else {
            this.getView().setVisible(false, "depreuse");
        }
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        List<Long> orgPks = null;
        // The organisation field may be a single base-data value or a multi-select collection. In
        // the single case only the depreciation-use field is adjusted and no permission check
        // runs.
        Object orgValue = getModel().getValue(getOrgKey());
        if (orgValue instanceof DynamicObject) {
            orgPks = new ArrayList<>(1);
            DynamicObject org = (DynamicObject) orgValue;
            orgPks.add(org.getLong("id"));
            showDepreUseControl(orgPks);
            return;
        }
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(getOrgKey());
        if (orgs != null && !orgs.isEmpty()) {
            // Each multi-select row holds the id under fbasedataid_id and the base-data object
            // under fbasedataid. Collectors.toMap throws IllegalStateException if two rows carry
            // the same id.
            Map<Long, String> orgNameMap = orgs.stream()
                    .collect(Collectors.toMap(orgRow -> orgRow.getLong("fbasedataid_id"),
                            orgRow -> orgRow.getDynamicObject("fbasedataid").getString("name")));
            orgPks = new ArrayList<>(orgNameMap.keySet());
            // The depreciation-use field is computed from every organisation in the scheme, before
            // any are removed for lack of permission.
            showDepreUseControl(orgPks);
            // 比较和当前用户关联组织，判断是否有权限，没有则清理出去。
            String pageId = this.getView().getPageId();
            String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
            String entityId = this.getView().getEntityId();
            // Asks for the organisations where the current user has view permission for this app
            // and entity, using organisation view type "10".
            HasPermOrgResult allPermOrgs = PermissionServiceHelper
                    .getAllPermOrgs(RequestContext.get().getCurrUserId(), "10", appId, entityId, PermissonType.VIEW.getPermId());
            // With permission on all organisations, the scheme's selection is left unchanged.
            if (allPermOrgs.hasAllOrgPerm()) {
                return;
            }
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            Set<Long> noPermOrgs = new HashSet<>(orgNameMap.size());
            for (Map.Entry<Long, String> orgEntry : orgNameMap.entrySet()) {
                if (hasPermOrgs.contains(orgEntry.getKey())) {
                    continue;
                }
                noPermOrgs.add(orgEntry.getKey());
            }
            if (noPermOrgs.isEmpty()) {
                return;
            }
            // 把其中没有权限的，移除掉
            List<String> orgNames = new ArrayList<String>(noPermOrgs.size());
            for (Long orgId : noPermOrgs) {
                orgNames.add(orgNameMap.get(orgId));
            }
            // Names that cannot be found are dropped so the message and log never show "null".
            orgNames.removeIf(Objects::isNull);
            logger.warn("方案中的核算组织存在无权限的选项，已自动清除。清除组织列表:" + String.join(",", orgNames));
            getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("方案中的核算组织存在无权限的选项，已自动清除。清除组织列表:%s",
                                    "AbstractFaRptFormPlugin_01", "fi-fa-report", new Object[0]),
                            String.join(",", orgNames)));
            // The value is rebuilt from the original rows, so the remaining organisations keep
            // their order. For scheme orgs [1,2,3] with permission on 1 and 3, the tip names
            // organisation 2 and the field becomes [1,3].
            Object[] newOrgs = orgs.stream().filter(orgRow -> !noPermOrgs.contains(orgRow.getLong("fbasedataid_id")))
                    .map(orgRow -> orgRow.getLong("fbasedataid_id")).toArray();
            this.getModel().setValue(getOrgKey(), newOrgs);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The parent's result is ignored; the return value here depends only on the sort grid
        // checks.
        super.verifyQuery(queryParam);
        // 自定义排序字段的校验
        if (getModel().getDataEntityType().getProperties().get(SORT_ENTRY) != null) {
            DynamicObjectCollection sortEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(SORT_ENTRY);
            if (Objects.nonNull(sortEntry)) {
                // Every row needs a field, and no field may appear twice. With two rows both on
                // org.number, the second add to the set fails, the duplicate message is shown and
                // the query stops.
                Set<String> fieldSet = new HashSet<>(10);
                for (DynamicObject sortRow : sortEntry) {
                    if (StringUtils.isEmpty(sortRow.getString(SORT_ENTRY_FIELD))) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择排序字段。",
                                "AbstractFaRptFormPlugin_03", "fi-fa-report", new Object[0]));
                        return false;
                    }
                    if (!fieldSet.add(sortRow.getString(SORT_ENTRY_FIELD))) {
                        getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复。",
                                "AbstractFaRptFormPlugin_02", "fi-fa-report", new Object[0]));
                        return false;
                    }
                }
                // 其他分录的过滤条件
                setOtherEntryFilter(queryParam.getFilter());
            }
        }
        // Forms without the sort entry always pass this check.
        return true;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String entryname = control.getKey();
        // Each row click rebuilds the dropdown from the combo's full option list. Any value used
        // in any row, including the clicked row, is hidden. With rows org.number and
        // period.number, those two options are hidden and the rest stay visible.
        if (SORT_ENTRY.equals(entryname)) {
            ComboEdit ordfieldEdit = this.getControl(SORT_ENTRY_FIELD);
            ComboProp ordFieldProp = (ComboProp) this.getModel().getEntryEntity(SORT_ENTRY).getDynamicObjectType()
                    .getProperty(SORT_ENTRY_FIELD);
            List<ValueMapItem> comboItems = ordFieldProp.getComboItems();
            DynamicObjectCollection sortEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(SORT_ENTRY);
            Set<String> existsFields = new HashSet<>(sortEntry.size());
            for (DynamicObject sortRow : sortEntry) {
                String ordfield = sortRow.getString(SORT_ENTRY_FIELD);
                existsFields.add(ordfield);
            }
            List<ComboItem> items = new ArrayList<ComboItem>(4);
            for (ValueMapItem comboItem : comboItems) {
                ComboItem editItem = new ComboItem(comboItem.getName(), comboItem.getValue());
                if (existsFields.contains(comboItem.getValue())) {
                    editItem.setItemVisible(false);
                } else {
                    editItem.setItemVisible(true);
                }
                items.add(editItem);
            }
            ordfieldEdit.setComboItems(items);
        }
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        // 处理自定义排序字段
        if (getModel().getDataEntityType().getProperties().get(SORT_ENTRY) != null) {
            DynamicObjectCollection sortEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(SORT_ENTRY);
            if (Objects.nonNull(sortEntry)) {
                // Rows missing a field or a direction are skipped here. FilterInfo receives a new
                // map holding only the sort key, with the SortField objects in grid order.
                Map<String, List<Object>> otherEntryFilter = new HashMap<>();
                List<Object> saveEntrys = new ArrayList<Object>();
                for (DynamicObject sortRow : sortEntry) {
                    String field = sortRow.getString(SORT_ENTRY_FIELD);
                    String type = sortRow.getString(SORT_ENTRY_TYPE);
                    if (!StringUtils.isEmpty(field) && !StringUtils.isEmpty(type)) {
                        SortField sortField = new SortField(field, type);
                        saveEntrys.add(sortField);
                    }
                }
                otherEntryFilter.put(SORT_ENTRY, saveEntrys);
                filterInfo.setOtherEntryFilter(otherEntryFilter);
            }
        }
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        // 处理自定义排序字段的显示
        if (scheme.getDataEntityType().getProperties().get(SORT_ENTRY) != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(SORT_ENTRY);
            if (sortEntry != null && !sortEntry.isEmpty()) {
                IDataModel model = this.getModel();
                // beginInit and endInit wrap the rebuild, and updateView then redraws the grid.
                // Existing rows are deleted first so the saved rows replace the defaults instead
                // of being appended to them. Values are copied by index into the same number of
                // new rows.
                model.beginInit();
                model.deleteEntryData(SORT_ENTRY);
                model.batchCreateNewEntryRow(SORT_ENTRY, sortEntry.size());
                for (int i = 0; i < sortEntry.size(); i++) {
                    DynamicObject sortRow = (DynamicObject) sortEntry.get(i);
                    model.setValue(SORT_ENTRY_FIELD, sortRow.getString(SORT_ENTRY_FIELD), i);
                    model.setValue(SORT_ENTRY_TYPE, sortRow.getString(SORT_ENTRY_TYPE), i);
                }
                model.endInit();
                this.getView().updateView(SORT_ENTRY);
            }
        }

    }
}
