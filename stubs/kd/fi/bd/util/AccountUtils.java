package kd.fi.bd.util;
/* Stand-in for the host platform (fi bd): accounts of a chart of accounts from the store's bd_accountview rows
 * (accounttable, parent, isleaf). The stand-in's charts are the same for every org and date. */

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountUtils {
    /** Leaf accounts: isleaf set, or no account has them as parent. */
    public static List<Long> getLeafAccountIds(Object org, Object accountTableId, Date date) {
        DynamicObjectCollection rows = accounts(accountTableId, null);
        Set<Long> parents = new HashSet<>();
        for (DynamicObject r : rows) {
            parents.add(r.getLong("parent"));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            if (r.getBoolean("isleaf") || !parents.contains(r.getLong("id"))) {
                ids.add(r.getLong("id"));
            }
        }
        return ids;
    }

    public static List<Long> getAccountIds(Object org, Object accountTableId, Date date, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : accounts(accountTableId, filter)) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }

    private static DynamicObjectCollection accounts(Object accountTableId, QFilter filter) {
        return QueryServiceHelper.query("bd_accountview", "id, parent, isleaf",
                new QFilter[] {new QFilter("accounttable", "=", accountTableId), filter});
    }
}
