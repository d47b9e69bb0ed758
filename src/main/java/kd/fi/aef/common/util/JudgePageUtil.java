package kd.fi.aef.common.util;

import kd.bos.dataentity.OperateOption;

public class JudgePageUtil {
    /** Option variable the scheduled ("intelligent execution") run sets to "true". */
    public static final String IS_FROM_INTELLEXEC = "isFromIntellexec";

    public static boolean isFromIntellexec(OperateOption option) {
        // Compared case-insensitively, so "TRUE" also counts; every other value means false.
        return "true".equalsIgnoreCase(option.getVariableValue(IS_FROM_INTELLEXEC));
    }
}
