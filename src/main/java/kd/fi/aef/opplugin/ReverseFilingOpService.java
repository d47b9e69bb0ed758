/*
 * Reverses archive records. reverse checks the server configuration, keeps the requested record
 * ids that still exist in the record entity and reports the rest. It hands the kept ids to the
 * document-server handler chosen by the uploadway option, together with the result so far and a
 * four-thread pool. When any id was missing, the final result is forced unsuccessful whatever the
 * handler returns.
 */
package kd.fi.aef.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.OperationResultUtils;

/**
 * The reverse operation on an archive record list (aef_acelre, aef_acelre_tax or aef_acelre_rpt):
 * the document-server handler of the configured upload way reverses the chosen records.
 */
public class ReverseFilingOpService {

    public OperationResult reverse(String recordEntity, List<Long> recordIds, OperateOption option) {
        String message = ArchiveUtil.getServerConfig(option);
        // A non-empty configuration message returns an error result before anything is queried.
        if (!message.isEmpty()) {
            return OperationResultUtils.createErrorResult(message);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        Set<Long> existing = new HashSet<>(recordIds.size());
        try (DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), recordEntity, "id", new QFilter("id", "in", recordIds).toArray(), null)) {
            for (Row row : set) {
                existing.add(row.getLong("id"));
            }
        }
        List<Long> idList = new ArrayList<>(recordIds.size());
        // idList keeps the caller's order. An id listed twice is passed twice, since only
        // existence is checked.
        for (Long id : recordIds) {
            if (existing.contains(id)) {
                idList.add(id);
            } else {
                result.setSuccess(false);
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(String.format(ResManager.loadKDString("%s %s does not exist.", "ReverseFilingOpService_0", "fi-aef-common"), recordEntity, id));
                result.addErrorInfo(errorInfo);
            }
        }
        // When no requested record exists, the handler is never called and the result carries only
        // the not-found errors.
        if (idList.isEmpty()) {
            return result;
        }
        // The found flag and the pre-call result are kept because the handler's return value
        // replaces result.
        boolean allFound = result.isSuccess();
        OperationResult found = result;
        try (ThreadPool pool = new ThreadPool("ReverseFilingOpService", 4)) {
            // The handler gets the result holding any not-found errors, the record entity's
            // metadata and the pool, which is closed when this try block ends.
            result = LogicUtils.getDocumentServerByUploadWay(option.getVariableValue("uploadway"))
                    .executeReveral(idList, result, EntityMetadataCache.getDataEntityType(recordEntity), option, pool);
        } catch (Exception e) {
            // A handler exception gives a fresh error result with the stack trace; the not-found
            // errors gathered earlier are not included.
            return OperationResultUtils.createErrorResult(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // the way-4 Out handler gives no result: then the errors found above are the result
        if (!allFound) {
            // A successful handler result cannot hide missing records. With ids {1,2} where 2 is
            // missing, the call fails even if record 1 is reversed.
            result = result != null ? result : found;
            result.setSuccess(false);
        }
        return result;
    }
}
