package kd.fi.aef.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheHelper {
    private static final Map<CacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    /** The process-wide cache region of the module (one instance per module). */
    public static DistributeCache getDistributeCache(CacheModule module) {
        // computeIfAbsent on the concurrent map lets threads asking for a new module at the same
        // moment share one region rather than each building its own.
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
