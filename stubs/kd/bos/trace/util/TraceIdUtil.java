/* Stand-in for the host platform (kd.bos): per-thread trace id, generated when unset. */
package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {
    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    public static String getCurrentTraceIdString() {
        String id = TRACE_ID.get();
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            TRACE_ID.set(id);
        }
        return id;
    }

    public static void setCurrentTraceId(String traceId) {
        TRACE_ID.set(traceId);
    }
}
