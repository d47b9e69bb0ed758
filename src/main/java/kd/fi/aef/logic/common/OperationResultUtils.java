/*
 * Builds the operation error infos and results used by reverse filing, localizing each message
 * through ResManager. The per-bill failure info, the fatal failure result and the success result
 * each set their own level or flag and switch on message display where a result is built.
 */
package kd.fi.aef.logic.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 操作执行结果工具类
 *
 */
public class OperationResultUtils {
    /**
     * 创建操作错误信息
     */
    public static OperateErrorInfo createOperateErrorInfo(String billNo) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setLevel(ErrorLevel.Error);
        // The localized template takes the bill number at its %s, so each failing bill gets its
        // own message. Level Error marks a failure of that one bill.
        errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。",
                "ReverseFilingOpService_2", "fi-aef-opplugin", new Object[0]), billNo));
        return errorInfo;
    }

    /**
     * 返回错误结果
     */
    public static OperationResult createErrorResult(String errorMsg) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        // The failure result uses FatalError, unlike the per-bill Error above. A null message
        // leaves the message unset instead of writing null.
        errorInfo.setLevel(ErrorLevel.FatalError);
        if (errorMsg != null) {
            errorInfo.setMessage(errorMsg);
        }

        result.addErrorInfo(errorInfo);
        // Message display is switched on so the success text reaches the user.
        result.setShowMessage(true);
        return result;
    }

    /**
     * 返回成功结果
     */
    public static OperationResult createSuccessResult() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage(ResManager.loadKDString("反归档成功。", "ReverseFilingOpService_3", "fi-aef-opplugin", new Object[0]));
        result.setShowMessage(true);
        return result;
    }
}
