/*
 * Supplies depreciation-list data to a Qing analysis page in two steps that share state through
 * the "fa" app cache, keyed by page id. getMeta reads the serialized query parameters and report
 * columns from the form's page cache. It runs the depreciation query batch by batch, unions the
 * batches and left-joins depreciation adjustment amounts. It then adds asset-category level
 * columns, caches the data set, and stores both the cache id and the field metadata built from the
 * matching columns. getData must run after getMeta for the same page id: it reads both entries
 * back and returns one page of rows laid out in the metadata's column order.
 */
package kd.fi.fa.report.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.FractionalType;
import kd.bos.algo.datatype.IntegralType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.fi.fa.business.enums.AssetCatApplyTypeEnum;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.report.query.FaDepreciationListQuery;
import kd.fi.fa.report.util.Rpt;

/**
 * 折旧清单数据
 */
public class FaQingDepreciationDataProvider implements IQingDataProvider {

	/**
	 * Page-cache keys under which the form stores the Base64-serialized ReportQueryParam and the
	 * list of report columns read by getMeta.
	 */
	public static final String CACHE_QUERY_PARAM = "queryparam";
	public static final String COLUMNS = "columns";
	/**
	 * App-cache key prefixes; the page id is appended, so each Qing page keeps its own cache id
	 * and metadata.
	 */
	private static final String CACHE_ID = "FaQingDepreciationDataProvider_cacheID";
	private static final String QING_META = "FaQingDepreciationDataProvider_qingMeta";

	/**
	 * Field keys of column groups whose child captions get a beginning, current or ending period
	 * prefix in getMeta.
	 */
	public static final String BEGINNING = "beginning";
	public static final String CURRENT = "current";
	public static final String ENDING = "ending";
	private static final Log logger = LogFactory.getLog(FaQingDepreciationDataProvider.class);


	/**
	 * startRow is 1-based, so row startRow - 1 of the cached set is the first returned; e.g.
	 * startRow 1 with limit 100 reads offsets 0 to 99.
	 */
	@Override
	public QingData getData(String pageId, int startRow, int limit) {
		IAppCache appCache = AppCache.get("fa");
		QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(appCache
				.get(QING_META + pageId, String.class));
		String cacheId = (String) SerializationUtils.deSerializeFromBase64(
				appCache.get(CACHE_ID + pageId, String.class));

		QingData qingData = new QingData();
		Map<String, Integer> fieldMap = buildQingDataIndexMap(qingMeta); 

		List<Object[]> rowList = new ArrayList<>();
		// Without a cache id no rows are read, and an empty row list is returned along with the
		// index map.
		if (cacheId != null) {
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			int rowCount = cacheDataSet.getRowCount();

			List<Row> list;
			// Past the end nothing is read; e.g. with 50 cached rows and startRow 51, 50 >= 50
			// gives an empty list.
			if ((startRow - 1) >= rowCount) {
				list = new ArrayList<>(0);
			} else {
				list = cacheDataSet.getList(startRow - 1, limit);
			}
			Set<Map.Entry<String, Integer>> entrySet = fieldMap.entrySet();
			
			int size = entrySet.size();

			for (Row row : list) {
				// Each row array has one slot per distinct column key, placed at the index from
				// buildQingDataIndexMap.
				Object[] data = new Object[size];
				
				for (Map.Entry<String, Integer> entry : entrySet) {
					String fieldName = entry.getKey();
					int columnIndex = entry.getValue();
					
					// The financial category is stored as a value; here it is swapped for its
					// display name from AssetCatApplyTypeEnum.
					if ("realcard.assetcat.applytype".equals(fieldName)) {
						data[columnIndex] = AssetCatApplyTypeEnum.getNameByValue(row.get(fieldName));
						continue;
					}
					// Keys are lowercased metadata keys, and getMeta built those keys from
					// lowercased data-set field names, so they name fields of the cached row.
					data[columnIndex] = row.get(fieldName);
				}
				
				rowList.add(data);
			}
		}
		qingData.setDataindex(fieldMap);
		qingData.setRows(rowList);

		return qingData;
	}
	
	/**
	 * 构造QingData的列与数据索引映射map
	 * <p>
	 * 	期初aa，期初bb，期初aa
	 * </p>
	 */
	private Map<String, Integer> buildQingDataIndexMap (final QingMeta qingMeta) {
		// Gives consecutive indices to the distinct lowercased column keys in metadata order; a
		// repeated key keeps its first index and uses no number, so keys A, b, a yield a:0 and
		// b:1. LinkedHashMap keeps that order for the index map.
		List<Field> cols = qingMeta.getColumns();
		
		//数据索引与列映射
		Map<String, Integer> qingDataIndexMap = new LinkedHashMap<>(qingMeta.getColumns().size());
		
		//数据每列对应的索引位置序号
		int columnSeqNo = 0;
		for (Field col : cols) {
			if (!qingDataIndexMap.containsKey(col.getKey()
					.toLowerCase())) {
				qingDataIndexMap.put(col.getKey().toLowerCase(), columnSeqNo++);
			}
		}
		return qingDataIndexMap;

	}


	/**
	 * 获取元数据
	 */
	@Override
	public QingMeta getMeta(String pageId) {
		// 记录下方法执行耗时
		long t1 = System.currentTimeMillis();
		
		// getMeta builds the data set, caches it and returns the field metadata that getData later
		// uses to lay out rows.
		IAppCache appCache = AppCache.get("fa");
		IPageCache pageCache = getPageCache(pageId);
		String filterStr = pageCache.get(CACHE_QUERY_PARAM);
		String columns = pageCache.get(COLUMNS);

		ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils
				.deSerializeFromBase64(filterStr);

		List<AbstractReportColumn> columnList = (List<AbstractReportColumn>) SerializationUtils
				.deSerializeFromBase64(columns);
		// This column gives the financial category a caption. The field is added to otherRealFields
		// below, so the query fetches it.
		columnList.add(Rpt.createColumn(new LocaleString(ResManager.loadKDString("财务分类", "FaQingDepreciationDataProvider_3",
				"fi-fa-report", new Object[0])),
				"realcard.assetcat.applytype", "text"));

		Map<String, ReportColumn> columnMap = new HashMap<>();
		// 其它需查询的基础资料字段
		Set<String> otherRealFields = new HashSet<>();
		
		// Each column is registered under the lowercased name its data-set field will have:
		// realcard references as "realcard.<displayProp>", fid references as the display prop, and
		// others as the field key. The reference fields are also added to the extra fields the
		// query must fetch.
		for (AbstractReportColumn abstractColumn : columnList) {
			if (abstractColumn instanceof ReportColumn) {
				ReportColumn column = (ReportColumn) abstractColumn;
				if (column.getRefBasedataProp() != null && "realcard".equals(column.getRefBasedataProp())) {
					String realRefField = "realcard." + column.getDisplayProp();
					realRefField = realRefField.toLowerCase();
					otherRealFields.add(realRefField);
					columnMap.put(realRefField, column);
				} else if (column.getRefBasedataProp() != null && "fid".equals(column.getRefBasedataProp())) {
					String finRefField = column.getDisplayProp();
					finRefField = finRefField.toLowerCase();
					otherRealFields.add(finRefField);
					columnMap.put(finRefField, column);
				} else {
					columnMap.put(column.getFieldKey().toLowerCase(), column);
					// Aliases so that name-style data-set fields such as realcard.assetname or
					// period_1_number take their caption from the same report column.
					if("realcard".equals(column.getFieldKey())){
						columnMap.put("realcard.assetname", column);
					}
					if("category1".equals(column.getFieldKey())){
						columnMap.put("category1.name", column);
					}
				  if("depreciation_method".equals(column.getFieldKey())){
					  columnMap.put("depreciation_method.name", column);
				  }
				  if("period".equals(column.getFieldKey())){
					  columnMap.put("period_1_number", column);
				  }
				}
			} else {/*分组字段*/
				// Any column that is not a ReportColumn is treated as a group, and its children
				// are cast to ReportColumn.
				ReportColumnGroup columnGroup = (ReportColumnGroup) abstractColumn;
				List<AbstractReportColumn> groupColumns = columnGroup.getChildren();
				
				for (AbstractReportColumn groupColumn : groupColumns) {
					ReportColumn column = (ReportColumn) groupColumn;
					
					if (BEGINNING.equals(columnGroup.getFieldKey())) {//如果是期初分组的
						// The child caption is changed in place, e.g. a caption X in the beginning
						// group becomes the localized "期初X". The same column objects are later
						// passed to getAssetLevelDs.
						column.getCaption().setLocaleValue(String.format(
								ResManager.loadKDString("期初%s", "FaQingDepreciationDataProvider_0",
										"fi-fa-report", new Object[0]), column.getCaption().getLocaleValue()));
					} else if (CURRENT.equals(columnGroup.getFieldKey())) {
						column.getCaption().setLocaleValue(String.format(
								ResManager.loadKDString("本期%s", "FaQingDepreciationDataProvider_1",
										"fi-fa-report", new Object[0]), column.getCaption().getLocaleValue()));
					} else if (ENDING.equals(columnGroup.getFieldKey())) {
						column.getCaption().setLocaleValue(String.format(
								ResManager.loadKDString("期末%s", "FaQingDepreciationDataProvider_2",
										"fi-fa-report", new Object[0]), column.getCaption().getLocaleValue()));
					}
					
					if (column.getRefBasedataProp() != null && "realcard".equals(column.getRefBasedataProp())) {
						String realRefField = "realcard." + column.getDisplayProp();
						realRefField = realRefField.toLowerCase();
						otherRealFields.add(realRefField);
						columnMap.put(realRefField, column);
					} else if (column.getRefBasedataProp() != null && "fid".equals(column.getRefBasedataProp())) {
						String finRefField = column.getDisplayProp();
						finRefField = finRefField.toLowerCase();
						otherRealFields.add(finRefField);
						columnMap.put(finRefField, column);
					} 
					
					// Unlike top-level columns, this key is not lowercased, while the field lookup
					// below uses lowercased data-set names.
					columnMap.put(column.getFieldKey(), column);
					
				}
			}
		}

		otherRealFields.add("realcard.assetcat.applytype");
		
		DataSet dataSet = null;
		QingMeta qingMeta = new QingMeta();

		try {
			// 分批构造查询
			FaDepreciationListQuery queryPlugin = new FaDepreciationListQuery();
			queryPlugin.setFromQingAnaly(true);
			// The batch-split data set has one row per batch. Before each query, the shared
			// queryParam's batch info gets that row and its index, so query returns only that
			// batch.
			DataSet batchSplitDataSet = queryPlugin.queryBatchBy(queryParam);
			int batchIndex = 0;
			for (Row row : batchSplitDataSet) {
				long pt1 = System.currentTimeMillis();
				ReportBatchQueryInfo reportBatchQueryInfo = (ReportBatchQueryInfo) queryParam.byBatchInfo();
				reportBatchQueryInfo.setCurrentBatchIndex(batchIndex ++);
				reportBatchQueryInfo.getCurrentBatchRows().clear();
				reportBatchQueryInfo.getCurrentBatchRows().add(row);
				

				try {
					DataSet perDataSet = queryPlugin.query(queryParam, otherRealFields);
					long pt2 = System.currentTimeMillis();
					logger.warn("qing depre batch getMeta const1 = {}", pt2-pt1);
					if (dataSet == null) {
						dataSet = perDataSet;
					} else {
						// Batches are appended with union, so each batch must have the same
						// fields.
						dataSet = dataSet.union(perDataSet);
					}
					
				} catch (Throwable throwable) {
					logger.error(ThrowableHelper.toString(throwable));
					// The full trace is logged, and the failure is rethrown as a business
					// exception with the original message.
					throw new KDBizException(throwable.getMessage());
				}
				
				long pt3 = System.currentTimeMillis();
				logger.warn("qing depre batch getMeta const2 = {}", pt3-pt1);
			}
			
			// Adjustment rows are queried before the empty check, so this runs even when no batch
			// produced data.
			DataSet depAdjustDataSet = getDepAdjustDataSet(queryParam);
			// This is reached only when no batch existed: an empty meta is returned with nothing cached.
			if (dataSet == null) {
				return qingMeta;
			}
			
			
			// Joins on period and card; the select keeps every original field plus the two
			// adjustment amounts, which stay null for rows with no matching adjustment.
			dataSet = dataSet.leftJoin(depAdjustDataSet).on("period_1", "periodid").on("masterid", "realcardid")
						.select(FaDepreciationListQuery.getFieldsByDataSet(dataSet).toArray(new String[0]), new String[] { "bfrdepreamount", "aftdepreamount" }).finish();
			
			// A missing amount falls back to actual depreciation; e.g. actual 100 with no
			// adjustment gives 100 and 100, while adjusted amounts 80 and 120 give 80 and 120.
			dataSet = dataSet.addField("case when bfrdepreamount is null then actual_depreciation else bfrdepreamount end", "bef_adjust_depreciation")
					.addField("case when aftdepreamount is null then actual_depreciation else aftdepreamount end", "aft_adjust_depreciation");
		} catch (Throwable e) {
			// Only the message is logged here before the same throwable is rethrown.
			logger.error("查询数据失败：" + e.getMessage());
			throw e;
		}

		long levelStart = System.currentTimeMillis();
		// Level columns are added to the joined set that already has the adjustment columns, so
		// they end up in the cached data.
		dataSet = FaReportQingUtils.getAssetLevelDs(dataSet, "FaQingDepreciationData", "realcard.assetcat",
					"assetcat.level", "org", columnList, columnMap);
		long levelEnd = System.currentTimeMillis();
		logger.warn("qing depre getMeta level const = {}", levelEnd - levelStart);
		
		
		// 缓存数据集，getData按缓存ID取数
		CachedDataSet cachedDataSet = dataSet.cache(CacheHint.getDefault());
		String cacheId = cachedDataSet.getCacheId();
		// The cache id is stored Base64-serialized, matching the deserialization in getData.
		appCache.put(CACHE_ID + pageId, SerializationUtils.serializeToBase64(cacheId));

		RowMeta rowMeta = dataSet.getRowMeta();
		kd.bos.algo.Field[] fields = rowMeta.getFields();
		// Only data-set fields with a matching report column become Qing fields. Other fields stay
		// in the cached set, but getData never emits them because its index map comes from this
		// metadata.
		for (kd.bos.algo.Field field : fields) {
			kd.bos.entity.qing.Field qingField = new kd.bos.entity.qing.Field();
			String fieldName = field.getName().toLowerCase();
			
			ReportColumn reportColumn = columnMap.get(fieldName);
			
			if (reportColumn != null) {
				qingField.setKey(fieldName);
				qingField.setName(reportColumn.getCaption());
				qingField.setHide(reportColumn.isHide());
				// These fields are hidden whatever the column setting, while their aliases, such
				// as realcard.assetname, follow the column's own hide flag.
				if ("realcard".equals(fieldName)) {
					qingField.setHide(true);
				}
				if ("category".equals(fieldName)) {
					qingField.setHide(true);
				}
				if ("depreciation_method".equals(fieldName)) {
					qingField.setHide(true);
				}
				if ("period".equals(fieldName)) {
					qingField.setHide(true);
				}
				qingField.setFieldType(getQingTypeByAlgoType(field.getDataType()).toNumber());
				// Timestamp fields are first mapped to DateTime and then presented to Qing as
				// String.
				if (field.getDataType() instanceof TimestampType) {
					qingField.setFieldType(QingFieldType.String.toNumber());
				}
				
				qingMeta.addColumn(qingField);
			}
		}

		// The metadata is stored after the data set is cached, so getData finds both entries for
		// this page.
		appCache.put(QING_META + pageId, SerializationUtils.serializeToBase64(qingMeta));
		
		long t2 = System.currentTimeMillis();
		logger.warn("qing depre getMeta const = {}", t2 - t1);
		return qingMeta;
	}
	
	/**
	 * Reads filter values for an inclusive period range, a depreciation use and the selected orgs.
	 * It returns adjustment entries from bills with status 'C', and the column aliases match the
	 * join keys used in getMeta.
	 */
	private DataSet getDepAdjustDataSet(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		long startPeriodId = filterInfo.getLong("period_start");
		long endPeriodId = filterInfo.getLong("period_end");
		long depreUse = filterInfo.getLong("depreuse");
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("q_org");
		List<Object> orgIds = new LinkedList<>();
		for (DynamicObject org : orgs) {
			orgIds.add(org.getPkValue());
		}
		
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select a.frealcardid realcardid, a.fbfrdepreamount bfrdepreamount, a.faftdepreamount aftdepreamount, "
				+ "b.fperiodid periodid "
				+ "from t_fa_depreadjustentry a "
				+ "inner join t_fa_depreadjustbill b on a.fid = b.fid "
				+ "where b.fbillstatus = 'C'", new Object[0]);
		sqlBuilder.append(" and b.fperiodid >= ?", new Object[] {startPeriodId});
		sqlBuilder.append(" and b.fperiodid <= ?", new Object[] {endPeriodId});
		sqlBuilder.append(" and b.fdepreuseid = ?", new Object[] {depreUse});
		sqlBuilder.appendIn(" and b.forgid ", orgIds);

		
		return DB.queryDataSet(FaQingDepreciationDataProvider.class.getName(), DBRoute.of("fa"), sqlBuilder);
	}

	/**
	 * Checks the known algo types in turn; any type not listed here, such as a string field, maps
	 * to String.
	 */
	private QingFieldType getQingTypeByAlgoType(DataType algoType) {

		if (algoType instanceof FractionalType) {
			return QingFieldType.Number;
		}
		if (algoType instanceof IntegralType) {
			return QingFieldType.Int;
		}
		if (algoType instanceof DateType) {
			return QingFieldType.Date;
		}
		if (algoType instanceof TimestampType) {
			return QingFieldType.DateTime;
		}
		if (algoType instanceof BooleanType) {
			return QingFieldType.Boolean;
		}
		return QingFieldType.String;

	}

	/**
	 * Requires the view for pageId to be open in the current session, since the page cache is
	 * obtained as a service of that view.
	 */
	private IPageCache getPageCache(String pageId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		return (IPageCache) view.getService(IPageCache.class);
	}

}
