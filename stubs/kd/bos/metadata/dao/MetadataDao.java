/* Stand-in for the host platform (kd.bos): form metadata ids by number, read from the store's "bos_formmeta" rows; null when none. */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

import java.util.List;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        List<DynamicObject> rows = EntityStore.load("bos_formmeta", new QFilter("number", "=", number).toArray());
        return rows.isEmpty() ? null : rows.get(0).getString("id");
    }
}
