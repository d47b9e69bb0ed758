/*
 * Sends archive files and archive requests to a remote archive service, using settings read from
 * an image configuration record. getAppToken builds a token from that record, and getURL needs
 * that token to build the upload, notice and delete URLs. upload, noticeArchive and reverse then
 * choose a transport for each call. An eafc_collect URL with no "?" goes through OpenApiSdkUtil.
 * When the archivetoxinghan system parameter is true, the call goes to an in-process eafc service.
 * In every other case an HTTP POST is sent through sendHttpByApic. Files above FPYUtils.lIMIT_SIZE
 * go through getuploadId, toUploadChunk and toMergeFile in that order, and all three share the
 * same uploadId, with "0000" read as success.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.aef.logic.common.FPYUtils;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * description: 福派云影像集成平台操作的工具类
 */

public class FpyOperateUtil {

    private static final Log logger = LogFactory.getLog(FpyOperateUtil.class);
    /**
     * Key names that every normalized result uses: responses from HTTP calls are rewritten into
     * these keys, and OpenApi results are copied into them.
     */
    private static final String ERRCODE = "errcode";
    private static final String DESCRIPTION = "description";
    /**
     * Used only to reach a class loader, so that sendHttpByApic can find the .dts script resource
     * on the classpath.
     */
    private static final Class clazz = FpyOperateUtil.class;


    /**
     * 上传影像文件
     *
     * @param uploadUrl     上传文件的URL
     * @param fpyUploadItem 上传信息实体
     * @return parseResult  String
     */
    public static String upload(String uploadUrl, FileUploadItem fpyUploadItem) {

        // All upload branches reuse this body. Later steps add only the file field (filePath or
        // filebase64) and, for chunked uploads, fileMd5.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", fpyUploadItem.getArchivesCode());
        jsonObject.put("accountBookNo", fpyUploadItem.getAccountBookNo());
        jsonObject.put("accountBookName", fpyUploadItem.getAccountBookName());
        jsonObject.put("period", fpyUploadItem.getPeriod());
        jsonObject.put("batchNumber", fpyUploadItem.getBatchCode());
        // businessType must be a numeric string, because Integer.valueOf throws
        // NumberFormatException on anything else.
        jsonObject.put("businessType", Integer.valueOf(fpyUploadItem.getBusinessType()));
        jsonObject.put("fileName", fpyUploadItem.getFileName());
        jsonObject.put("institutionIssuesNo", fpyUploadItem.getInstitutionIssuesNo());
        jsonObject.put("institutionIssuesName", fpyUploadItem.getInstitutionIssuesName());
        logger.info("上传文件入参：{}", jsonObject.toJSONString());
        // 为了在日志中输出推送文件的大小
        long fileLength = 0;
        // Raw bytes take precedence. An item given only as Base64 is sized by the imageSize
        // estimate. An item with neither keeps length 0, so it can never take the chunked path.
        if (null != fpyUploadItem.getFileBytes()) {
            fileLength = fpyUploadItem.getFileBytes().length;
        } else if (null != fpyUploadItem.getFilebase64()) {
            fileLength = imageSize(fpyUploadItem.getFilebase64());
        }

        //是否为发布的福派云-归档接口
        boolean isFpyEafc = uploadUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadUrl.contains("?");
        // The relative paths that getURL returns for uploadway "5" contain eafc_collect but no
        // "?", so they go through OpenApiSdkUtil. The full URLs for uploadway "6" carry
        // "?access_token=" and fall through to the later branches.
        if (isFpyEafc && !isOnlyDeployed) {
            // Only one file field is sent: filePath when it is non-empty, otherwise the Base64
            // content.
            if (StringUtils.isNotEmpty(fpyUploadItem.getFilePath())) {
                jsonObject.put("filePath", fpyUploadItem.getFilePath());
            } else {
                jsonObject.put("filebase64", fpyUploadItem.getFilebase64());
            }
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadUrl, new HashMap<>(jsonObject));
            logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FpyOperateUtil_1", "fi-aef-common"), fpyUploadItem.getFileName(), fileLength, fpyUploadItem.getAccountBookName(), JSONObject.toJSONString(apiResult)));
            // A successful status is forced to "0000", so callers compare against one success
            // code. On failure the SDK's own errorCode and message are passed through.
            if (apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put(ERRCODE, apiResult.getErrorCode());
            paramMap.put(DESCRIPTION, apiResult.getMessage());
            return JSONObject.toJSONString(paramMap);
        }

        // 调用内部服务
        if (SysParamConfig.getBoolean("archivetoxinghan", false)) {
            // In internal-service mode the FileHandleService upload method gets the Base64 content
            // every time, whatever the file size, and its result map is returned as JSON without
            // key renaming.
            jsonObject.put("filebase64", fpyUploadItem.getFilebase64());
            Map<String, Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "eafc_collect", "FileHandleService", "upload", new Object[]{jsonObject});
            logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FpyOperateUtil_1", "fi-aef-common"), fpyUploadItem.getFileName(), fileLength, fpyUploadItem.getAccountBookName(), JSONObject.toJSONString(paramMap)));
            return JSONObject.toJSONString(paramMap);
        }

        // 大于10M的文件走分片上传
        if (fileLength > FPYUtils.lIMIT_SIZE && !isFpyEafc) {
            // Eafc URLs never reach the chunked path, so an eafc file above the limit is still
            // sent below as a single request.
            if (fileLength > FPYUtils.lIMIT_SIZE) {
                // The three chunk endpoints are siblings of the upload path, with host and query
                // kept. For example, .../archive/auth/file/upload?access_token=t becomes
                // .../archive/auth/toUploadchunk?access_token=t.
                String toUploadchunkUrl = uploadUrl.replace("/auth/file/upload", "/auth/toUploadchunk");
                String mergeFileUrl = uploadUrl.replace("/auth/file/upload", "/auth/mergeFile");
                String getuploadIdUrl = uploadUrl.replace("/auth/file/upload", "/auth/start/getuploadId");
                // The same MD5 goes into the getuploadId body, every chunk request and the merge
                // request.
                jsonObject.put("fileMd5", fpyUploadItem.getFileMD5());
                JSONObject uploadIdResult = getuploadId(getuploadIdUrl, jsonObject);
                if (null != uploadIdResult) {
                    LogUtil.printLog(logger, "begin toUploadchunk...");
                    // An item given only as Base64 is decoded here, so its chunks carry the raw bytes.
                    byte[] fileBytes = fpyUploadItem.getFileBytes() != null ? fpyUploadItem.getFileBytes() : Base64.getDecoder().decode(fpyUploadItem.getFilebase64());
                    logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s大文件上传接口参数:--%4$s", "FpyOperateUtil_2", "fi-aef-common"), fpyUploadItem.getFileName(), fileLength, fpyUploadItem.getAccountBookName(), fileBytes.length));
                    boolean toUploadResult = toUploadChunk(uploadIdResult, fileBytes, fpyUploadItem.getFileMD5(), toUploadchunkUrl, fpyUploadItem.getFileName());
                    if (toUploadResult) {
                        LogUtil.printLog(logger, "begin mergeFile...");
                        // Merging runs only after every chunk has succeeded, and its raw response
                        // text becomes the return value.
                        return toMergeFile(mergeFileUrl, fpyUploadItem.getFileMD5(), uploadIdResult);
                    }
                }
            }
            // If the uploadId request or any chunk fails, the call ends with an empty string
            // rather than an error code.
            return "";
        } else {
            // filePath is sent only to eafc token URLs. Every other URL always gets the Base64
            // content.
            if (isFpyEafc && StringUtils.isNotEmpty(fpyUploadItem.getFilePath())) {
                jsonObject.put("filePath", fpyUploadItem.getFilePath());
            } else {
                jsonObject.put("filebase64", fpyUploadItem.getFilebase64());
            }
            Object object = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile", "POST", uploadUrl, new HashMap(jsonObject));
            String responseContent = object.toString();
            // The value "0" must be normalized before the key is renamed, because this pattern
            // matches only while the key is still errorCode. For example,
            // {"errorCode":"0","message":"ok"} ends as {"errcode":"0000","description":"ok"}.
            responseContent = responseContent.replaceAll("\"errorCode\":\"0\"", "\"errorCode\":\"0000\"");
            responseContent = responseContent.replaceAll("\"errorCode\"", "\"errcode\"");
            responseContent = responseContent.replaceAll("\"message\"", "\"description\"");
            String parseResult = "";
            // An empty response gives an empty string, and only a non-empty one is logged.
            if (!StringUtils.isEmpty(responseContent)) {
                parseResult = responseContent;
                logger.info(String.format(ResManager.loadKDString("fileName：%1$s，fileSize:%2$s，accountBookName：%3$s本次归档HTTP POST 返回值:--%4$s", "FpyOperateUtil_1", "fi-aef-common"), fpyUploadItem.getFileName(), fileLength, fpyUploadItem.getAccountBookName(), object.toString()));
            }
            return parseResult;
        }

    }

    /**
     * 通知归档接口
     *
     * @param uploadNoticeUrl 通知归档URL
     * @param fpyUploadItem   上传信息实体
     * @return 通知归档后的返回码
     */

    public static String noticeArchive(String uploadNoticeUrl, FileUploadItem fpyUploadItem) {

        // The notice body carries archivist and dataSource in place of fileName. The OpenApi
        // branch also adds the Base64 content.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", fpyUploadItem.getArchivesCode());
        jsonObject.put("accountBookNo", fpyUploadItem.getAccountBookNo());
        jsonObject.put("accountBookName", fpyUploadItem.getAccountBookName());
        jsonObject.put("institutionIssuesNo", fpyUploadItem.getInstitutionIssuesNo());
        jsonObject.put("institutionIssuesName", fpyUploadItem.getInstitutionIssuesName());
        jsonObject.put("period", fpyUploadItem.getPeriod());
        jsonObject.put("batchNumber", fpyUploadItem.getBatchCode());
        jsonObject.put("businessType", Integer.valueOf(fpyUploadItem.getBusinessType()));
        jsonObject.put("archivist", fpyUploadItem.getArchivist());
        jsonObject.put("dataSource", fpyUploadItem.getDataSource());
        String code = "";
        String description = "";
        logger.info("通知归档入参：{}", jsonObject.toJSONString());
        boolean isFpyEafc = uploadNoticeUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadNoticeUrl.contains("?");
        // The OpenApi branch returns only the error code, which is "0000" when the SDK reports
        // success.
        if (isFpyEafc && !isOnlyDeployed) {
            jsonObject.put("filebase64", fpyUploadItem.getFilebase64());
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadNoticeUrl, new HashMap<>(jsonObject));
            logger.info("notice result {}", apiResult);
            if (apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            code = apiResult.getErrorCode();
            description = apiResult.getMessage();
            return code;
        }

        // 调用内部服务
        if (SysParamConfig.getBoolean("archivetoxinghan", false)) {
            // The in-process startAnalysis result is read for errcode.
            Map<String, Object> paramMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("eafc", "eafc_collect", "FileHandleService", "startAnalysis", new Object[]{jsonObject});
            logger.info("notice result {}", paramMap);
            // Concatenating with "" turns a missing key into the string "null", which never equals
            // "0000".
            code = paramMap.get(ERRCODE) + "";
            description = paramMap.get(DESCRIPTION) + "";
            return code;
        }
        // The same key normalization as in upload is applied. The parsed map is used for the
        // return code and for the error log when the code is not "0000".
        Object object = FpyOperateUtil.sendHttpByApic("fi-aef-notice", "POST", uploadNoticeUrl, new HashMap(jsonObject));
        String responseContent = object.toString();
        responseContent = responseContent.replaceAll("\"errorCode\":\"0\"", "\"errorCode\":\"0000\"");
        responseContent = responseContent.replaceAll("\"errorCode\"", "\"errcode\"");
        responseContent = responseContent.replaceAll("\"message\"", "\"description\"");
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
        code = map.get(ERRCODE) + "";
        description = map.get(DESCRIPTION) + "";
        if (!"0000".equals(code)) {
            logger.error(String.format(ResManager.loadKDString("调用通知归档的接口返回的错误信息是:%s", "FpyOperateUtil_5", "fi-aef-common"), map));
        }
        return code;
    }

    /**
     * 反归档接口
     *
     * @param uploadDeleteUrl 删除文件的URL
     * @param fpyUploadItem   上传信息实体
     * @return 删除后的返回信息
     */

    public static String reverse(String uploadDeleteUrl, FileUploadItem fpyUploadItem) {

        // The reverse body is a plain map because the OpenApi branch passes it to the SDK
        // directly.
        Map<String,Object> map = new HashMap<>(7);
        map.put("accountBookNo",fpyUploadItem.getAccountBookNo());
        map.put("accountBookName",fpyUploadItem.getAccountBookName());
        map.put("period",fpyUploadItem.getPeriod());

        //拼接billids
        String billids = fpyUploadItem.getBillidsMap().keySet().stream().map(st->st.split("\\.")[1]).collect(Collectors.joining(","));
        // Each key of the billids map must contain a ".", and the part after the first dot is
        // taken. For example, keys "a.101" and "b.202" give "101,202", in the map's iteration
        // order. A key with no dot throws ArrayIndexOutOfBoundsException.
        map.put("billids", billids);

        map.put("businessType", fpyUploadItem.getBusinessType());
        map.put("archivist", fpyUploadItem.getArchivist());
        map.put("dataSource", fpyUploadItem.getDataSource());
        map.put("institutionIssuesNo",fpyUploadItem.getInstitutionIssuesNo());
        map.put("institutionIssuesName",fpyUploadItem.getInstitutionIssuesName());

        logger.info("上传文件入参：{}", new JSONObject(map).toJSONString());

        String code = "";
        //是否为发布的福派云-归档接口
        boolean isFpyEafc = uploadDeleteUrl.contains("eafc_collect");
        boolean isOnlyDeployed = uploadDeleteUrl.contains("?");
        // Unlike upload, this branch also returns the SDK result's data, next to errcode and
        // description.
        if (isFpyEafc && !isOnlyDeployed) {
            //调用归档接口
            map.put("filebase64",fpyUploadItem.getFilebase64());
            OpenApiResult apiResult = OpenApiSdkUtil.invoke(uploadDeleteUrl, map);
            logger.info("reverse : {}, paramMap : {}", map, apiResult);
            if (apiResult.isStatus()) {
                apiResult.setErrorCode("0000");
            }
            code = apiResult.getErrorCode();
            if (!"0000".equals(code)) {
                logger.error(String.format(ResManager.loadKDString("调用反归档的接口返回的错误信息是:%s", "FpyOperateUtil_7", "fi-aef-common"), apiResult));
            }

            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put(ERRCODE, apiResult.getErrorCode());
            paramMap.put(DESCRIPTION, apiResult.getMessage());
            paramMap.put("data", apiResult.getData());

            return JSONObject.toJSONString(paramMap);
        }

        // 调用内部服务
        if (SysParamConfig.getBoolean("archivetoxinghan", false)) {
            // The in-process isRepeatArchive method is called. Its errcode is used only to decide
            // whether to log an error, and the whole map is returned as JSON.
            Map<String, Object> paramMap = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("eafc", "eafc_collect",
                            "FileHandleService", "isRepeatArchive",
                            new Object[]{map});
            logger.info("reverse : {}, paramMap : {}", map, paramMap);
            code = paramMap.get("errcode") + "";
            if (!"0000".equals(code)) {
                logger.error(String.format(ResManager.loadKDString("调用反归档的接口返回的错误信息是:%s", "FpyOperateUtil_7", "fi-aef-common"), paramMap));
            }

            return JSONObject.toJSONString(paramMap);
        } else {
            // The normalized response text is returned as it is. Parsing it into a map only serves
            // the error log.
            Object object = FpyOperateUtil.sendHttpByApic("fi-aef-delete", "POST", uploadDeleteUrl, new HashMap(map));
            String responseContent = object.toString();
            responseContent = responseContent.replaceAll("\"errorCode\":\"0\"", "\"errorCode\":\"0000\"");
            responseContent = responseContent.replaceAll("\"errorCode\"", "\"errcode\"");
            responseContent = responseContent.replaceAll("\"message\"", "\"description\"");
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
            code = paramMap.get(ERRCODE) + "";
            if (!"0000".equals(code)) {
                logger.error(String.format(ResManager.loadKDString("调用通知归档的接口返回的错误信息是:%s", "FpyOperateUtil_5", "fi-aef-common"), paramMap));
            }

            return responseContent;
        }
    }


    /**
     * 获取福派云临时令牌
     *
     * @param imageConfig ImageConfig
     * @return accessToken 返回临时令牌
     */
    public static String getAppToken(DynamicObject imageConfig) {

        // uploadway "5" and "6" use the two-step eafc token flow. Every other value uses the
        // signed single request below.
        String uploadway = imageConfig.getString("uploadway");

        if ("5".equals(uploadway) || "6".equals(uploadway)) {
            return getEafcAppToken(imageConfig);
        }

        String serviceip = imageConfig.getString("serviceip");
        String serviceport = imageConfig.getString("serviceport");
        String requestway = imageConfig.getString("requestway");
        String requestUrl = "";
        // requestway "2" selects https, and any other value selects http. The port is always
        // appended here, even when it is empty.
        if ("2".equals(requestway)) {
            requestUrl = "https://" + serviceip + ":" + serviceport + "/archive/oauth/token";
        } else {
            requestUrl = "http://" + serviceip + ":" + serviceport + "/archive/oauth/token";
        }

        //数据库维护：档案代码--用户  校验码--密码
        String archivesCode = imageConfig.getString("username");
        String authCode = imageConfig.getString("password");

        Long timestamp = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archivesCode", archivesCode);
        // The timestamp sent in the body is the same value that is hashed into sign, together with
        // the archive code and the password.
        jsonObject.put("sign", MD5.md5crypt(archivesCode + authCode + timestamp));
        jsonObject.put("timestamp", timestamp);

        // 若调用内部接口则不需要token
        if (SysParamConfig.getBoolean("archivetoxinghan", false)) {
            // Internal-service mode returns the literal "token" and sends no HTTP request.
            return "token";
        }

        // The result stays "1" when the response does not parse to a map. A map with no
        // accessToken key gives null.
        String accessToken = "1";
        Object object = FpyOperateUtil.sendHttpByApic("fi-aef-getAccessToken", "POST", requestUrl, new HashMap(jsonObject));

        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(object.toString(), Map.class);
        if (null != map) {
            accessToken = (String) map.get("accessToken");
        }
        return accessToken;
    }

    /**
     * Gets an app token from appId and appSecret, then uses it to log in as the current user and
     * returns that login's access_token. uploadway "5" skips both requests.
     */
    private static String getEafcAppToken(DynamicObject imageConfig) {
        String appTokenURL;
        String accessTokenURL;

        String serviceip = imageConfig.getString("serviceip");
        String serviceport = imageConfig.getString("serviceport");
        String uploadway = imageConfig.getString("uploadway");

        String requestway = imageConfig.getString("requestway");
        if ("2".equals(requestway)) {
            appTokenURL = "https://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/api/getAppToken.do";
            accessTokenURL = "https://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/api/login.do";
        } else {
            appTokenURL = "http://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/api/getAppToken.do";
            accessTokenURL = "http://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/api/login.do";
        }

        //福派云获取Token
        //数据库维护：档案代码--用户  校验码--密码
        String archivesCode = imageConfig.getString("username");
        String authCode = imageConfig.getString("password");

        // 若调用内部接口则不需要token
        if ("5".equals(uploadway)) {
            // uploadway "5" needs no token, because getURL gives it relative paths that upload,
            // noticeArchive and reverse send through OpenApiSdkUtil.
            return "token";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", archivesCode);
        jsonObject.put("appSecret", authCode);

        // Stays "1" unless the response has a data map holding app_token.
        String appToken = "1";
        Object object = FpyOperateUtil.sendHttpByApic("fi-aef-getAccessToken", "POST", appTokenURL, new HashMap(jsonObject));

        String responseContent = object.toString();
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
        if (null != map && null != map.get("data")) {
            Object data = map.get("data");
            if (data instanceof Map) {
                appToken = ((Map<String, Object>) data).get("app_token").toString();
            }
        }

        //获取accessToken
        jsonObject.clear();
        // The second request logs in with the current user's username, the app token from the
        // first request and the request context's language.
        jsonObject.put("user", UserServiceHelper.getCurrentUser("username").getString("username"));
        jsonObject.put("usertype", "UserName");
        jsonObject.put("apptoken", appToken);
        jsonObject.put("language", RequestContext.get().getLang().getLocale().getLanguage());

        // Stays "2" unless the login response has a data map holding access_token.
        String accessToken = "2";
        object = FpyOperateUtil.sendHttpByApic("fi-aef-getAccessToken", "POST", accessTokenURL, new HashMap(jsonObject));
        responseContent = object.toString();
        map = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
        if (null != map && null != map.get("data")) {
            Object data = map.get("data");
            if (data instanceof Map) {
                accessToken = ((Map<String, Object>) data).get("access_token").toString();
            }
        }

        return accessToken;
    }

    /**
     * 获取URL:
     * 上传文件接口的URL，此URL为accessToken+上传接口的URL，
     * 推送通知接口的URL，此URL为accessToken+通知接口的URL
     * 反归档的URL，此URL为accessToken+反归档接口
     *
     * @param imageConfig ImageConfig对象
     * @return 上传文件接口的URL 推送通知接口的URL accessToken+反归档接口的URL(三元组)
     */
    public static ThreeTuple<String, String, String> getURL(DynamicObject imageConfig, String token) {
        // Any uploadway or requestway value not handled below leaves the affected URLs as empty
        // strings.
        String uploadUrl = "";
        String noticeUrl = "";
        String deleteUrl = "";

        // A missing configuration gives three empty URLs instead of throwing.
        if (imageConfig == null) {
            return new ThreeTuple<>(uploadUrl, noticeUrl, deleteUrl);
        }

        String uploadway = imageConfig.getString("uploadway");
        String requestway = imageConfig.getString("requestway");
        String serviceip = imageConfig.getString("serviceip");
        String serviceport = imageConfig.getString("serviceport");

        // uploadway "3" builds no delete URL, so deleteUrl stays empty for it.
        if ("3".equals(uploadway)) {
            if ("2".equals(requestway)) { //https
                uploadUrl = "https://" + serviceip + ":" + serviceport + "/archive/auth/file/upload?access_token=" + token;
                noticeUrl = "https://" + serviceip + ":" + serviceport + "/archive/auth/save/start?access_token=" + token;
            } else if ("1".equals(requestway)) {//http
                uploadUrl = "http://" + serviceip + ":" + serviceport + "/archive/auth/file/upload?access_token=" + token;
                noticeUrl = "http://" + serviceip + ":" + serviceport + "/archive/auth/save/start?access_token=" + token;
            }
        } else if ("6".equals(uploadway)) {
            // uploadway "6" builds full URLs with the token in the query. The "?" there keeps
            // upload, noticeArchive and reverse out of the OpenApiSdkUtil branch.
            if ("2".equals(requestway)) { //https
                uploadUrl = "https://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/upload?access_token=" + token;
                noticeUrl = "https://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/start?access_token=" + token;
                deleteUrl = "https://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/delete?access_token=" + token;
            } else if ("1".equals(requestway)) {//http
                uploadUrl = "http://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/upload?access_token=" + token;
                noticeUrl = "http://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/start?access_token=" + token;
                deleteUrl = "http://" + serviceip + (StringUtils.isEmpty(serviceport) ? "" : ":" + serviceport) + "/kapi/v2/eafc/eafc_collect/archive/delete?access_token=" + token;
            }
        } else if ("5".equals(uploadway)) {
            // uploadway "5" builds relative paths with no host and no token, so no token is
            // needed.
            uploadUrl = "/v2/eafc/eafc_collect/archive/upload";
            noticeUrl = "/v2/eafc/eafc_collect/archive/start";
            deleteUrl = "/v2/eafc/eafc_collect/archive/delete";
        }

        return new ThreeTuple<>(uploadUrl, noticeUrl, deleteUrl);
    }

    /**
     * 已废弃，始终返回空字符串
     */
    @Deprecated
    public static final String sendHttpsRequestByPost(String url, String json) throws Exception {
        return "";
    }


    /**
     * 使用方法{@link FpyOperateUtil#toUploadChunk(JSONObject, byte[], String, String, String)}上传时,
     * 需要先调用此方法获取uploadId：表示一次上传的主键，一个uploadId表示一个文件的上传事务
     *
     * @return 返回结果中的data，失败时为null
     */

    public static JSONObject getuploadId(String url, JSONObject jsonObject) {

        // Stays null when the response is empty, when errcode is not "0000" or when any exception
        // occurs. upload then skips the chunk and merge steps.
        JSONObject result = null;
        try {
            String responseContent = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile", "POST", url, new HashMap(jsonObject)).toString();

            if (!StringUtils.isEmpty(responseContent)) {
                JSONObject resultJosn = JSON.parseObject(responseContent);
                // The raw response is expected to carry errcode already, because no key renaming
                // is done here.
                if ("0000".equals(resultJosn.getString(ERRCODE))) {
                    result = resultJosn.getJSONObject("data");
                } else {
                    logger.error("获取上传id请求失败:{}", responseContent);
                }
            }
        } catch (Exception e) {
            logger.error("获取上传id请求异常", e);
        }

        return result;
    }

    /**
     * 使用方法{@link FpyOperateUtil#getuploadId(String, JSONObject)}获取的uploadid，把要上传的文件分片上传
     */

    public static boolean toUploadChunk(JSONObject jsonObject, byte[] fileBytes, String fileMD5, String toUploadchunkUrl, String fileName) {

        FileInputStream is = null;
        // Each chunk is 10 MiB, which is 10485760 bytes.
        Integer chunkSize = 10;
        Map<String, Object> params = new HashMap<>();
        try {
            Integer chunkSizeByte = chunkSize * 1024 * 1024;
            int number = fileBytes.length;//文件流字节数
            // For example, a 25 MiB file gives ceil(2.5) = 3 chunks, and the last chunk holds 5
            // MiB. An empty array gives 0 chunks.
            int chunkTotal = (int) Math.ceil((double) number / chunkSizeByte);//计算出总有多少分片
            params.put("total", chunkTotal);
            // The params map is reused across iterations, so each request overwrites current,
            // bytes and chunkMd5. chunkSize changes only for the last, shorter chunk.
            params.put("uploadId", jsonObject.getString("uploadId"));
            params.put("chunkSize", chunkSizeByte);
            params.put("fileMd5", fileMD5);

            byte[] byt = new byte[chunkSizeByte];

            //分块上传分割
            for (int i = 0; i < chunkTotal; i++) {
                int from = i * chunkSizeByte;
                int to = from + chunkSizeByte;
                if (to > number) { //防止拷贝数组溢出
                    to = number;
                    // For the 25 MiB example, the third chunk runs from 20971520 to 26214400
                    // bytes, and chunkSize becomes 5242880.
                    params.put("chunkSize", to - from);//最后一片的话需要改最后一片的chunkSize

                    byt = new byte[to - from];
                    byt = Arrays.copyOfRange(fileBytes, from, to);//Arrays.copyOfRange()左闭右开区间段
                } else {
                    byt = Arrays.copyOfRange(fileBytes, from, to);//Arrays.copyOfRange()左闭右开区间段
                }

                // Chunk numbers are 1-based, running from 1 to total.
                params.put("current", (i + 1));// 表示第几个分片
                params.put("bytes", byt);//当前分片的内容
                // Each chunk is hashed on its own, apart from the whole-file fileMd5.
                params.put("chunkMd5", MD5.getMD5(ByteBuffer.wrap(byt)));

                /* 调用接口上传文件 */
                String responseContent = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile", "POST", toUploadchunkUrl, params).toString();
                logger.info("文件{}分块总数是{}，第{}分块上传成功", fileName, chunkTotal, (i + 1));
                // A null result from sendHttpByApic throws on toString. The catch below turns
                // that, like any other exception, into false.
                JSONObject jsonResult = JSON.parseObject(responseContent);

                // The loop stops at the first chunk whose errcode is not "0000", so later chunks
                // are never sent.
                if (!"0000".equals(jsonResult.getString(ERRCODE))) {
                    logger.error("分段上传出错{}", responseContent);
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("上传分片文件异常，分块参数：{}", params, e);
            return false;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("流关闭异常");
                }
            }
        }
        // Reached when every chunk succeeded, and also for an empty array, where no request is
        // sent.
        return true;
    }

    /**
     * 获取影像文件的大小
     *
     * @param image image对象
     * @return 文件大小
     */
    public static long imageSize(String image) {
        // The input must be at least 22 characters long, otherwise substring throws. Everything
        // from the first "=" after position 0 is dropped.
        String str = image.substring(22);
        Integer equalIndex = str.indexOf("=");
        if (str.indexOf("=") > 0) {
            str = str.substring(0, equalIndex);
        }
        long strLength = str.length();
        // Two characters are removed for each full group of eight. For example, 800 characters
        // give 800 - 100 * 2 = 600, and 801 characters give 601.
        return strLength - (strLength / 8) * 2;
    }

    /**
     * 获取影像文件的MD5
     *
     * @param bytes bytes
     * @return 文件MD5
     */
    public static String fileMD5(byte[] bytes) {
        // Hashes the whole array with the same MD5 helper that toUploadChunk uses for each chunk.
        return MD5.getMD5(ByteBuffer.wrap(bytes));
    }

    /**
     * Returns the raw response whether the merge succeeded or not. An exception before the
     * response arrives leaves an empty string.
     */
    public static String toMergeFile(String mergeUrl, String fileMd5, JSONObject uploadIdResult) {
        String responseContent = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileMd5", fileMd5);
            jsonObject.put("uploadId", uploadIdResult.getString("uploadId"));
            jsonObject.toJSONString();
            responseContent = FpyOperateUtil.sendHttpByApic("fi-aef-uploadFile", "POST", mergeUrl, new HashMap(jsonObject)).toString();
            JSONObject resultJosn = JSON.parseObject(responseContent);
            if ("0000".equals(resultJosn.getString(ERRCODE))) {
                LogUtil.printLog(logger, "toMergeFile success");
            } else {
                logger.error("合并文件失败:{}", responseContent);
            }
        } catch (Exception e) {
            logger.error("合并文件异常", e);
        }
        return responseContent;
    }

    /**
     * 通过api中心发起的请求
     */
    public static Object sendHttpByApic(String number, String method, String url, Map<String, Object> dataMap) {
        // Serializes the map with fastjson, so callers can pass a request body or chunk params
        // directly.
        return sendHttpByApic(number, method, url, JSON.toJSONString(dataMap));
    }

    public static Object sendHttpByApic(String number, String method, String url, String data) {
        //1.查询脚本是否存在，不存在导入脚本
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_script", new QFilter("number", "=", number).toArray());
        // The script import and the external call run in their own new transaction, apart from any
        // transaction the caller has open.
        try (TXHandle txHandle = TX.requiresNew("FpyOperateUtil.sendHttpByApic")) {
            try {
                // A missing isc_apic_script record named by number is imported once from
                // resources/<number>.dts. An IOException during import is logged, and the call
                // goes ahead anyway.
                if (object == null) {
                    try (InputStream in = clazz.getClassLoader().getResource(String.format("resources/%s.dts", number)).openStream()) {
                        String jsonStr = NetUtil.readText(in);
                        Object result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[]{jsonStr, true});
                        if (result == null) {
                            logger.info(number + "的自定义API导入成功。");
                        }
                    } catch (IOException e) {
                        logger.error(number + "的自定义API导入失败：", e);
                    }
                }
                //2.拼接参数
                Map<String, Object> params = new HashMap<>(2);
                Map<String, Object> cookiesMap = new HashMap<>(2);
                Map<String, Object> headersMap = new HashMap<>(2);

                // Every request is sent with a JSON content type, UTF-8 charset, no cookies and a
                // timeout of 10000.
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("url", url);
                paramMap.put("method", method);
                paramMap.put("charset", "utf-8");
                paramMap.put("data", data);
                paramMap.put("cookies", cookiesMap);
                headersMap.put("Content-Type", "application/json");
                paramMap.put("headers", headersMap);
                paramMap.put("timeout", 10000);
                params.put("paramMap", paramMap);
                // 3.调用外部接口
                Object result = null;
                try {
                    // The external service named by number runs under the aef app, and its result
                    // is returned without conversion. Callers call toString on it.
                    result = DispatchServiceHelper.invokeExternalService("aef", number, params);
                    // 请求参数与返回值中可能含有密钥和令牌，不写入日志
                    logger.info("sendHttpByApic number : {}", number);
                } catch (Exception err) {
                    // A failed call rolls back the new transaction and then rethrows the original
                    // exception to the caller.
                    txHandle.markRollback();
                    logger.error(err);
                    throw err;
                }
                return result;
            } catch (Throwable e) {
                throw e;
            }
        }
    }
}
