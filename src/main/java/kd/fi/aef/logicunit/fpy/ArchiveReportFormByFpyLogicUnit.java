/*
 * Archives consolidated reports to an external archive service. For each period in the context it
 * either collects report URLs from the print service (isReverse "1") or reads them from the
 * archive range JSON (any other value). It indexes every org_model_report key by org and model and
 * groups the URLs per org_period. Each group gets a Base64 XML description upload, then in forward
 * mode an upload of every main report file, then a notice call. Progress counts go to the
 * distributed cache under page-scoped keys, archive records are saved or updated at the end, and
 * description failures that reverse mode tolerates are rethrown together afterwards.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.RptArchiveUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * @Description: 合并报表
 */
public class ArchiveReportFormByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveReportFormByFpyLogicUnit.class);
    private static final String CLASS_NAME = "ArchiveReportFormByFpyLogicUnit";
    /**
     * Holds the progress counters for this run, keyed by page id: the total under
     * pageId+"allcount" and the processed count under pageId+"hasarchievecount".
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @SuppressWarnings("unchecked")
    @Override
    protected void execute() {
        //操作类型
        String flag = "2".equals(isReverse) ? "delete" : "addnew";

        long bcmscene = context.getBcmscene();
        String bcmsceneType = context.getBcmsceneType();
        // Stays 0 until the scene type switch picks 10, 11 or 12; because it lives outside the
        // upload loop, an unrecognised scene type keeps the value an earlier group set.
        int fpyBusinessType = 0;
        long bcmfy = context.getBcmfy();
        String bcmfyName = context.getBcmfyName();
        String bcmperiodJson = context.getBcmperiodJson();
        // Period id to period name; its keys drive the archived-key lookup and the period loop,
        // and its names feed the XML and the period text.
        Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(bcmperiodJson);

        // Replaced by a fresh UUID for every group below; this first value only reaches the upload
        // item constructor.
        String batchNumber = UUID.randomUUID().toString();
        Date date = new Date();
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        String hasCountkey = context.getPageId() + "hasarchievecount";
        String allCountKey = context.getPageId() + "allcount";
        // 已归档key列表
        Set<String> hasArchivedKeys = RptArchiveUtil.getHasArchivedKeys(uploadway, bcmscene, bcmfy,
                bcmPeriodMap.keySet());
        // 报表URL信息
        Map<String, Map<String, String>> AllrptUrlMap = new HashMap<>(16);
        // Report key to model id (part 1 of the key); rptOrgMap maps it to the org id (part 0),
        // and both maps accumulate across periods.
        Map<String, Long> rptModelMap = new HashMap<>(16);
        Map<String, Long> rptOrgMap = new HashMap<>(16);
        Map<String, String> rptGetNameMap = new HashMap<>(16);
        // Report key to an org string that is later split on "_", with part 0 used as account book
        // name and part 1 as account book number.
        Map<String, String> rptGetOrgMap = new HashMap<>(16);
        // Every report key to archive or reverse; keys of groups whose description upload failed
        // in reverse mode are removed before the records are touched.
        List<String> allKeys = new ArrayList<>(16);
        //报表主文件类型Map
        Map<Long, String> rptTypeMap = new HashMap<>(16);
        // One upload item is reused for every XML and main file, and each upload overwrites its
        // batch, account book, period, file and business type fields, so noticeArchive sees
        // whatever was set last.
        FileUploadItem fpyUploadItem = new FileUploadItem(archivesCode, null, null, null, batchNumber, fpyBusinessType,
                null, null);

        for (Map.Entry<Long, String> periodEntry : bcmPeriodMap.entrySet()) {
            //期间id
            Long bcmperiod = periodEntry.getKey();
            //设置到context中，用于调用元Bcm获取URL参数
            context.setBcmperiod(bcmperiod);
            Map<String, String> rptUrlMap = new HashMap<>();
            //默认正向
            if ("1".equals(isReverse)) {
                //查询合并报表/查询条件中的所有报表URL
                rptUrlMap = SingleArchiveUtil.invokeBcmPrintService(context);
                //剔除type_0
                String type = rptUrlMap.containsKey("type_0") ? "." + rptUrlMap.remove("type_0")
                        : ".pdf";
                // The print service reports the main file extension under the pseudo key type_0,
                // which is removed so it is not archived as a report; a value of pdf becomes
                // ".pdf" for this period, and a missing entry defaults to ".pdf".
                rptTypeMap.put(bcmperiod, type);
                //正向（归档）时需剔除已归档报表
                for (String hasKey : hasArchivedKeys) {
                    if (rptUrlMap.containsKey(hasKey)) {
                        rptUrlMap.remove(hasKey);
                    }
                }
                //剔除已归档后为空不需要再遍历
                if (rptUrlMap.isEmpty()) {
                    // Skipping also skips the name and org map rebuild below; the index maps only
                    // grow on non-skipped iterations, so the previous rebuild already covers them.
                    continue;
                }
                for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                    // Keys have the form org_model_report; part 2 later becomes the record billid,
                    // and a key with fewer parts or non-numeric parts throws here.
                    String[] keyArr = entry.getKey().split("_");
                    rptModelMap.put(entry.getKey(), Long.parseLong(keyArr[1]));
                    rptOrgMap.put(entry.getKey(), Long.parseLong(keyArr[0]));
                    // Groups by org id and period id, e.g. key 30_5_7 in period 9 lands in group
                    // "30_9"; each group becomes one description upload with its own batch.
                    Map<String, String> tempMap = AllrptUrlMap.computeIfAbsent(Long.parseLong(keyArr[0])
                            + "_" + bcmperiod, value -> new HashMap<>());
                    allKeys.add(entry.getKey());
                    tempMap.put(entry.getKey(), entry.getValue());
                }
                //定时更新进度提示
                if ("1".equals(isReverse)) {
                    // The read-add-write of the total runs inside a block synchronized on this
                    // instance's cache field, adding this period's remaining report count.
                    synchronized (cache) {
                        String allCountStr = cache.get(allCountKey);
                        int allCount = allCountStr == null ? 0 : Integer.parseInt(allCountStr);
                        cache.put(allCountKey, allCount + rptUrlMap.size() + "");
                    }
                }
            } else {
                // Reverse mode takes groups already keyed org_period from the archive range JSON,
                // reparsed and replaced on every period iteration; rptTypeMap stays empty, so the
                // extension falls back to ".pdf".
                AllrptUrlMap = SerializationUtils.fromJsonString(context.getArchiverange(), Map.class);
                AllrptUrlMap.forEach((key, rptMap) -> {
                    for (Map.Entry<String, String> entry : rptMap.entrySet()) {
                        String[] keyArr = entry.getKey().split("_");
                        rptModelMap.put(entry.getKey(), Long.parseLong(keyArr[1]));
                        rptOrgMap.put(entry.getKey(), Long.parseLong(keyArr[0]));
                        allKeys.add(entry.getKey());
                    }
                });
            }
            // Rebuilt from the accumulated index maps, so after the loop they cover every key
            // collected in any period.
            rptGetNameMap = RptArchiveUtil.getRptGetNameMap(rptModelMap);
            rptGetOrgMap = RptArchiveUtil.getRptGetOrgMap(rptOrgMap);
        }
        //如果没有需要归档的文件，直接结束
        if ("1".equals(isReverse) && allKeys.isEmpty()) {
            cache.put(hasCountkey, "0");
            return;
        }
        List<KDBizException> kdBizExceptions = new ArrayList<>(16);
        int count = 0;
        //开始生成描述文件并上传至文件服务器
        for (Map.Entry<String, Map<String, String>> allentry : AllrptUrlMap.entrySet()) {
            Map<String, String> rptUrlMap = allentry.getValue();
            // 期间
            Long bcmperiod = Long.valueOf(allentry.getKey().split("_")[1]);

            //重置batchNumber
            batchNumber = UUID.randomUUID().toString();
            fpyUploadItem.setBatchCode(batchNumber);

            String bcmperiodName = bcmPeriodMap.get(bcmperiod);
            // The group's first key stands for the whole group in the description text and account
            // book fields, which holds because all keys in a group share the org id.
            String uniqueKey = rptUrlMap.keySet().iterator().next();
            String base64 = "";
            String type = rptTypeMap.getOrDefault(bcmperiod, ".pdf");
            switch (bcmsceneType) {
                case "MRpt":
                    fpyBusinessType = 10;
                    base64 = CreateXmlUtil.createMRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName,
                            bcmperiodName, type);
                    break;
                case "QRpt":
                    fpyBusinessType = 11;
                    base64 = CreateXmlUtil.createQRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName,
                            bcmperiodName, type);
                    break;
                case "ARpt":
                    fpyBusinessType = 12;
                    base64 = CreateXmlUtil.createARptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName,
                            bcmperiodName, type);
                    break;
                // An unknown scene type uploads an empty base64 string with the business type left
                // unchanged.
                default:
                    break;
            }

            // The report key itself is the default text of this resource lookup.
            String desc = ResManager.loadKDString(uniqueKey,
                    "ArchiveReportFormByFpyLogicUnit_3", "fi-aef-common", new Object[0]);
            LogUtil.printLog(logger, ResManager.loadKDString("rptGetOrgMap {} rptGetNameMap {}  rptUrlMap {}",
                            "FPYDocumentServerHandler_8", "fi-aef-common", new Object[0]),
                    rptGetOrgMap, rptGetNameMap, rptUrlMap);
            fpyUploadItem.setAccountBookNo(rptGetOrgMap.get(uniqueKey).split("_")[1]);
            fpyUploadItem.setAccountBookName(rptGetOrgMap.get(uniqueKey).split("_")[0]);
            fpyUploadItem.setPeriod(CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmperiodName));
            fpyUploadItem.setFilebase64(base64);
            fpyUploadItem.setBusinessType(fpyBusinessType);
            // The format receives desc + "_" + batch as the first argument and ".xml" as the
            // second.
            fpyUploadItem.setFileName(
                    String.format(ResManager.loadKDString("%1$s合并报表%2$s",
                            "ArchiveReportFormByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
                    desc + "_" + batchNumber, ".xml"));
            fpyUploadItem.setBillidsMap(getMRptBillidsMap(rptUrlMap, rptGetNameMap, rptGetOrgMap, bcmfyName, bcmperiodName));
            // 执行上传动作  业务类型bcmsceneType
            KDBizException kdBizException = null;
            try {
                uploadFile(uploadUrl, fpyUploadItem, bcmsceneType, CLASS_NAME, Boolean.TRUE);
            } catch (KDBizException e) {//只针对反归档且勾选不需要归档生成的XML文件直接忽略
                // A failed description upload is tolerated only in reverse mode with
                // isNotNeedUploadFile set; otherwise it propagates and aborts the run before any
                // record is saved.
                if ("2".equals(isReverse) && isNotNeedUploadFile) {
                    kdBizException = e;
                } else {
                    throw e;
                }
            }
            if (kdBizException != null) {
                //上传XML异常 收集异常信息 异常package 如果没勾选不需要上传至档案库则组织进入异常流程
                kdBizExceptions.add(kdBizException);
                //退出当前循环
                allKeys.removeAll(rptUrlMap.keySet());
                // Removing the group's keys keeps it out of the record update, and continuing
                // skips its file loop and notice.
                continue;
            }
            //上传至文件服务器
            for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                String key = entry.getKey();
                String url = entry.getValue();
                // A blank URL produces no record, no archive id and no progress count.
                if (StringUtils.isBlank(url)) {
                    continue;
                }
                //组织/模板/报表id
                String[] keyArr = key.split("_");
                //创建归档记录
                DynamicObject temp = SingleArchiveUtil.getRptArhieveRecordDynamicObject(schemeId, userId, date,
                        uploadway, "1", null, null, key, bcmscene, bcmfy, bcmperiod,
                        batchNumber);
                // Part 2 of the report key is parsed as a long and used as both billid and billno.
                temp.set("billid", Long.parseLong(keyArr[2]));
                temp.set("billno", Long.parseLong(keyArr[2]));
                dynamicObjects.add(temp);
                //下载并上传至文件服务器
                if (context.getNeedArchiveIds() == null) {
                    // Created lazily so reports from all groups share one set of ids.
                    context.setNeedArchiveIds(new HashSet<>());
                }
                context.getNeedArchiveIds().add(Long.parseLong(keyArr[2]));
                try {
                    //正向归档时上传报表主文件
                    if ("1".equals(isReverse)) {
                        // 设置前缀
                        url = UrlService.getDomainContextUrl() + "/" + url;
                        LogUtil.printLog(logger,
                                ResManager.loadKDString("开始生成合并报表{}的主文件......url为:{}",
                                        "ArchiveReportFormLogicUnit_0", "fi-aef-common", new Object[0]),
                                rptGetOrgMap.get(key), url);
                        //设置上传参数
                        fpyUploadItem.setAccountBookNo(rptGetOrgMap.get(uniqueKey).split("_")[1]);
                        fpyUploadItem.setAccountBookName(rptGetOrgMap.get(uniqueKey).split("_")[0]);
                        fpyUploadItem.setPeriod(
                                CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmPeriodMap.get(bcmperiod)));
                        // The main file is named by its report key plus extension, e.g.
                        // "30_5_7.pdf".
                        fpyUploadItem.setFileName(key + type);
                        fpyUploadItem.setBusinessType(fpyBusinessType);
                        setTempFileRelatedInfo(fpyUploadItem, url);
                        // 执行上传动作  业务类型bcmsceneType
                        uploadFile(uploadUrl, fpyUploadItem, bcmsceneType, CLASS_NAME, Boolean.FALSE);
                    }
                } catch (IOException e) {
                    // An IOException while fetching or uploading a main file is logged and
                    // rethrown as a KDBizException, ending the run before records are saved.
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。",
                            bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。",
                            "ArchiveReportFormLogicUnit_1", "fi-aef-common", new Object[0]),
                            bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                //定时更新进度提示
                count++;
                if ("1".equals(isReverse)) {
                    // The processed count includes every non-blank URL across all groups; reverse
                    // mode counts but never writes it to the cache.
                    cache.put(hasCountkey, count + "");
                }
            }
            // Sent once per group after its files, using the fields the item holds at that point.
            noticeArchive(uploadNoticeUrl, fpyUploadItem, bcmsceneType, CLASS_NAME);
        }
        //保存归档记录
        try {
            //正向保存归档记录
            if ("1".equals(isReverse)) {
                // Both paths receive allKeys, which by now excludes groups whose failure was
                // tolerated.
                RptArchiveUtil.saveRptrecords(CLASS_NAME, dynamicObjects, allKeys);
            } else {
                //反归档，更新归档记录的状态及反归档原因
                RptArchiveUtil.updateRptrecords(CLASS_NAME, dynamicObjects, allKeys, context.getReverseReason());
            }
        } catch (Exception e) {
            // Any failure while saving or updating is logged and rethrown as a KDBizException
            // carrying the stack trace text.
            logger.error(String.format("归档记录保存失败{%s}",
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("归档记录保存失败{%s}",
                            "ArchiveReportFormLogicUnit_2", "fi-aef-common", new Object[0]),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        //抛出异常
        List<Object> errorMapList = new ArrayList<>(16);
        for (KDBizException kdBizException : kdBizExceptions) {
            // Only exceptions that carry args contribute; if none of them has args, nothing is
            // thrown even though uploads failed.
            if (kdBizException.getArgs().length > 0) {
                errorMapList.addAll(Arrays.stream(kdBizException.getArgs()).collect(Collectors.toList()));
            }
        }
        if (errorMapList.size() > 0) {
            // Thrown after the records were already saved or updated, with the args of every
            // tolerated failure combined.
            throw new KDBizException(new ErrorCode("ArchiveReportFormByFpyLogicUnit_reverse_fail",
                    ResManager.loadKDString("反归档失败",
                            "ArchiveReportFormByFpyLogicUnit_1", "fi-aef-common", new Object[0])
            ), errorMapList.toArray(new Object[0]));
        }
    }

    /**
     * Builds the billids map for one group. For every non-blank URL the key is billid.billid,
     * where billid is part 2 of the report key, so 30_1661008479166780416_1671992519242027009
     * gives "1671992519242027009.1671992519242027009". The value joins org name, fiscal year name,
     * period name and report name, and a missing org or name entry contributes the literal text
     * "null". Two keys with the same report part overwrite each other.
     */
    private Map<String, String> getMRptBillidsMap(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap, Map<String, String> rptGetOrgMap,
                                                  String bcmfyName, String bcmperiodName) {
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptAllUrlMap.getKey();//30_1661008479166780416_1671992519242027009
            String allUrl = rptAllUrlMap.getValue();
            if (kd.bos.util.StringUtils.isBlank(allUrl)) {
                continue;
            }
            String billid = rptAllUrlKey.split("_")[2];
            String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
            String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
            billidsMap.put(billid + "." + billid, voucherorgname + bcmfyName + bcmperiodName + reporttype);
        }
        return billidsMap;
    }
}
