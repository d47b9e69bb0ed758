/*
 * Connects the archiving module to a remote archive service whose address and credentials sit in
 * one aef_serviceconfig record. The public methods first resolve the service URLs from that record
 * and an app token. They then send one file item per call to upload, notify or reverse, choosing
 * among an OpenApi call, an eafc business-service call when the archivetoxinghan parameter is set,
 * or a plain HTTP POST. Each reply becomes a Result that succeeds only when errcode is "0000", and
 * on the HTTP route files above 10485760 bytes go through an upload-id, chunk and merge sequence.
 * Reversing a list of bill ids splits them into schemes, runs each on the supplied thread pool and
 * merges the task outcomes into one OperationResult.
 */
package kd.fi.aef.logic.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.ImageServerUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.MD5;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;

public class FPYUtils {
    private static final Log logger = LogFactory.getLog(FPYUtils.class);
    /**
     * Reply keys read after normalisation; the HTTP route renames errorCode and message to these
     * two names, so every route's reply is parsed the same way.
     */
    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    /**
     * Key of the payload that reverse copies into a Result when the call fails.
     */
    private static final String DATA = "data";
    /**
     * 10485760 is 10 × 1024 × 1024, the same byte size toUploadChunk uses per chunk, so a file one
     * byte over the limit splits into exactly two chunks.
     */
    public static final long lIMIT_SIZE = 10485760L; //超过10M的文件分片上传
    /**
     * Compared with the normalised errcode text; a missing errcode becomes the string "null" after
     * concatenation with "" and so counts as failure.
     */
    private static String SUCCESS_CODE = "0000";//发票云的成功响应编码

    /**
     * Reads the config record, fetches an app token and returns the upload and notice URLs from
     * the URL triple, dropping the third one that initialURL3 keeps; a missing record or empty
     * token throws KDBizException instead of returning empty URLs.
     */
    public static Tuple<String, String> initialURL() {
        String uploadUrl = "";
        String noticeUrl = "";
        // queryOne with a null filter yields one row of aef_serviceconfig, or null when there is
        // none, which is the not-configured case handled below.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "FPYUtils_0", "fi-aef-common");
            throw new KDBizException(message);
        }

        // The token is passed to getURL, so an empty one is rejected before any URL is built.
        String token = FpyOperateUtil.getAppToken(imageConfig);
        if (StringUtils.isEmpty(token)) {
            message = ResManager.loadKDString("获取发票云授权access_token失败。", "FPYUtils_1", "fi-aef-common");
            throw new KDBizException(message);
        }
        // item1 is the upload URL and item2 the notice URL; buildOption reads item3 as the delete
        // URL.
        ThreeTuple<String, String, String> url = FpyOperateUtil.getURL(imageConfig, token);
        uploadUrl = url.item1;
        noticeUrl = url.item2;
        return new Tuple(uploadUrl, noticeUrl);
    }


    /**
     * Same lookup and checks as initialURL, but returns the whole triple in the order buildOption
     * uses it: upload, notice, delete.
     */
    public static ThreeTuple<String, String, String> initialURL3() {
        // 查询归档服务器配置信息
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "FPYUtils_0", "fi-aef-common");
            throw new KDBizException(message);
        }

        String token = FpyOperateUtil.getAppToken(imageConfig);
        if (StringUtils.isEmpty(token)) {
            message = ResManager.loadKDString("获取发票云授权access_token失败。", "FPYUtils_1", "fi-aef-common");
            throw new KDBizException(message);
        }

        return FpyOperateUtil.getURL(imageConfig, token);

    }

    /**
     * 反归档处理
     */
    public static Result reverse(String uploadDeleteUrl, FileUploadItem fileUploadItem) {
        // Starts as success; only a transport exception or a non-"0000" errcode turns it to
        // failure, so an empty reply leaves it successful.
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        // Request body for the reversal call, built from the item's book, institution, period,
        // business type, archivist and data source fields.
        Map<String, Object> map = new HashMap<>(7);
        map.put("accountBookNo", fileUploadItem.getAccountBookNo());
        map.put("accountBookName", fileUploadItem.getAccountBookName());
        map.put("institutionIssuesNo", fileUploadItem.getInstitutionIssuesNo());
        map.put("institutionIssuesName", fileUploadItem.getInstitutionIssuesName());
        map.put("period", fileUploadItem.getPeriod());
        // Each key of the bill-id map is split on dots and its second segment kept, then joined
        // with commas: keys "voucher.1001" and "voucher.1002" give "1001,1002", in the map's
        // key-set order. A key without a dot throws an index exception here.
        map.put("billids", fileUploadItem.getBillidsMap().keySet().stream().map(key -> key.split("\\.")[1]).collect(Collectors.joining(",")));
        map.put("businessType", fileUploadItem.getBusinessType());
        map.put("archivist", fileUploadItem.getArchivist());
        map.put("dataSource", fileUploadItem.getDataSource());
        logger.info("上传文件入参：{}", new JSONObject(map).toJSONString());
        // A URL containing eafc_collect but not access_token goes through OpenApi; a URL
        // containing both falls through to the branches below like any other URL.
        boolean isFpyEafc = uploadDeleteUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadDeleteUrl.contains("access_token");
        if (isFpyEafc && !isOnlyDeployed) {
            // Only the OpenApi route carries the file content in the reversal body.
            map.put("filebase64",fileUploadItem.getFilebase64());
            //远程调用使用OpenApi
            //设置错误码
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadDeleteUrl,map);
            // OpenApi reports success as a status flag, so the code is forced to "0000" to match
            // what the other routes leave in errcode on success.
            if(apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            returnResult.setSucceed(apiResult.isStatus());
            returnResult.setErrorCcode(apiResult.getErrorCode());
            returnResult.setErrorMessage(apiResult.getMessage());
            // This route copies the reply data even on success; the other routes attach data only
            // on failure.
            returnResult.setData(apiResult.getData());
            return returnResult;
        }

        String responseContent = "";
        String code = "";
        String description = "";
        try {
            // With archivetoxinghan set, the reversal runs as isRepeatArchive of the eafc
            // FileHandleService, and its map reply is turned back into JSON so the parsing below
            // is shared.
            if (SysParamConfig.getBoolean("archivetoxinghan",false)){//星瀚归档
                Map<String,Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "eafc_collect","FileHandleService", "isRepeatArchive", new Object[]{map});
                logger.info("reverse result {}" , paramMap);
                responseContent = JSONObject.toJSONString(paramMap);
            }else {
                // A copy of the body is posted under the service name fi-aef-delete.
                Object object = FpyOperateUtil.sendHttpByApic("fi-aef-delete","POST", uploadDeleteUrl,new HashMap<>(map));
                responseContent = object.toString();
                // The HTTP reply uses errorCode and message, and these three rewrites map it onto
                // errcode and description. The value rewrite must run first because it matches the
                // errorCode key before that key is renamed: {"errorCode":"0","message":"ok"} ends
                // as {"errcode":"0000","description":"ok"}.
                responseContent = responseContent.replaceAll("\"errorCode\":\"0\"","\"errorCode\":\"0000\"");
                responseContent = responseContent.replaceAll("\"errorCode\"","\"errcode\"");
                responseContent = responseContent.replaceAll("\"message\"","\"description\"");
            }
        } catch (Exception e) {
            // Failure is recorded rather than thrown: the error code field gets the formatted
            // message, the message field the raw stack trace, and the parsing below is skipped
            // because the result is no longer successful.
            code = String.format(ResManager.loadKDString("调用反归档的接口异常：%s", "FPYUtils_20", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(code);
            returnResult.setSucceed(false);
            returnResult.setErrorCcode(code);
            returnResult.setErrorMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        if (returnResult.isSucceed() && StringUtils.isNotEmpty(responseContent)) {
            // errcode and description are read as text, so a reply without errcode gives "null"
            // and fails the check below.
            Map<String, Object> responseMap = SerializationUtils.fromJsonString(responseContent, Map.class);
            code = responseMap.get(ERRCODE) + "";
            description = responseMap.get(DESCRIPTION) + "";
            if (!SUCCESS_CODE.equals(code)) {
                returnResult.setSucceed(false);
                String message = String.format(ResManager.loadKDString("调用反归档的接口返回的错误信息是:%s", "FPYUtils_21", "fi-aef-common"), responseMap);
                logger.error(message);
                returnResult.setErrorCcode(code);
                returnResult.setErrorMessage(description);
                returnResult.setData(responseMap.get(DATA));
            }
        }
        return returnResult;
    }

    /**
     * 通知归档处理
     */
    public static Result noticeArchive(String uploadNoticeUrl, FileUploadItem fileUploadItem) {
        // Same routing and reply handling as reverse, but the body carries the archive code and
        // batch number, and the eafc business service is asked for startAnalysis instead of
        // isRepeatArchive.
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", fileUploadItem.getArchivesCode());
        jsonObject.put("accountBookNo", fileUploadItem.getAccountBookNo());
        jsonObject.put("accountBookName", fileUploadItem.getAccountBookName());
        jsonObject.put("institutionIssuesNo", fileUploadItem.getInstitutionIssuesNo());
        jsonObject.put("institutionIssuesName", fileUploadItem.getInstitutionIssuesName());
        jsonObject.put("period", fileUploadItem.getPeriod());
        jsonObject.put("batchNumber", fileUploadItem.getBatchCode());
        // businessType is sent as an integer, so a non-numeric value throws NumberFormatException
        // before any call is made.
        jsonObject.put("businessType", Integer.valueOf(fileUploadItem.getBusinessType()));
        jsonObject.put("archivist", fileUploadItem.getArchivist());
        jsonObject.put("dataSource", fileUploadItem.getDataSource());

        logger.info("通知归档入参：{}", jsonObject.toJSONString());

        boolean isFpyEafc = uploadNoticeUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadNoticeUrl.contains("access_token");
        if (isFpyEafc && !isOnlyDeployed) {
            // As in reverse, only the OpenApi route adds the base64 content to the notice body.
            jsonObject.put("filebase64",fileUploadItem.getFilebase64());

            //远程调用使用OpenApi
            //设置错误码
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadNoticeUrl,new HashMap<>(jsonObject));
            if(apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            // Unlike reverse, the OpenApi outcome is returned here without its data.
            returnResult.setSucceed(apiResult.isStatus());
            returnResult.setErrorCcode(apiResult.getErrorCode());
            returnResult.setErrorMessage(apiResult.getMessage());
            return returnResult;
        }

        String responseContent = "";
        String code = "";
        String description = "";
        try {
            if (SysParamConfig.getBoolean("archivetoxinghan",false)){//星瀚归档
                // The JSON object itself, not a copy, is handed to startAnalysis.
                Map<String,Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "eafc_collect","FileHandleService", "startAnalysis", new Object[]{jsonObject});
                logger.info("notice result {}" , paramMap);
                responseContent = JSONObject.toJSONString(paramMap);
            }else {
                // Posted under the service name fi-aef-notice; the reply is normalised exactly as
                // in reverse so errcode and description can be read below.
                Object object = FpyOperateUtil.sendHttpByApic("fi-aef-notice","POST", uploadNoticeUrl,new HashMap<>(jsonObject));
                responseContent = object.toString();
                responseContent = responseContent.replaceAll("\"errorCode\":\"0\"","\"errorCode\":\"0000\"");
                responseContent = responseContent.replaceAll("\"errorCode\"","\"errcode\"");
                responseContent = responseContent.replaceAll("\"message\"","\"description\"");
            }
        } catch (Exception e) {
            code = String.format(ResManager.loadKDString("调用通知归档的接口异常：%s", "FPYUtils_2", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(code);
            returnResult.setSucceed(false);
            returnResult.setErrorCcode(code);
            returnResult.setErrorMessage(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        if (returnResult.isSucceed() && StringUtils.isNotEmpty(responseContent)) {
            Map<String, Object> map = SerializationUtils.fromJsonString(responseContent, Map.class);
            // A missing errcode reads as "null", so such a reply is treated as a failed notice.
            code = map.get(ERRCODE) + "";
            description = map.get(DESCRIPTION) + "";
            if (!SUCCESS_CODE.equals(code)) {
                returnResult.setSucceed(false);
                String message = String.format(ResManager.loadKDString("调用通知归档的接口返回的错误信息是:%s", "FPYUtils_3", "fi-aef-common"), map);
                logger.error(message);
                returnResult.setErrorCcode(code);
                returnResult.setErrorMessage(description);
            }
        }
        return returnResult;
    }

    /**
     * 上传文件
     */
    public static Result upload(String uploadUrl, FileUploadItem fileUploadItem) {
        // Sends one file with its archive metadata and returns the outcome. Unlike reverse and
        // noticeArchive, nothing here catches a failing eafc business-service call, and an HTTP
        // exception on the single-request path is rethrown as KDBizException, so callers must
        // expect exceptions as well as a failed Result.
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", fileUploadItem.getArchivesCode());
        jsonObject.put("accountBookNo", fileUploadItem.getAccountBookNo());
        jsonObject.put("accountBookName", fileUploadItem.getAccountBookName());
        jsonObject.put("institutionIssuesNo", fileUploadItem.getInstitutionIssuesNo());
        jsonObject.put("institutionIssuesName", fileUploadItem.getInstitutionIssuesName());
        jsonObject.put("period", fileUploadItem.getPeriod());
        jsonObject.put("batchNumber", fileUploadItem.getBatchCode());
        // As in noticeArchive, a non-numeric businessType throws before anything is sent.
        jsonObject.put("businessType", Integer.valueOf(fileUploadItem.getBusinessType()));
        jsonObject.put("fileName", fileUploadItem.getFileName());

        logger.info("上传文件入参：{}", jsonObject.toJSONString());

        // Byte length taken from the raw bytes when present, else computed by imageSize from the
        // base64 text; it stays 0 when the item has neither and decides between the single request
        // and the chunked upload below.
        long fileLength = 0l;
        if (null != fileUploadItem.getFileBytes()) {
            fileLength = fileUploadItem.getFileBytes().length;
        } else if (null != fileUploadItem.getFilebase64()) {
            fileLength = FpyOperateUtil.imageSize(fileUploadItem.getFilebase64());
        }

        //校验如果是eafc远程调用且非单部署则使用OpenApi,否则通过apic调用
        //eafc-uploadfile/auth/file/upload
        //校验如果包括文件且远程则使用filePath取代filebase64
        boolean isFpyEafc = uploadUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadUrl.contains("access_token");

        if (isFpyEafc && !isOnlyDeployed) {
            // A non-empty filePath is sent in place of the base64 content, so the file body is not
            // embedded in the OpenApi request.
            if(StringUtils.isNotEmpty(fileUploadItem.getFilePath())){
                jsonObject.put("filePath",fileUploadItem.getFilePath());
            } else {
                jsonObject.put("filebase64", fileUploadItem.getFilebase64());
            }
            //远程调用使用OpenApi
            //设置错误码
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadUrl,new HashMap<>(jsonObject));
            if(apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            returnResult.setSucceed(apiResult.isStatus());
            returnResult.setErrorCcode(apiResult.getErrorCode());
            returnResult.setErrorMessage(apiResult.getMessage());
            return returnResult;
        }

        // The archivetoxinghan route sends base64 content whatever the size or filePath and reads
        // the map reply through getFPYResult.
        if (SysParamConfig.getBoolean("archivetoxinghan",false)){//星瀚归档
            jsonObject.put("filebase64", fileUploadItem.getFilebase64());
            Map<String,Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "eafc_collect","FileHandleService", "upload", new Object[]{jsonObject});
            logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FpyOperateUtil_1", "fi-aef-common"), fileUploadItem.getFileName(),
                    fileLength, fileUploadItem.getAccountBookName(),  JSONObject.toJSONString(paramMap)));
            getFPYResult(returnResult, JSONObject.toJSONString(paramMap));
        }else {
            // A URL containing eafc_collect that reaches this point also contains access_token and
            // takes the single request whatever its size; chunking applies only to other URLs over
            // lIMIT_SIZE. A 10485760-byte file goes here, a 10485761-byte one to the chunked
            // branch.
            if (fileLength <= lIMIT_SIZE || isFpyEafc) {//小文件普通上传
                // filePath replaces the content only for eafc_collect URLs; other URLs get base64
                // even when a path is set.
                if (isFpyEafc && StringUtils.isNotEmpty(fileUploadItem.getFilePath())) {
                    jsonObject.put("filePath",fileUploadItem.getFilePath());
                } else {
                    jsonObject.put("filebase64", fileUploadItem.getFilebase64());
                }

                String responseContent = "";
                try {
                    Object object = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile","POST", uploadUrl,new HashMap<>(jsonObject));
                    responseContent = object.toString();
                    // Posted under service name fi-aef-uploadFile, then normalised as in reverse
                    // so getFPYResult can read errcode and description.
                    responseContent = responseContent.replaceAll("\"errorCode\":\"0\"","\"errorCode\":\"0000\"");
                    responseContent = responseContent.replaceAll("\"errorCode\"","\"errcode\"");
                    responseContent = responseContent.replaceAll("\"message\"","\"description\"");
                } catch (Exception e) {
                    // Rethrown rather than stored in the Result, which differs from reverse and
                    // noticeArchive.
                    String errorMsg = String.format(ResManager.loadKDString("上传影像到发票云服务器异常：%s", "FPYUtils_4", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(errorMsg);
                    throw new KDBizException(errorMsg);
                }

                // An empty reply leaves the Result successful, because getFPYResult is not
                // reached.
                if (StringUtils.isNotEmpty(responseContent)) {
                    logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FPYUtils_5", "fi-aef-common"), fileUploadItem.getFileName(),
                            fileLength, fileUploadItem.getAccountBookName(), responseContent));
                    getFPYResult(returnResult, responseContent);
                }
            } else {  //大于10M,分片上传
                if (fileLength > lIMIT_SIZE) {
                    // The three chunk endpoints come from swapping the /auth/file/upload segment:
                    // .../auth/file/upload becomes .../auth/toUploadchunk, .../auth/mergeFile and
                    // .../auth/start/getuploadId. A URL without that segment stays unchanged for
                    // all three.
                    String toUploadchunkUrl = uploadUrl.replace("/auth/file/upload", "/auth/toUploadchunk"); //分片上传接口
                    String mergeFileUrl = uploadUrl.replace("/auth/file/upload", "/auth/mergeFile");
                    String getuploadIdUrl = uploadUrl.replace("/auth/file/upload", "/auth/start/getuploadId");
                    // fileMd5 is added before the upload id is requested, and the same MD5 later
                    // goes with every chunk and with the merge, so all three steps carry one file
                    // identity.
                    jsonObject.put("fileMd5", fileUploadItem.getFileMD5());
                    // The returned object holds the uploadId that toUploadChunk sends with every
                    // chunk, and is passed whole to toMergeFile.
                    JSONObject result = FpyOperateUtil.getuploadId(getuploadIdUrl, jsonObject);
                    // When getuploadId returns null, nothing is uploaded and the result fails.
                    if (null != result) {
                        LogUtil.printLog(logger, ResManager.loadKDString("获取上传请求完成，开始请求分块上传", "FPYUtils_7", "fi-aef-common"));
                        // The chunked path slices the raw bytes; an item given only as base64 is
                        // decoded here.
                        byte[] fileBytes = fileUploadItem.getFileBytes() != null ? fileUploadItem.getFileBytes() : Base64.getDecoder().decode(fileUploadItem.getFilebase64());
                        logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s大文件上传接口参数:--%4$s", "FPYUtils_6", "fi-aef-common"),
                                fileUploadItem.getFileName(), fileLength, fileUploadItem.getAccountBookName(), fileBytes.length));
                        // Chunks go out in order, and the merge is requested only after every
                        // chunk has answered "0000".
                        Result upResult = toUploadChunk(result, fileBytes, fileUploadItem.getFileMD5(), toUploadchunkUrl, fileUploadItem.getFileName());
                        if (upResult.isSucceed()) {
                            LogUtil.printLog(logger, ResManager.loadKDString("分块上传完成，开始合并文件", "FPYUtils_8", "fi-aef-common"));
                            // This reply is not rewritten here before getFPYResult reads errcode
                            // from it, unlike the single-request reply.
                            String responseContent = FpyOperateUtil.toMergeFile(mergeFileUrl, fileUploadItem.getFileMD5(), result);
                            logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FpyOperateUtil_1", "fi-aef-common"), fileUploadItem.getFileName(),
                                    fileLength, fileUploadItem.getAccountBookName(), responseContent));
                            getFPYResult(returnResult, responseContent);
                        } else {
                            // On a chunk failure that chunk's Result replaces this one, carrying
                            // the raw reply or exception message and no error code.
                            returnResult = upResult;
                        }
                    } else {
                        returnResult.setSucceed(false);
                        returnResult.setErrorMessage(ResManager.loadKDString("获取上传id请求失败。", "FPYUtils_22", "fi-aef-common"));
                    }
                }
            }
        }
        return returnResult;
    }

    /**
     * Parses a JSON reply into a map and, when errcode is not "0000" (compared ignoring case),
     * marks the Result failed with description and code copied over; a success leaves the Result
     * untouched and, unlike reverse, no data is copied.
     */
    private static void getFPYResult(Result returnResult, String responseContent) {
        Map<String, Object> map = SerializationUtils.fromJsonString(responseContent, Map.class);
        String code = map.get(ERRCODE) + "";
        String description = map.get(DESCRIPTION) + "";
        if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
            returnResult.setSucceed(false);
            returnResult.setErrorMessage(description);
            returnResult.setErrorCcode(code);
        }
    }


    /**
     * 分块上传文件
     */
    public static Result toUploadChunk(JSONObject jsonObject, byte[] fileBytes, String fileMD5, String toUploadchunkUrl, String fileName) {

        // Slices fileBytes into 10 MiB chunks and posts them one at a time to toUploadchunkUrl,
        // stopping at the first reply whose errcode is not "0000"; exceptions are caught and
        // reported as a failed Result rather than thrown.
        Result returnResult = new Result();
        returnResult.setSucceed(true);
        FileInputStream is = null;
        /**每个分块的大小，单位为兆*/
        Integer chunkSize = 10;
        // One params map serves every chunk: total, uploadId and fileMd5 are set once, while
        // current, bytes, chunkMd5 and, for a short last chunk, chunkSize are overwritten each
        // pass.
        Map<String, Object> params = new HashMap<>();
        try {
            //每个块的大小 按字节大小计算
            Integer chunkSizeByte = chunkSize * 1024 * 1024;
            int length = fileBytes.length;
            //需要分片的总数 向上取整
            int chunkTotal = (int) Math.ceil(length / Double.valueOf(chunkSizeByte.doubleValue()));
            params.put("total", chunkTotal);
            // uploadId comes from the getuploadId reply passed in as jsonObject.
            params.put("uploadId", jsonObject.getString("uploadId"));
            params.put("chunkSize", chunkSizeByte);
            params.put("fileMd5", fileMD5);
            byte[] byt = new byte[chunkSizeByte];
            for (int i = 0; i < chunkTotal; i++) {
                int from = i * chunkSizeByte;
                int to = from + chunkSizeByte;
                // Only the last chunk can run past the end; it is cut to the remaining bytes and
                // chunkSize lowered to match, 5242880 in the example above.
                if (to > length) {
                    to = length;
                    params.put("chunkSize", to - from);
                    byt = new byte[to - from];
                    byt = Arrays.copyOfRange(fileBytes, from, to);
                } else {
                    byt = Arrays.copyOfRange(fileBytes, from, to);
                }
                // current runs from 1 to total.
                params.put("current", i + 1);
                params.put("bytes", byt);
                // Each chunk carries its own MD5 next to the whole-file fileMd5.
                params.put("chunkMd5", MD5.getMD5(ByteBuffer.wrap(byt)));
                //调用分块上传接口
                String responseContent = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile","POST", toUploadchunkUrl,params).toString();
                logger.info("文件{}分块总数是{}，第{}分块上传成功", fileName, chunkTotal, i + 1);
                JSONObject jsonResult = JSON.parseObject(responseContent);
                if (!"0000".equals(jsonResult.getString("errcode"))) {
                    logger.error("分段上传出错{}", responseContent);
                    returnResult.setSucceed(false);
                    returnResult.setErrorMessage(responseContent);
                    return returnResult;
                }
            }

        } catch (Exception e) {
            // The logged params hold the values of the chunk being sent when the exception
            // occurred, since the map keeps only the last values set.
            logger.error("上传分片文件异常，分块参数：{}", params, e);
            returnResult.setSucceed(false);
            returnResult.setErrorMessage(e.getMessage());
            return returnResult;

        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("流关闭异常");
                }
            }
        }
        return returnResult;
    }

    /**
     * 发票云的反归档
     */
    public static OperationResult reversalByFPY(List<Long> idList, OperationResult result,
                                                MainEntityType billEntityType, OperateOption option, ThreadPool threadPoolCash) {
        // The entity name picks the path: aef_acelre_rpt goes to deleteRptByFpy, aef_acelre_tax to
        // deleteTaxByFpy and any other name to deleteImagesByFpy, each filling and returning the
        // given OperationResult.
        String billType = billEntityType.getName();
        // 查询归档服务器配置信息
        DynamicObject imageDynamicObject = ImageServerUtil.getImageDynamicObject();
        if (imageDynamicObject == null) {
            // A missing config returns a new error result, so the caller's result and its bill
            // count are left as they were.
            OperationResult operationResult = OperationResultUtils.createErrorResult(ResManager.loadKDString("没有配置归档服务器。", "FPYUtils_9", "fi-aef-common"));
            return operationResult;
        }

        if ("aef_acelre_rpt".equals(billType)) {
            result = deleteRptByFpy(idList, result, imageDynamicObject, option, threadPoolCash);
        } else if ("aef_acelre_tax".equals(billType)) {
            result = deleteTaxByFpy(idList, result, imageDynamicObject, option, threadPoolCash);
        } else {
            result = deleteImagesByFpy(idList, result, imageDynamicObject, option, threadPoolCash);
        }
        return result;
    }


    /**
     * Reverses tax records: adds the ids to the bill count, fills the option, splits the ids into
     * schemes, runs each scheme as an ArchivePageEngin task and merges the outcomes. A split
     * failure ends the call with one error before any task is submitted.
     */
    private static OperationResult deleteTaxByFpy(List<Long> idList, OperationResult result,
                                                  DynamicObject imageConfig, OperateOption operateOption, ThreadPool threadPoolCash) {
        result.setBillCount(result.getBillCount() + idList.size());

        // 给option填充参数
        OperateOption option = buildOption(imageConfig, operateOption);
        //标识反归档
        option.setVariableValue("isReverse", "2");
        // A fresh batch code per call puts every scheme of this reversal under one batch.
        option.setVariableValue("batchCode", UUID.randomUUID().toString());
        // archivetype is set only on the tax path.
        option.setVariableValue("archivetype", "tax");
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());

        // 切分反归档方案
        List<SchemeEntry> schemes = new ArrayList<>(100);
        try {
            schemes = SplitDataUtil.splitReverseTax(idList);
        } catch (Exception e) {
            result.setSuccess(false);
            String errorMsg = String.format(ResManager.loadKDString("税务切分反归档方案失败：%s", "FPYUtils_10", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
            OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
            result.addErrorInfo(errorInfo);
            logger.error(e);
            logger.error(errorMsg);
            return result;
        }

        // Every scheme is submitted before any result is awaited, so the schemes run concurrently
        // on the caller's pool.
        List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size()); //线程结果集
        for (SchemeEntry scheme : schemes) {
            Future<ArchiveResult> future = threadPoolCash.submit(new ArchivePageEngin(scheme, option));
            resultList.add(future);
        }

        // Success starts true and any failed task clears it, so an empty scheme list counts as
        // success.
        result.setSuccess(true);
        for (Future<ArchiveResult> taskResult : resultList) {
            try {
                // Futures are read in submission order; get blocks until that task ends and
                // returns the same ArchiveResult each time it is called.
                if (!taskResult.get().getIsSuccess()) {
                    result.setSuccess(false);
                    // A failed task with messages still contributes the ids it did reverse; one
                    // without messages adds a single error naming its bill types and contributes
                    // no ids.
                    if (taskResult.get().getErrorMessages().size() > 0) {
                        for (String errorMessage : taskResult.get().getErrorMessages()) {
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setLevel(ErrorLevel.Error);
                            errorInfo.setMessage(errorMessage);
                            result.addErrorInfo(errorInfo);
                        }
                        // 汇总反归档成功的单据
                        result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                    } else {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。", "FPYUtils_11", "fi-aef-common"), taskResult.get().getBillTypes().toString()));
                        result.addErrorInfo(errorInfo);
                    }
                } else {
                    result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                }
            } catch (Exception e) {
                // An exception from get ends the merge at once: later futures are neither awaited
                // nor cancelled, and their outcomes are not added.
                result.setSuccess(false);
                String errorMsg = String.format(ResManager.loadKDString("反归档失败：%s", "FPYUtils_12", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
                OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
                result.addErrorInfo(errorInfo);
                logger.error(e);
                logger.error(errorMsg);
                return result;
            }
        }

        return result;
    }

    /**
     * Same flow as deleteTaxByFpy but split with splitReverseRpt, run as ArchiveEngineImpl tasks
     * and without the archivetype variable.
     */
    private static OperationResult deleteRptByFpy(List<Long> idList, OperationResult result,
                                                  DynamicObject imageConfig, OperateOption operateOption, ThreadPool threadPoolCash) {
        result.setBillCount(result.getBillCount() + idList.size());

        // 给option填充参数
        OperateOption option = buildOption(imageConfig, operateOption);
        //标识反归档
        option.setVariableValue("isReverse", "2");
        option.setVariableValue("batchCode", UUID.randomUUID().toString());
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());

        // 切分反归档方案
        List<SchemeEntry> schemes = new ArrayList<>(100);
        try {
            // The report split receives only the ids, not the filled option.
            schemes = SplitDataUtil.splitReverseRpt(idList);
        } catch (Exception e) {
            result.setSuccess(false);
            String errorMsg = String.format(ResManager.loadKDString("报表切分反归档方案失败：%s", "FPYUtils_13", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
            OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
            result.addErrorInfo(errorInfo);
            logger.error(e);
            logger.error(errorMsg);
            return result;
        }

        List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size()); //线程结果集
        for (SchemeEntry scheme : schemes) {
            // Report schemes run as ArchiveEngineImpl, where the tax path uses ArchivePageEngin.
            Future<ArchiveResult> future = threadPoolCash.submit(new ArchiveEngineImpl(scheme, option));
            resultList.add(future);
        }

        result.setSuccess(true);
        for (Future<ArchiveResult> taskResult : resultList) {
            try {
                // Failed tasks are merged by the same rules as in deleteTaxByFpy: messages become
                // errors, and reversed ids are kept only when messages exist.
                if (!taskResult.get().getIsSuccess()) {
                    result.setSuccess(false);
                    if (taskResult.get().getErrorMessages().size() > 0) {
                        for (String errorMessage : taskResult.get().getErrorMessages()) {
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setLevel(ErrorLevel.Error);
                            errorInfo.setMessage(errorMessage);
                            result.addErrorInfo(errorInfo);
                        }
                        // 汇总反归档成功的单据
                        result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                    } else {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。", "FPYUtils_14", "fi-aef-common"), taskResult.get().getBillTypes().toString()));
                        result.addErrorInfo(errorInfo);
                    }
                } else {
                    result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                }
            } catch (Exception e) {
                // As on the tax path, the first exception from get stops the merge and returns
                // what was gathered so far.
                result.setSuccess(false);
                String errorMsg = String.format(ResManager.loadKDString("反归档失败：%s", "FPYUtils_15", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
                OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
                result.addErrorInfo(errorInfo);
                logger.error(e);
                logger.error(errorMsg);
                return result;
            }
        }

        return result;
    }

    /**
     * Resolves the three service URLs with a fresh app token and stores them, with archivesCode
     * and uploadway, as option variables; every task started by the delete methods receives this
     * option.
     */
    private static OperateOption buildOption(DynamicObject imageConfig, OperateOption option) {
        String token = FpyOperateUtil.getAppToken(imageConfig);
        // An empty token aborts the whole reversal with KDBizException, since the delete methods
        // do not catch it.
        if (StringUtils.isEmpty(token)) {
            String message = ResManager.loadKDString("请检查归档服务器配置或者网络。", "FPYUtils_16", "fi-aef-common");
            throw new KDBizException(message);
        }
        String uploadway = imageConfig.getString("uploadway");
        String serviceip = imageConfig.getString("serviceip");
        String serviceport = imageConfig.getString("serviceport");
        String requestway = imageConfig.getString("requestway");

        ThreeTuple<String, String, String> url = FpyOperateUtil.getURL(imageConfig, token);
        String uploadurl = url.item1;
        String noticeurl = url.item2;
        String deleteurl = url.item3;
        option.setVariableValue("fpyUploadUrl", uploadurl);
        option.setVariableValue("fpyNoticeUrl", noticeurl);
        option.setVariableValue("fpyDeleteUrl", deleteurl);
        // archivesCode is taken from the config's username column.
        option.setVariableValue("archivesCode", imageConfig.getString("username"));
        option.setVariableValue("uploadway", uploadway);
        return option;
    }

    /**
     * Same flow as deleteRptByFpy, plus two system parameters copied into the option as "true" or
     * "false" text before the split.
     */
    private static OperationResult deleteImagesByFpy(List<Long> idList, OperationResult result,
                                                     DynamicObject imageConfig, OperateOption operateOption, ThreadPool threadPoolCash) {
        result.setBillCount(result.getBillCount() + idList.size());
        // 给option填充参数
        OperateOption option = buildOption(imageConfig, operateOption);
        //标识反归档
        option.setVariableValue("isReverse", "2");
        option.setVariableValue("batchCode", UUID.randomUUID().toString());
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        // issplitbook defaults to true and support_gl_rpt_generalledger_new to false when unset;
        // both are set before splitReverseFilingData, which receives the option, so they must stay
        // ahead of the split.
        boolean isSplitBook = SysParamConfig.getBoolean("issplitbook", true);
        option.setVariableValue("issplitbook", Boolean.toString(isSplitBook));

        boolean isSupportGeneralledgerNew = SysParamConfig.getBoolean("support_gl_rpt_generalledger_new", false);
        option.setVariableValue("support_gl_rpt_generalledger_new", Boolean.toString(isSupportGeneralledgerNew));
        // 切分反归档方案
        List<SchemeEntry> schemes = new ArrayList<>(100);
        try {
            // Unlike the tax and report splits, this one receives the filled option along with the
            // ids.
            schemes = SplitDataUtil.splitReverseFilingData(idList, option);
        } catch (Exception e) {
            result.setSuccess(false);
            String errorMsg = String.format(ResManager.loadKDString("切分反归档方案失败：%s", "FPYUtils_17", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
            OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
            result.addErrorInfo(errorInfo);
            logger.error(e);
            logger.error(errorMsg);
            return result;
        }

        List<Future<ArchiveResult>> resultList = new ArrayList<>(schemes.size()); //线程结果集
        for (SchemeEntry scheme : schemes) {
            // Each scheme runs as an ArchiveEngineImpl task sharing the one option object.
            Future<ArchiveResult> future = threadPoolCash.submit(new ArchiveEngineImpl(scheme, option));
            resultList.add(future);
        }

        result.setSuccess(true);
        for (Future<ArchiveResult> taskResult : resultList) {
            try {
                // Merged by the same rules as the other two delete paths, adding failures as
                // errors and collecting reversed ids into getSuccessPkIds.
                if (!taskResult.get().getIsSuccess()) {
                    result.setSuccess(false);
                    if (taskResult.get().getErrorMessages().size() > 0) {
                        for (String errorMessage : taskResult.get().getErrorMessages()) {
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setLevel(ErrorLevel.Error);
                            errorInfo.setMessage(errorMessage);
                            result.addErrorInfo(errorInfo);
                        }
                        // 汇总反归档成功的单据
                        result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                    } else {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(String.format(ResManager.loadKDString("单据%s反归档失败。", "FPYUtils_18", "fi-aef-common"), taskResult.get().getBillTypes().toString()));
                        result.addErrorInfo(errorInfo);
                    }
                } else {
                    result.getSuccessPkIds().addAll(taskResult.get().getSuccessPkIds());
                }
            } catch (Exception e) {
                // The first exception from get stops the merge; outcomes of later tasks are not
                // added.
                result.setSuccess(false);
                String errorMsg = String.format(ResManager.loadKDString("反归档失败：%s", "FPYUtils_19", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e));
                OperateErrorInfo errorInfo = OperationResultUtils.createOperateErrorInfo(errorMsg);
                result.addErrorInfo(errorInfo);
                logger.error(e);
                logger.error(errorMsg);
                return result;
            }
        }

        return result;
    }

}
