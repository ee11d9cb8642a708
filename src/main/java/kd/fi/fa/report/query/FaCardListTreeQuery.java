/*
 * Builds the asset list report summed along the organisation tree. query collects the selected
 * organisations and their subordinates, loads their asset books, and queries financial card rows
 * for each book at a period capped by that book's current period, then unions the per-book
 * datasets. getSumData groups these rows by assetbook and currency. It then runs three passes over
 * the same TreeNode objects in a fixed order: setTreeNodeData places rows on nodes,
 * graduallySummaryAmount rolls amounts up into parents, and setOtherAttr reshapes each node's
 * array into an output row. filterNullData finally collects the nodes that hold data into the
 * returned dataset.
 */
package kd.fi.fa.report.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;

/**
 * @Description 资产清单按组织树汇总查询服务
 */
public class FaCardListTreeQuery extends FaCardListQueryBase {

    /**
     * Algo key for every dataset this class builds or queries: the empty one, the tree dataset in
     * getSumData and the card query in getDataSet.
     */
    private final String algoKey = this.getClass().getName();
    private static final Log logger = LogFactory.getLog(FaCardListQuery.class);


    /**
     * @param queryParam 查询参数
     * @param unUsed 未使用
     * @return 资产清单查询结果
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object unUsed) throws Throwable {
        // Delegates with an empty set of extra entity fields, so only the report list fields are
        // queried.
        return query(queryParam, new HashSet<>());
    }

    /**
     * @Description 得到空数据集
     */
    private DataSet getEmptyDataSet() {
        // The dataset has no fields at all, so an empty result carries no report columns.
        RowMeta rowMeta = new RowMeta(new Field[]{});
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        return dataSetBuilder.build();
    }


    /**
     * 按组织树查询资产清单汇总数据
     * @param queryParam 查询参数
     * @param otherRealFields 其他存在于实体的字段
     */
    public DataSet query(ReportQueryParam queryParam, Set<String> otherRealFields) {

        // 根据查询参数快速获取查询期间、资产账簿
        FilterInfo filterCondition = queryParam.getFilter();

        // 获取折旧用途与查询期间
        DynamicObject depreUse = filterCondition.getDynamicObject("depreuse");
        DynamicObject period;
        // q_period takes precedence, and period_start is read only when the filter lacks q_period;
        // the chosen period must be set, because its pk is read below without a null check.
        if (queryParam.getFilter().containProp("q_period")) {
            period = filterCondition.getDynamicObject("q_period");
        } else {
            period = filterCondition.getDynamicObject("period_start");
        }
        DynamicObject periodType = filterCondition.getDynamicObject("periodtype");

        // 获取参数中的：期间、折旧用途、期间类型
        Object periodPk = period.getPkValue(),
                qDepreUsePk = depreUse.getPkValue(),
                qPeriodTypePk = periodType.getPkValue();

        //获取选择的组织
        DynamicObjectCollection dynamicObjectCollectionOrg = filterCondition.getDynamicObjectCollection("q_org");

        // Each selected organisation pk is cast to Long, so the filter's org objects must carry
        // Long primary keys.
        List<Long> orgPks = dynamicObjectCollectionOrg.stream().map(v -> (Long) v.getPkValue()).collect(Collectors.toList());

        // 获取下级组织
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", orgPks, Boolean.TRUE);

        // 获取树节点

        List<TreeNode> orgTreeList = new ArrayList<>();

        // One root node per selected organisation: its id is the organisation id, and its children
        // are only those returned nodes whose parentid equals that id; the other returned nodes
        // are dropped.
        orgPks.forEach(orgId -> {
            OrgTreeParam param = new OrgTreeParam();
            param.setOrgViewType("10");
            param.setId(orgId);
            param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
            List<TreeNode> treeNodeList = OrgUnitServiceHelper.getTreeChildren(param);
            TreeNode treeNode = new TreeNode();
            treeNode.setId(orgId.toString());
            treeNodeList = treeNodeList.stream().filter(node -> node.getParentid().equals(orgId.toString())).collect(Collectors.toList());
            treeNode.setChildren(treeNodeList);
            orgTreeList.add(treeNode);
        });


        // 1.根据折旧用途、期间类型以及下级组织，准备资产账簿查询条件

        List<Object> allSubordinateOrgObjectList = new ArrayList<>(allSubordinateOrgs);
        // The org filter uses the subordinate list, so books of organisations below the selected
        // ones are loaded too.
        QFilter qOrg = new QFilter("org", "in", allSubordinateOrgObjectList),
                qDepreUse = new QFilter("depreuse", "=", qDepreUsePk),
                qPeriodType = new QFilter("periodtype", "=", qPeriodTypePk);


        Object currencyPk = null;

        // 2.根据查询参数获取上述组织的资产账簿信息；准备好几个Map容器，分别盛放 “资产账簿组织ID”与“最终查询期间pk Object” “资产账簿组织ID”与“资产账簿Object”
        String selectAssetBookField = Fa.join(",", new String[]{"id", "basecurrency", "periodtype", "curperiod", "org"});
        // The map is keyed by asset book pk, and only its values are used.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "fa_assetbook",
                selectAssetBookField,
                new QFilter[]{qOrg, qDepreUse, qPeriodType});
        DynamicObject[] assetBooks = objectDynamicObjectMap.values().toArray(new DynamicObject[]{});

        // 资产账簿组织与最终查询期间的对应关系
        Map<Long, Long> assetBookOrg2FinalQueryPeriodMap = new HashMap<>(16);
        // 资产账簿组织与资产账簿的对应关系
        Map<Long, DynamicObject> assetBookOrg2AssetBookMap = new HashMap<>(16);

        // Holds the distinct base currencies of all loaded books as strings; its size decides
        // below whether the card queries may run.
        HashSet<String> currencyPks = new HashSet<>(assetBooks.length);
        // Both maps are keyed by organisation id, so if two books share an organisation, the later
        // book overwrites the earlier one.
        for (DynamicObject assetBook : assetBooks) {
            // 当前遍历到的资产账簿所属组织的 pk
            long orgId = (long) assetBook.getDynamicObject("org").getPkValue();
            // 当前遍历到的资产账簿的当前期间 pk
            long curPeriod = (long) assetBook.getDynamicObject("curperiod").getPkValue();
            // 查询期间
            long queryPeriodId = (long) periodPk;
            // 取时间靠前者为当前统计期间，统计期间永远不能大于当前资产账簿的当前期间
            assetBookOrg2FinalQueryPeriodMap.put(orgId, Math.min(queryPeriodId, curPeriod));
            assetBookOrg2AssetBookMap.put(orgId, assetBook);
            DynamicObject currency = assetBook.getDynamicObject("basecurrency");
            // currencyPk ends up as the last book's base currency; it is used only when every book
            // has the same currency, so its value is then the same whichever book came last.
            currencyPk = currency.getPkValue();
            currencyPks.add(String.valueOf(currencyPk));
        }
        logger.info("最终查询期间 map: {}", assetBookOrg2FinalQueryPeriodMap);
        logger.info("资产账簿 map: {}", assetBookOrg2AssetBookMap);


        // 结果集
        List<DataSet> result = new ArrayList<>(16);
        // 3.根据资产账簿先找期间、再取清册的财务卡片数据集
        for (Map.Entry<Long, Long> entry : assetBookOrg2FinalQueryPeriodMap.entrySet()) {
            // Runs one financial card query per organisation that has a book, adding org,
            // depreciation use and asset book filters to the period-based filters from
            // getFinCardFilters.
            Long orgId = entry.getKey();
            // 最终查询期间 pk
            Long finalQueryPeriodId = entry.getValue();
            // 取资产清册的查询条件
            List<QFilter> finCardFilters = getFinCardFilters(filterCondition, finalQueryPeriodId);
            finCardFilters.add(new QFilter("org", "=", orgId));
            finCardFilters.add(qDepreUse);
            Long assetBookId = (Long) assetBookOrg2AssetBookMap.get(orgId).getPkValue();
            finCardFilters.add(new QFilter("assetbook", "=", assetBookId));
            try {
                // 币别
                if (currencyPks.size() == 1) {
                    DataSet faCardFinDataSet = getDataSet(finCardFilters, otherRealFields);
                    // The card's own currency column is replaced by a field holding the single
                    // base currency id, so all rows group under one currency.
                    faCardFinDataSet = faCardFinDataSet.removeFields(new String[]{"currency"}).addField(String.valueOf(currencyPk), "currency");
                    result.add(faCardFinDataSet);
                } else {
                    // A second distinct currency stops the whole query. The catch just below
                    // rethrows it inside the generic failure message, so the user sees both texts.
                    throw new KDBizException(ResManager.loadKDString("查询的组织币别不一致", "FaCardListTreeQuery_0", "fi-fa-report", new Object[0]));
                }
            } catch (Exception e) {
                logger.error(e);
                throw new KDBizException(String.format(ResManager.loadKDString("资产清单虚体查询失败，异常信息如下[%s]", "FaCardListTreeQuery_1", "fi-fa-report", new Object[0]), e.getMessage()));
            }
        }
        // No asset book matched the filters, so no card query ran.
        if (result.size() == 0) {
            return getEmptyDataSet();
        } else {
            DataSet allDataSet;
            if (result.size() == 1) {
                allDataSet = result.get(0);
            } else {
                // union appends rows; the datasets share the column layout produced by getDataSet.
                allDataSet = result.get(0);
                for (int i = 1; i < result.size(); i++) {
                    allDataSet = allDataSet.union(result.get(i));
                }
            }
            return getSumData(allDataSet, otherRealFields, orgTreeList, assetBookOrg2AssetBookMap);
        }
    }

    /**
     * 按资产账簿、币别汇总金额，并按组织树逐级汇总后生成树形数据集
     *
     * @param assetBookOrg2AssetBookMap 资产账簿与组织的关系
     */
    private DataSet getSumData(DataSet allDataSet, Set<String> otherRealFields, List<TreeNode> orgTreeList, Map<Long, DynamicObject> assetBookOrg2AssetBookMap) {
        // Gives one summed row per asset book and currency, laid out as assetbook, currency, then
        // seven amounts at indexes 2 to 8; the tree passes below rely on these positions.
        String[] groupFields = {"assetbook", "currency"};
        DataSet result = allDataSet
                .groupBy(groupFields)
                .sum("originalval")
                .sum("incometax")
                .sum("accumdepre")
                .sum("preresidualval")
                .sum("networth")
                .sum("decval")
                .sum("netamount")
                .finish();


        // 填充树节点
        for (Row row : result.copy()) {
            // result is iterated through a copy. Each grouped row is searched for in every root
            // tree and stored on a node whose id equals the row's assetbook text.
            for (TreeNode orgRootTreeNode : orgTreeList) {
                setTreeNodeData(row, orgRootTreeNode);
            }
        }

        // 对树进行聚合
        for (TreeNode treeNode : orgTreeList) {
            // Must run after every row is placed and before setOtherAttr, because it adds amounts
            // by their positions in the 9-value layout.
            graduallySummaryAmount(treeNode);
        }

        // 填充其他属性
        for (TreeNode treeNode : orgTreeList) {
            // Turns each 9-value array into 13 values that match rowMeta below; for example, the
            // amounts at indexes 2 to 8 move to 5 to 11.
            setOtherAttr(treeNode, assetBookOrg2AssetBookMap);
        }

        // The column order must match the arrays built by setOtherAttr.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("rowid", DataType.LongType),
                new Field("pid", DataType.LongType),
                new Field("isgroupnode", DataType.BooleanType),
                new Field("assetbook", DataType.StringType),
                new Field("currency", DataType.LongType),
                new Field("originalval", DataType.BigDecimalType),
                new Field("incometax", DataType.BigDecimalType),
                new Field("accumdepre", DataType.BigDecimalType),
                new Field("preresidualval", DataType.BigDecimalType),
                new Field("networth", DataType.BigDecimalType),
                new Field("decval", DataType.BigDecimalType),
                new Field("netamount", DataType.BigDecimalType),
                new Field("assetbookcurperiod", DataType.LongType)
        });
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        List<TreeNode> treeNodeList = new ArrayList<>();
        for (TreeNode treeNode : orgTreeList) {
            // The walk is pre-order, so each parent row is appended before its children's rows.
            filterNullData(treeNodeList, treeNode);
        }
        for (TreeNode treeNode : treeNodeList) {
            Object data = treeNode.getData();
            dataSetBuilder.append((Object[]) data);
        }

        DataSet build = dataSetBuilder.build();
        List<String> addFieldList = getRptListField(otherRealFields);
        // 去除数据集已经存在的字段，防止重复添加
        addFieldList.remove("assetbook");
        addFieldList.remove("currency");
        addFieldList.remove("originalval");
        addFieldList.remove("incometax");
        addFieldList.remove("accumdepre");
        addFieldList.remove("preresidualval");
        addFieldList.remove("networth");
        addFieldList.remove("decval");
        addFieldList.remove("netamount");
        addFieldList.remove("assetbookcurperiod");
        // The remaining report list fields are added as null columns, so the select below finds
        // every name.
        build = build.addNullField(addFieldList.toArray(new String[]{}));

        List<String> rptListField = getRptListField(otherRealFields);
        // The four tree columns are selected after the report list fields.
        rptListField.add("rowid");
        rptListField.add("pid");
        rptListField.add("isgroupnode");
        rptListField.add("assetbookcurperiod");
        build = build.select(rptListField.toArray(new String[]{}));
        return build;
    }

    /**
     * 逐级汇总
     *
     * @param treeNode 树节点
     */
    private Object[] graduallySummaryAmount(TreeNode treeNode) {
        // Sums in post-order: returns a node's array after its children's amounts are added in, or
        // null when neither the node nor anything below it has data.
        List<TreeNode> children = treeNode.getChildren();
        Object fatherData;
        // A leaf returns its own data, which may be null.
        if (!(children != null && children.size() != 0)) {
            fatherData = treeNode.getData();
            if (Objects.isNull(fatherData)) {
                return null;
            } else {
                return (Object[]) fatherData;
            }
        }

        fatherData = treeNode.getData();

        for (TreeNode child : children) {
            Object[] childData = graduallySummaryAmount(child);
            if (Objects.isNull(childData)) {
                continue;
            }
            if (Objects.isNull(fatherData)) {
                // The first child with data seeds a parent that has none: index 0 becomes the
                // parent id and the rest is copied, so the currency comes from that child.
                Object[] data = new Object[childData.length];
                data[0] = treeNode.getId();
                System.arraycopy(childData, 1, data, 1, childData.length - 1);
                fatherData = data;
            } else {
                // Only indexes from 2 on are summed, and the currency at index 1 is kept. The
                // parent's array is changed in place; for example, a parent originalval of 100 and
                // a child value of 50 give 150.
                for (int i = 2; i < ((Object[]) fatherData).length; i++) {
                    ((Object[]) fatherData)[i] = ((BigDecimal) ((Object[]) fatherData)[i]).add((BigDecimal) childData[i]);
                }
            }
        }
        treeNode.setData(fatherData);
        if (Objects.isNull(fatherData)) {
            return null;
        }
        return (Object[]) fatherData;
    }

    /**
     * 收集有数据的树节点
     *
     * @param treeNodeList 过滤空节点后，填装的有效节点
     * @param treeNode     树节点
     */
    private void filterNullData(List<TreeNode> treeNodeList, TreeNode treeNode) {
        // Walks the whole tree, even below nodes without data, and collects each node whose data
        // is set.
        List<TreeNode> children = treeNode.getChildren();
        Object data = treeNode.getData();
        if (Objects.nonNull(data)) {
            treeNodeList.add(treeNode);
        }
        if (children != null && children.size() != 0) {
            for (TreeNode child : children) {
                filterNullData(treeNodeList, child);
            }
        }
    }

    /**
     * 为树设置其他属性
     *
     * @param treeNode                  树节点
     * @param assetBookOrg2AssetBookMap 资产账簿与组织的关系
     */
    private void setOtherAttr(TreeNode treeNode, Map<Long, DynamicObject> assetBookOrg2AssetBookMap) {
        // Both branches build the same row, except that isgroupnode is TRUE only for nodes with
        // children. The rowid and assetbook slots both get the node id, and pid is 0 when the
        // parent id is empty.
        List<TreeNode> children = treeNode.getChildren();
        Object data = treeNode.getData();
        if (children != null && children.size() != 0) {
            // After graduallySummaryAmount, a group node without data has no data anywhere below
            // it, so its subtree is skipped.
            if (Objects.isNull(data)) {
                return;
            }
            String pId = treeNode.getParentid();
            long pIdLong = 0L;
            if (StringUtils.isNotEmpty(pId)) {
                pIdLong = Long.parseLong(pId);
            }
            String rowId = treeNode.getId();
            long rowIdLong = 0L;
            if (StringUtils.isNotEmpty(rowId)) {
                rowIdLong = Long.parseLong(rowId);
            }
            Object[] objects = (Object[]) data;
            int len = objects.length;
            // Adds four slots: rowid, pid and isgroupnode in front, assetbookcurperiod at the end.
            // The old assetbook at index 0 and currency at index 1 are not copied; currency is
            // reread from the book.
            Object[] newValues = new Object[len + 4];
            newValues[0] = rowIdLong;
            newValues[1] = pIdLong;
            newValues[2] = Boolean.TRUE;
            newValues[3] = rowIdLong;
            // Gives 0 when the node's organisation has no asset book in the map, for example a
            // parent that only sums its children.
            newValues[4] = getAssetBookBaseCurrency(assetBookOrg2AssetBookMap, rowIdLong);
            System.arraycopy(objects, 2, newValues, 5, len - 2);
            long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, rowIdLong);
            newValues[newValues.length - 1] = assetBookCurPeriodId;
            treeNode.setData(newValues);
            // Each child is rewritten only after this node, and every child is handled on its own.
            for (TreeNode child : children) {
                setOtherAttr(child, assetBookOrg2AssetBookMap);
            }
        } else {
            if (Objects.isNull(data)) {
                return;
            }
            String pId = treeNode.getParentid();
            long pIdLong = 0L;
            if (StringUtils.isNotEmpty(pId)) {
                pIdLong = Long.parseLong(pId);
            }
            String rowId = treeNode.getId();
            long rowIdLong = 0L;
            if (StringUtils.isNotEmpty(rowId)) {
                rowIdLong = Long.parseLong(rowId);
            }
            Object[] objects = (Object[]) data;
            int len = objects.length;
            Object[] newValues = new Object[len + 4];
            newValues[0] = rowIdLong;
            newValues[1] = pIdLong;
            newValues[2] = Boolean.FALSE;
            newValues[3] = rowIdLong;
            newValues[4] = getAssetBookBaseCurrency(assetBookOrg2AssetBookMap, rowIdLong);
            System.arraycopy(objects, 2, newValues, 5, len - 2);
            long assetBookCurPeriodId = getAssetBookCurPeriodId(assetBookOrg2AssetBookMap, rowIdLong);
            newValues[newValues.length - 1] = assetBookCurPeriodId;
            treeNode.setData(newValues);
        }
    }

    /**
     * 获取当前资产账簿基准币
     */
    private long getAssetBookBaseCurrency(Map<Long, DynamicObject> assetBookOrg2AssetBookMap, Long orgId) {
        // Returns 0 for a null id, an empty map or an organisation without a book.
        if (Objects.isNull(orgId) || assetBookOrg2AssetBookMap == null || assetBookOrg2AssetBookMap.size() == 0) {
            return 0L;
        }
        DynamicObject dynamicObject = assetBookOrg2AssetBookMap.get(orgId);
        if (Objects.isNull(dynamicObject)) {
            return 0L;
        } else {
            return (long) dynamicObject.getDynamicObject("basecurrency").getPkValue();
        }
    }


    /**
     * 对 treeNode 树进行求和
     *
     * @param father   父树节点
     * @param treeNode 树节点
     */
    private void sumByTreeNode(TreeNode father, TreeNode treeNode) {
        // Only leaves add anything. A leaf's array is added into its parent's array from index 1
        // on, or copied into a new array with the parent id at index 0 when the parent has none; a
        // leaf with a null father is skipped.
        List<TreeNode> children = treeNode.getChildren();
        if (children != null && children.size() != 0) {
            for (TreeNode child : children) {
                sumByTreeNode(treeNode, child);
            }
        } else {
            Object data = treeNode.getData();
            if (Objects.isNull(data) || Objects.isNull(father)) {
                return;
            }
            Object[] sonObjectArray = (Object[]) data;
            if (father.getData() != null) {
                Object[] fatherObjectArray = (Object[]) father.getData();
                for (int i = 1; i < fatherObjectArray.length; i++) {
                    fatherObjectArray[i] = ((BigDecimal) fatherObjectArray[i]).add((BigDecimal) sonObjectArray[i]);
                }
                father.setData(fatherObjectArray);
            } else {
                String id = father.getId();
                Object[] newValues = new Object[sonObjectArray.length];
                newValues[0] = id;
                System.arraycopy(sonObjectArray, 1, newValues, 1, sonObjectArray.length - 1);
                father.setData(newValues);
            }
        }
    }

    /**
     * 填充树节点
     *
     * @param row      行
     * @param treeNode 树节点
     */
    private void setTreeNodeData(Row row, TreeNode treeNode) {
        String id = treeNode.getId();
        List<TreeNode> children = treeNode.getChildren();
        // A match stops the descent, so a row lands on at most one node per tree, and it replaces
        // any array that node held before.
        if (id.equals(row.getString("assetbook"))) {
            treeNode.setData(RowUtil.toArray(row));
            return;
        }
        if (children != null && children.size() != 0) {
            for (TreeNode child : children) {
                setTreeNodeData(row, child);
            }
        }
    }

    private DataSet getDataSet(List<QFilter> finCardFilters, Set<String> otherRealFields) {
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                algoKey,
                "fa_card_fin",
                getCurSelectedFields(otherRealFields),
                finCardFilters.toArray(new QFilter[]{}),
                null);
        // Narrows the wider selection from getCurSelectedFields down to the report list fields.
        dataSet = dataSet.select(getRptListField(otherRealFields).toArray(new String[]{}));
        // Returns at most 100000 rows per book, ordered by asset book, then asset category
        // descending, then number.
        return dataSet.top(100000).orderBy(new String[]{"assetbook ", "assetcat desc", "number"});
    }

}
