/*
 * Stores bill images in the platform attachment file service and removes them. upload wraps an
 * upload item's bytes in a FileItem whose path is built from the current tenant, account, bill
 * type and file name, and returns the service URL. deleteImagesByFtp reads the archive records for
 * the given ids and groups their bill ids by bill type. For each group it deletes every matching
 * image file, then removes the image-path rows of those files and the archive records whose bill
 * ids were handled.
 */
package kd.fi.aef.logic.common;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;

/**
 * kd.fi.aef.logic.common.FTPUtils
 * <p>
 * FTP工具类
 */
public class FTPUtils {
    /**
     * 上传文件数据包
     *
     * @param fileUploadItem 中间文件数据包对象
     * @return 上传结果，成功时含文件路径
     */
    public static Result upload(FileUploadItem fileUploadItem) {

        // 实例化结果对象
        Result returnResult = new Result();
        // 获得基础的文件服务
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 将影像数据包转化成一个文件
        FileItem fileItem = convertFileItem(fileUploadItem);
        // A null item is reported as a failed Result with a message and nothing is uploaded.
        if (fileItem != null) {
            // 上传影像数据包并获取其路径
            String url = service.upload(fileItem);
            // 设定结果为true
            returnResult.setSucceed(true);
            // 设定设定路径
            returnResult.setUrl(url);
        } else {
            // 设定结果为false
            returnResult.setSucceed(false);
            // 设定错误信息
            returnResult.setErrorMessage("param fileUploadItem  is null");
        }
        return returnResult;
    }

    /**
     * 将影像数据集合（所有的影像数据都被放在byte[]）转化成对应的子级文件
     *
     * @param fileUploadItem 影像数据集合对象
     * @return 文件对象
     */
    private static FileItem convertFileItem(FileUploadItem fileUploadItem) {
        if (fileUploadItem != null) {
            // Stored under the upload item's own file name.
            String fileName = fileUploadItem.getFileName();
            // The storage path depends on the current request's tenant and account, so the same
            // file name from another tenant or account maps to a different path.
            return new FileItem(fileName, FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId(), fileUploadItem.getBillType(), fileName),
                    new ByteArrayInputStream(fileUploadItem.getFileBytes()));
        } else {
            return null;
        }
    }

    /**
     * FTP影像接口
     * 根据影像数据行id集合批量删除影像
     *
     * @param idList         数据行Id集合
     * @param result         结果
     * @param billEntityType 类型
     * @return OperationResult
     */
    public static OperationResult deleteImagesByFtp(List<Long> idList, OperationResult result, MainEntityType billEntityType) {
        // Ids of image-path rows whose files were deleted; only these rows are removed at the end.
        List<Long> imageList = new ArrayList<>();
        // Increases by the number of ids passed in, including ids that match no record.
        result.setBillCount(result.getBillCount() + idList.size());
        QFilter idFilter = new QFilter("id", "in", idList);
        Map<String, List<Long>> map = new HashMap<>();
        FileService imageService = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the DataSet before the second phase issues more queries.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReverseFilingOpService.deleteImagesByFtp", billEntityType.getName(),
                "id,billno,billid,billtype", new QFilter[]{idFilter}, null)) {
            // 遍历查询到的影像数据集合
            for (Row row : dataSet) {
                // 将影像按照单据组分类
                String billType = row.getString("billtype");
                // 获取影像的单据
                Long billid = row.getLong("billid");
                // Groups bill ids by the record's billtype value, so each bill type below needs
                // only one image-path query.
                map.computeIfAbsent(billType, value -> new ArrayList<>()).add(billid);
            }
        }
        List<Long> billidlist = new ArrayList<>();
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            try {
                QFilter billidFilter = new QFilter("billid", "in", entry.getValue());
                // The grouped billtype value is matched against the image-path entity's
                // billtype.id.
                QFilter billTypeFilter = new QFilter("billtype.id", "=", entry.getKey());
                QFilter[] filters = {billidFilter, billTypeFilter};
                DynamicObjectCollection dyns = QueryServiceHelper.query("aef_archieve_imagepath", "id,billid,imagepath", filters);
                for (DynamicObject image : dyns) {
                    // If a delete throws partway through a group, the images already handled in
                    // that group stay in both lists and are still cleaned up; the rest of the
                    // group is skipped.
                    imageService.delete(image.getString("imagepath"));
                    imageList.add(Long.valueOf(image.getLong("id")));
                    billidlist.add(Long.valueOf(image.getLong("billid")));
                }
            } catch (Exception e) {
                result.setSuccess(false);
                // The error info carries no bill number, so it does not say which group failed.
                OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(null);
                result.addErrorInfo(errorInfo);
            }
        }
        DeleteServiceHelper.delete("aef_archieve_imagepath", new QFilter[]{new QFilter("id", "in", imageList)});
        // Matches on billid only, without id or billtype, so every record of this entity with one
        // of those bill ids is removed. Records whose bills had no image-path rows are kept.
        DeleteServiceHelper.delete(billEntityType.getName(), new QFilter[]{new QFilter("billid", "in", billidlist)});
        return result;
    }

}
