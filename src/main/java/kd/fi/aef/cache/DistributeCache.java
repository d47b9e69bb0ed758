package kd.fi.aef.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache region of string values, shared by all threads of the process.
 */
public class DistributeCache {
    /**
     * ConcurrentHashMap takes no null keys or values, so a null key throws here.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** The value, or null when absent. */
    public String get(String key) {
        return values.get(key);
    }

    /** Stores the value; a null value removes the key. */
    public void put(String key, String value) {
        // Turning a null value into a removal avoids the NullPointerException ConcurrentHashMap
        // would throw on put.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
