/*
 * Gathers upload items into one ArchiveInfo per bill and pushes them to a remote service in one
 * batch. initServer reads one service configuration row and builds the upload URL. uploadFile only
 * buffers items in allMap, keyed by the id DOWJONESUtils derives from each item. handleBatchUpload
 * then sends every buffered entry to uploadUrl, so initServer has to run first or the push gets a
 * null URL. Entries stay in allMap after the push.
 */
package kd.fi.aef.logic.output.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.logic.common.DOWJONESUtils;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

public class DOWJONESDocumentServerHndler implements IDocumentServerHandler {

    /**
     * Per-instance buffer holding one ArchiveInfo per bill id; it is filled by uploadFile and read
     * by handleBatchUpload.
     */
    Map<String, ArchiveInfo> allMap = new HashMap<>();

    String uploadUrl;

    @Override
    public void initServer() {
        // With a null filter, queryOne takes a single row of aef_serviceconfig; only serviceip and
        // serviceport are used here.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "ArchiveOpService_4", "fi-aef-opplugin");
            throw new KDBizException(message);
        }
        String serviceip = imageConfig.getString("serviceip");
        String serviceport = imageConfig.getString("serviceport");
        uploadUrl = DowJonesVideoImp.getServiceUrl("/services/UploadAttachment.ashx", serviceip, serviceport);
        // A blank URL stops initialization with a business exception before any upload is
        // buffered.
        if (StringUtils.isEmpty(uploadUrl)) {
            message = ResManager.loadKDString("道可维斯服务器路径为空。", "ArchiveOpService_5", "fi-aef-opplugin");
            throw new KDBizException(message);
        }
    }

    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        Result result = new Result();
        result.setSucceed(true);
        if(uploadData != null){
            String DowjonesId =  DOWJONESUtils.getBillDowsId(uploadData);
            // The first item for an id becomes the base ArchiveInfo, and later items for the same
            // id are appended as attachments, so three items for one bill give one map entry with
            // two appended files.
            ArchiveInfo archiveInfo = allMap.get(DowjonesId);
            if(archiveInfo != null){
                // The attachment list is created on first append because convertArchiveInfo may
                // leave it null.
                if(archiveInfo.getAttachInfo() == null) {
                    List<FileInfo> attachFiles = new ArrayList<>();
                    archiveInfo.setAttachInfo(attachFiles);
                }
                archiveInfo.getAttachInfo().add(new FileInfo(uploadData.getFileName(), uploadData.getFileBytes()));
            }else{
                archiveInfo = DOWJONESUtils.convertArchiveInfo(uploadData);
                allMap.put(DowjonesId,archiveInfo);
            }
        }
        // Reports success whatever happens, because nothing is sent here; push errors cannot show
        // in this result.
        return result;
    }

    @Override
    public void handleBatchUpload() {
        // One push per bill id, in HashMap order.
        if(allMap.size() > 0){
            for(Map.Entry<String,ArchiveInfo> entry : allMap.entrySet()){
                DowJonesVideoImp.PushFileToDowJones(this.uploadUrl,entry.getValue());
            }
        }
    }

    /**
     * dowjjones的归档反审核时删除已上传的影像
     * @param idList
     * @return
     */
    @Override
    public OperationResult executeReveral(List<Long> idList,OperationResult result,MainEntityType billEntityType,OperateOption option,ThreadPool threadPoolCash) {
        // Delegates to the delete helper; option and threadPoolCash are not used.
        return DOWJONESUtils.deleteImagesByDowJones(idList,result,billEntityType);
    }
}
