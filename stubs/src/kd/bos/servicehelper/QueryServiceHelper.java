/* Stand-in of the host platform API (kd.bos): ORM queries giving plain rows (reference fields as ids); see host.Orm. */
package kd.bos.servicehelper;

import java.util.List;

import host.H2;
import host.Orm;
import host.SqlPart;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Orm.query(entity, fields, filters, null);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Orm.query(entity, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        SqlPart q = Orm.select(entity, fields, filters, orderBy);
        return new DataSet(q.sql, q.params);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        SqlPart q = Orm.select(entity, "1", filters, null);
        return !H2.rows(q.sql + " LIMIT 1", q.params).isEmpty();
    }
}
