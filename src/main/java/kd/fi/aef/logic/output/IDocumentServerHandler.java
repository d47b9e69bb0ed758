/*
 * Defines the contract for an archive output target: each target uploads files, may send a notice,
 * may build a description file, reports a few flags, and rolls archived bills back through
 * executeReveral, the only method without a default. An implementation that overrides nothing
 * reports success from reverse, sendNotice and uploadFile, builds no description file, saves no
 * path records and asks for archive references.
 */
package kd.fi.aef.logic.output;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;

public interface IDocumentServerHandler {

    /**
     * 单据上传回退
     * @param data
     * @return
     */
    default Result reverse(FileUploadItem data) {
        // The default rollback does no work and reports success, so a target without its own
        // rollback looks rolled back to the caller.
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        return returnResult;
    }

    /**
     * 给ftp挂载索引通知
     * @param data
     * @return
     */
    default Result sendNotice(FileUploadItem data) {
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        return returnResult;
    }

    default Result uploadFile(FileUploadItem uploadData) {
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        return returnResult;
    }

    /**
     * 根据上下文生成合适的描述文件
     * @param context
     * @param data
     * @param descriptType
     * @return
     */
    default FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        return null;
    }

    /**
     * 是否需要保存归档的路径记录
     * @return
     */
    default boolean isNeedSaveArchivePathRecords() {
        return false;
    }

    /**
     * 是否需要单据创建归档引用
     * @return
     */
    default boolean isNeedArchiveRef() {
        return true;
    }

    /**
     * 是否为XBRL试点
     * @return
     */
    default boolean isXbrlPoint(ArchiveContext context) {
        // Reads the pilot flag straight from the context, so a null context throws here.
        return context.getIsxbrlpilot();
    }

    /**
     * 影像系统插件批量上传
     */
    default void handleBatchUpload() {
        return;
    }

    /**
     * 初始化服务器
     */
    default void initServer() {

    }

    default boolean isneedattachfile(String isArchieveAttach) {
        // Only the exact string "1" turns attachment archiving on; null, empty or any other text
        // gives false.
        if ("1".equals(isArchieveAttach)) {
            return true;
        }
        return false;
    }

    /**
     * Every implementation has to supply this; the result passed in is what the shown
     * implementations hand to their delete helpers.
     */
    public OperationResult executeReveral(List<Long> idList, OperationResult result,
                                          MainEntityType billEntityType, OperateOption option, ThreadPool threadPoolCash);
}
