/* Stand-in for the host platform (kd.bos): deletes the matching rows from the entity store. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(entity, filters);
    }
}
