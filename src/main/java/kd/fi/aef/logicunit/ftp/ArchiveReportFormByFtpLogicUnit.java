/*
 * Archives consolidation reports for one scene and fiscal year across several periods. For each
 * period in the serialized period map, it asks the print service for report keys and URLs. It
 * drops the "type_0" entry and keys already archived, and groups the rest by the key's first
 * segment and the period. It adds the number of new keys to a page-scoped total in the distributed
 * cache. It then downloads each report, uploads non-empty content, writes a running count to the
 * cache, and saves all path and archive records in one new transaction.
 */
package kd.fi.aef.logicunit.ftp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.RptArchiveUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 采用文件服务器归档报送报表
 */
public class ArchiveReportFormByFtpLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveReportFormByFtpLogicUnit.class);

    /**
     * The distributed cache of the archive module holds the progress counters, keyed by page id.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @Override
    protected void execute() {
        String uploadway = context.getUploadWay();
        String schemeId = context.getSchemeId() + "";
        long bcmscene = context.getBcmscene();
        String bcmsceneType = context.getBcmsceneType();
        long bcmfy = context.getBcmfy();
        String bcmperiodJson = context.getBcmperiodJson();
        // The period map arrives Base64-serialized. Its keys are the period ids that are iterated
        // and checked for earlier archives.
        Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(bcmperiodJson);
        Date date = new Date();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
        String hasCountkey = context.getPageId() + "hasarchievecount";
        String allCountKey = context.getPageId() + "allcount";
        // Keys archived earlier for this upload way, scene, year and these periods are collected
        // once, so each report is skipped without a query per key.
        Set<String> hasArchivedKeys = RptArchiveUtil.getHasArchivedKeys(uploadway, bcmscene, bcmfy, bcmPeriodMap.keySet());
        Map<String, Map<String, String>> allrptUrlMap = new HashMap(16);
        List<String> allKeys = new ArrayList(16);
        for (Map.Entry<Long, String> periodEntry : bcmPeriodMap.entrySet()) {
            Long bcmperiod = periodEntry.getKey();
            // The print service receives the whole context, so the current period is set on it
            // before each call.
            context.setBcmperiod(bcmperiod);
            Map<String, String> result = SingleArchiveUtil.invokeBcmPrintService(context);
            result.remove("type_0");
            if (!result.isEmpty()) {
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    String key = entry.getKey();
                    if (hasArchivedKeys.contains(key)) {
                        continue;
                    }
                    String[] keyArr = key.split("_");
                    // Keys are split on "_". For example, key "7_a_42" in period 3 goes to group
                    // "7_3", and later "42" becomes its bill id.
                    Map<String, String> tempMap = allrptUrlMap.computeIfAbsent(Long.parseLong(keyArr[0]) + "_" + bcmperiod, value -> new HashMap<>());
                    tempMap.put(entry.getKey(), entry.getValue());
                    allKeys.add(key);
                }
            }
        }
        // When nothing new is found, the method returns before any cache count, need-archive set
        // or record is written.
        if (allrptUrlMap.isEmpty()) {
            return;
        }
        // The total adds to any count already stored under this page, so several runs on one page
        // accumulate into the same progress total, read and put under the cache's lock.
        synchronized (cache) {
            String allCountStr = cache.get(allCountKey);
            int allCount = allCountStr == null ? 0 : Integer.parseInt(allCountStr);
            // The stored total is read, added to and written back under the cache lock. For
            // example, a stored "5" plus 3 new keys becomes "8".
            cache.put(allCountKey, allCount + allKeys.size() + "");
        }
        ArrayList<DynamicObject> filePaths = new ArrayList<>();
        // The need-archive set starts empty and receives the third key segment of each report that
        // is recorded below.
        context.setNeedArchiveIds(new HashSet<>());
        FileService service = FileServiceFactory.getAttachmentFileService();
        int count = 0;
        for (Map.Entry<String, Map<String, String>> allentry : allrptUrlMap.entrySet()) {
            Map<String, String> rptUrlMap = allentry.getValue();
            // The period is recovered from the group key's second segment, which the grouping step
            // wrote as the period id.
            long bcmperiod = Long.parseLong(allentry.getKey().split("_")[1]);
            for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                String key = entry.getKey();
                String url = entry.getValue();
                String[] keyArr = key.split("_");
                String pdfUrl = null;
                try {
                    // Report URLs are relative, so they are prefixed with the domain context URL
                    // before downloading.
                    url = UrlService.getDomainContextUrl() + "/" + url;
                    byte[] fileData = FileUtils.downLoadFileFromUrl(url);
                    // Empty content is not uploaded. pdfUrl then stays null, yet the path and
                    // archive records are still built for that key.
                    if (fileData.length > 0) {
                        FileItem fileItem = SingleArchiveUtil.getFileItem(tenantId, accountId, fileData, key, "aef_rpt");
                        pdfUrl = service.upload(fileItem);
                    }
                } catch (IOException e) {
                    logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common", new Object[0]),
                            bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                DynamicObject billPath = SingleArchiveUtil.getBillPathDynamicObject(pdfUrl, "aef_rpt", 1, Long.parseLong(keyArr[2]), userId, key + ".pdf", date);
                filePaths.add(billPath);
                DynamicObject temp = SingleArchiveUtil.getRptArhieveRecordDynamicObject(schemeId, userId, date, uploadway, "1", null, null, key, bcmscene, bcmfy, bcmperiod, this.batchCode);
                // The record's bill id and bill number are both set to the numeric third key
                // segment.
                temp.set("billid", Long.parseLong(keyArr[2]));
                temp.set("billno", Long.parseLong(keyArr[2]));
                dynamicObjects.add(temp);
                context.getNeedArchiveIds().add(Long.parseLong(keyArr[2]));
                count++;
                // The done-count holds this run's count only and overwrites any earlier value,
                // unlike the total above, which adds to the existing one.
                cache.put(hasCountkey, count + "");
            }
        }
        // The save runs in a new transaction that is marked for rollback on failure, so either all
        // records of this run are saved or none are.
        try (TXHandle tx = TX.requiresNew("ArchiveReportFormByFtpLogicUnit")){
            try {
                SingleArchiveUtil.saveAefAcelreByFtp(dynamicObjects, filePaths);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("归档记录保存失败{%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(
                        ResManager.loadKDString("归档记录保存失败{%s}", "ArchiveReportFormLogicUnit_2", "fi-aef-common", new Object[0]),
                        ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }


}
