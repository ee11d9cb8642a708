/*
 * Reads rows of the fixed-asset bill parameter entity. Callers pass their own filters, the
 * parameter-name filter is appended to them, and the query returns the id, param, org, entity and
 * value columns. queryOne builds on query and keeps only the first row.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产应用参数（fa_billparam）：按参数名及组织（0 为全部组织）、实体等条件取参数行，参数值在 value 字段。
 */
public class FaBillParamUtils {

    private static final String BILL_PARAM = "fa_billparam";
    private static final String FIELDS = "id,param,org,entity,value";

    public static DynamicObjectCollection query(String param, List<QFilter> filters) {
        return QueryServiceHelper.query(BILL_PARAM, FIELDS, withParam(param, filters));
    }

    /**
     * 第一条符合条件的参数行，没有时为 null。
     */
    public static DynamicObject queryOne(String param, List<QFilter> filters) {
        DynamicObjectCollection params = query(param, filters);
        return params == null || params.isEmpty() ? null : params.get(0);
    }

    private static QFilter[] withParam(String param, List<QFilter> filters) {
        // Copies the caller's list, so adding the param filter never changes it; a null list
        // throws here.
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("param", "=", param));
        return all.toArray(new QFilter[0]);
    }
}
