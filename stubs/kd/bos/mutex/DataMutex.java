/* Stand-in for the host platform (kd.bos): data locks in one process-wide table keyed by group, entity and object id. */
package kd.bos.mutex;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.context.RequestContext;

public interface DataMutex extends AutoCloseable {
    static DataMutex create() {
        return new LocalDataMutex();
    }

    /** Requests the locks; result by dataObjId: true when taken, false when already held. */
    Map<String, Boolean> batchrequire(List<Map<String, Object>> requests);

    /** Releases the locks; result by dataObjId: true when a lock was held and is now gone. */
    Map<String, Boolean> batchRelease(List<Map<String, Object>> requests);

    /** "userid" and "lockedTime" (epoch milliseconds) of the holder, null when not locked. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

    @Override
    void close() throws IOException;
}

class LocalDataMutex implements DataMutex {
    private static final ConcurrentMap<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(Object dataObjId, Object groupId, Object entityKey) {
        return groupId + "|" + entityKey + "|" + dataObjId;
    }

    private static String key(Map<String, Object> request) {
        return key(request.get("dataObjId"), request.get("groupId"), request.get("entityKey"));
    }

    @Override
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            Map<String, String> info = new HashMap<>(2);
            info.put("userid", RequestContext.get().getUserId());
            info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
            result.put(String.valueOf(request.get("dataObjId")), LOCKS.putIfAbsent(key(request), info) == null);
        }
        return result;
    }

    @Override
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            result.put(String.valueOf(request.get("dataObjId")), LOCKS.remove(key(request)) != null);
        }
        return result;
    }

    @Override
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = LOCKS.get(key(dataObjId, groupId, entityKey));
        return info == null ? null : new HashMap<>(info);
    }

    @Override
    public void close() {
    }
}
