/*
 * An output target that transfers nothing: uploads report success without sending data, the other
 * interface defaults apply unchanged, and rollback returns null.
 */
package kd.fi.aef.logic.output.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

public class OutDocumentServerHandler implements IDocumentServerHandler {

    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        return returnResult;
    }

    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result,MainEntityType billEntityType,OperateOption operateOption,ThreadPool threadPoolCash) {
        // Returns null rather than the result passed in, so a caller that uses the return value
        // gets null for this target.
        return null;
    }
}
