/*
 * Logging helpers: printLog formats and writes an info line only while the isprintlog system
 * parameter is on, and the error-log pair builds a record through LoggerUtils and saves a batch of
 * records.
 */
package kd.fi.aef.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.logic.common.LoggerUtils;

public class LogUtil {

    /** Logs the pattern with each "{}" replaced by the next argument, when sysparam isprintlog is on. */
    public static void printLog(Log log, String pattern, Object... args) {
        if (!SysParamConfig.getBoolean(SysParamConfig.ISPRINTLOG)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(pattern);
        int from = 0;
        // Each pass appends the text before the next "{}" and then the next argument, and stops
        // when either arguments or placeholders run out, so "a{}b{}" with the single argument 1
        // gives "a1b{}".
        for (int i = 0, at; args != null && i < args.length && (at = text.indexOf("{}", from)) >= 0; i++, from = at + 2) {
            sb.append(text, from, at).append(args[i]);
        }
        log.info(sb.append(text.substring(from)).toString());
    }

    public static DynamicObject generateArchiveErrorLog(String billType, Object billId, Long schemeId, String type, String traceId, String errorInfo) {
        return LoggerUtils.generateArchiveErrorLog(billType, billId, schemeId, type, traceId, errorInfo);
    }

    public static void saveErrorLog(List<DynamicObject> errorLogs) {
        // A null or empty list skips the save call entirely.
        if (errorLogs != null && !errorLogs.isEmpty()) {
            SaveServiceHelper.save(errorLogs.toArray(new DynamicObject[0]));
        }
    }
}
