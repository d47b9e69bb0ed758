/* Stand-in for the host platform (kd.bos): loads whole rows (copies) of the entity store; the select list is not needed for that. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusinessDataServiceHelper {
    /**
     * The select list is ignored and the whole row is read straight from the store, with no cache,
     * whereas the platform loads only the selected properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return EntityStore.find(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.find(entity, pk);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return EntityStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type.getName(), new QFilter("id", "in", pks).toArray()).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject o : EntityStore.load(entity, new QFilter("id", "in", pks).toArray())) {
            result.put(o.get("id"), o);
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityStore.type(entity).createInstance();
    }
}
