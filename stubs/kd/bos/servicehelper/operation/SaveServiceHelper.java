/* Stand-in for the host platform (kd.bos): saves rows into the entity store (ids assigned, stored as copies). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            EntityStore.put(o);
        }
        return objects;
    }
}
