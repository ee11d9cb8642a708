/* Stand-in of the host platform API (kd.bos): ORM loads giving whole entity objects (references as objects, entries as collections); see host.Orm. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** All fields are loaded, whatever the list names; null filters load all. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Orm.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Orm.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Orm.load(entity, filters).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }
}
