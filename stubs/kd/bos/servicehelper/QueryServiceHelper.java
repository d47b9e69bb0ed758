/* Stand-in for the host platform (kd.bos): queries on the entity store; results are flat rows keyed by select alias. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

import java.util.Map;

public class QueryServiceHelper {
    /**
     * The algoKey plays no part, and the rows come from an in-memory list rather than a database
     * query as on the platform.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new ListDataSet(EntityStore.query(entity, select, filters, orderBy));
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : EntityStore.query(entity, select, filters, orderBy)) {
            DynamicObject o = new DynamicObject(type);
            o.getValues().putAll(row);
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.load(entity, filters).isEmpty();
    }
}
