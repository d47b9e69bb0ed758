/*
 * Pushes archive files to an FTP directory through GXFTPUtil and talks to the archive web service
 * through GXXmlParseUtil, reporting outcomes as Result or OperationResult. upload and
 * noticeArchive both write into the directory held in the item's custom string, and noticeArchive
 * contacts the service only after its marker files are stored there. getFtpPath builds timestamped
 * directory strings per bill type. deleteImagesByGX asks the service to reverse archives one
 * bill-type group at a time and removes local records only when every group succeeds.
 */
package kd.fi.aef.logic.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;

public class GXUtils {
    private static final Log logger = LogFactory.getLog(GXUtils.class);

    /**
     * Success mirrors the boolean from uploadString. Any exception is logged, and its full stack
     * trace becomes the error message, so callers get a failed Result instead of a thrown
     * exception.
     */
    public static Result upload(GXFTPUtil ftpUtil, FileUploadItem fileUploadItem) {
        Result returnResult = new Result();
        // The whole file is held in memory; the stream only adapts the byte array to the upload
        // call.
        ByteArrayInputStream in = new ByteArrayInputStream(fileUploadItem.getFileBytes());
        String dir = fileUploadItem.getCustomString();
        try {
            if (ftpUtil.uploadString(dir, in, fileUploadItem.getFileName())) {
                returnResult.setSucceed(true);
            } else {
                returnResult.setSucceed(false);
                returnResult.setErrorMessage("upload file failed :" + fileUploadItem.getFileName());
            }
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            returnResult.setSucceed(false);
            returnResult.setErrorMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return returnResult;
    }

    public static Result noticeArchive(GXFTPUtil ftpUtil, FileUploadItem fileUploadItem) {
        Result returnResult = new Result();
        ByteArrayInputStream uploadEndIn = new ByteArrayInputStream("UploadEnd".getBytes());
        ByteArrayInputStream procEndIn = new ByteArrayInputStream("ProcEnd".getBytes());
        String dir = fileUploadItem.getCustomString();
        try {
            // Both markers are written before either result is checked, so ProcEnd.txt is still
            // attempted when UploadEnd.txt fails.
            boolean uploadEndStored = ftpUtil.uploadString(dir, uploadEndIn, "UploadEnd.txt");
            boolean procEndStored = ftpUtil.uploadString(dir, procEndIn, "ProcEnd.txt");
            if (uploadEndStored && procEndStored) {
                // A reply whose return element reads "0" counts as success. Any other reply,
                // including one with no return element, is reported with the raw reply text.
                String xml = GXXmlUtils.getArchiveXmlString(fileUploadItem);
                String returnData = GXXmlParseUtil.invoke(xml);
                if ("0".equals(GXXmlParseUtil.getResultMsg(returnData))) {
                    returnResult.setSucceed(true);
                } else {
                    logger.error("notice file failed :" + returnData);
                    returnResult.setSucceed(false);
                    returnResult.setErrorMessage("notice file failed :" + returnData);
                }
            } else {
                returnResult.setSucceed(false);
                returnResult.setErrorMessage("upload file failed :" + fileUploadItem.getFileName());
            }
        }
        catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            returnResult.setSucceed(false);
            returnResult.setErrorMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return returnResult;
    }

    public static OperationResult deleteImagesByGX(List<Long> idList, OperationResult result, MainEntityType billEntityType) {
        Map<String, Object> extMap = new HashMap(4);
        // The count grows by the number of ids requested, whether or not the service later accepts
        // them.
        result.setBillCount(result.getBillCount() + idList.size());
        QFilter idFilter = new QFilter("id", "in", idList);
        Map<String, List<Long>> map = new HashMap();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReverseFilingOpService.deleteImagesByFtp", billEntityType.getName(), "id,billno,billid,billtype,org.name,org.number", new QFilter[]{idFilter}, null)) {
            // Groups bill ids by bill type: rows (A, 1), (A, 2), (B, 3) give {A: [1, 2], B: [3]}.
            // Organisation name and number are overwritten on each row, so the last row read sets
            // them for every request.
            for (Row row : dataSet) {
                extMap.put("orgname", row.getString("org.name"));
                extMap.put("orgnumber", row.getString("org.number"));
                String billType = row.getString("billtype");
                Long billid = row.getLong("billid");
                map.computeIfAbsent(billType, (key) -> {
                    return new ArrayList();
                }).add(billid);
            }
        }
        // The current user's name and number go into every request; the user id comes from the
        // request context.
        DynamicObject userDyn = QueryServiceHelper.queryOne("bos_user", "name,number", (new QFilter("id", "=", Long.parseLong(RequestContext.get().getUserId()))).toArray());
        extMap.put("name", userDyn.getString("name"));
        extMap.put("number", userDyn.getString("number"));

        // extMap is reused across groups, with billtype and billids replaced on each pass. If
        // idList matches no rows the map is empty and no request is sent.
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            extMap.put("billtype", entry.getKey());
            extMap.put("billids", entry.getValue());
            String xml = GXXmlUtils.getReveralXmlString(extMap);

            try {
                String returnData = GXXmlParseUtil.invoke(xml);
                // The first failing group ends the method without deleting anything locally;
                // requests already sent for earlier groups are not undone here.
                if (!"0".equals(GXXmlParseUtil.getResultMsg(returnData))) {
                    result.setSuccess(false);
                    OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(entry.getKey());
                    errorInfo.setMessage(errorInfo.getMessage() + returnData);
                    logger.error("deleteImagesByGX failed :" + returnData);
                    result.addErrorInfo(errorInfo);
                    return result;
                }
            } catch (Exception e) {
                result.setSuccess(false);
                OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(entry.getKey());
                errorInfo.setMessage(errorInfo.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(e));
                result.addErrorInfo(errorInfo);
                logger.error("deleteImagesByGX failed :" + ExceptionUtils.getExceptionStackTraceMessage(e));
                return result;
            }
        }

        // Local records are deleted only after every bill-type group has returned "0".
        DeleteServiceHelper.delete(billEntityType.getName(), new QFilter[]{new QFilter("id", "in", idList)});
        return result;
    }

    /**
     * Builds a directory ending in a millisecond timestamp. For example, with separator "/",
     * parameter "arc" and bill type "inv", the result is "/arc/inv/" followed by
     * year/month/day/time; a blank parameter drops the first segment. The date part always uses
     * "/" whatever File.separator is.
     */
    public static String getFtpPath(String billType) {
        //路径规则：[参数目录\]单据类型\年/月/日/时分秒毫秒
        String gxarchivefilepath = SysParamConfig.get("gxarchivefilepath");
        if(StringUtils.isNotBlank(gxarchivefilepath)){
            return File.separator + gxarchivefilepath
                    + File.separator + billType
                    + File.separator + DateUtil.getDateString(new Date(), "yyyy/MM/dd/HHmmssSSS");
        }
        return File.separator + billType
                + File.separator + DateUtil.getDateString(new Date(), "yyyy/MM/dd/HHmmssSSS");
    }

}
