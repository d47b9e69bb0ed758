/*
 * Sends each item straight to FTP through FTPUtils and deletes uploaded images the same way on
 * rollback. It asks callers to save archive path records and not to create bill archive
 * references, the reverse of both interface defaults.
 */
package kd.fi.aef.logic.output.impl;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.logic.common.FTPUtils;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

public class FTPDocumentServerHandler implements IDocumentServerHandler {

    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        return FTPUtils.upload(uploadData);
    }

    @Override
    public boolean isNeedSaveArchivePathRecords() {
        return true;
    }

    @Override
    public boolean isNeedArchiveRef() {
        return false;
    }


    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result,MainEntityType billEntityType,OperateOption operateOption,ThreadPool threadPoolCash){
        // Option and thread pool are not used by this rollback.
        return FTPUtils.deleteImagesByFtp(idList,result, billEntityType);
    }
}
