package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountUtil {

    /**
     * Maps each account id to the name of its top-level account (the one without a parent), found
     * through the bd_accountview parent links. Accounts not in the store are absent from the map.
     */
    public static Map<Long, String> getGlAccountNumberBySubledger(Set<Long> accountIds, Long accountTableId) {
        Map<Long, Long> parents = new HashMap<>(16);
        Map<Long, String> names = new HashMap<>(16);
        Set<Long> pending = new HashSet<>(accountIds);
        // The walk goes upward one level per round, querying only parents not yet loaded. For
        // example, 5→4→1 (1 top-level) takes three queries, {5}, {4}, {1}, and maps 5 to the name
        // of 1.
        while (!pending.isEmpty()) {
            Set<Long> next = new HashSet<>(16);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,name,parent.id parentid",
                    new QFilter("id", QCP.in, pending).toArray())) {
                long id = row.getLong("id");
                long parentId = row.getLong("parentid");
                names.put(id, row.getString("name"));
                parents.put(id, parentId);
                // A parentid of 0 marks a top-level account, so no further lookup is queued for
                // it.
                if (parentId != 0 && !parents.containsKey(parentId)) {
                    next.add(parentId);
                }
            }
            // This drops parents loaded in this same round, which the containsKey check misses
            // when a child's row comes before its parent's.
            next.removeAll(parents.keySet());
            pending = next;
        }
        Map<Long, String> result = new HashMap<>(accountIds.size());
        for (Long accountId : accountIds) {
            Long top = accountId;
            // at most one step per known account, so a cycle in the data cannot loop forever
            for (int i = 0; i < parents.size() && names.containsKey(parents.get(top)); i++) {
                top = parents.get(top);
            }
            // If a parent was never returned by the query, top stays at the last loaded account
            // and that account's name is used.
            if (names.containsKey(top)) {
                result.put(accountId, names.get(top));
            }
        }
        return result;
    }
}
