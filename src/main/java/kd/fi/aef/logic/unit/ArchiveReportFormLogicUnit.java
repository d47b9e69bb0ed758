/*
 * Collects report files into groups by organisation and period, uploads a description file and
 * each report file for every group, and saves or updates the matching archive records.
 * prePareMapData fills the shared ReportFormOutputData with model, organisation, key and file-type
 * maps and returns the groups. handleEachRowForMap takes one group and relies on those maps,
 * adding archive records, upload items and tolerated failures to the output data.
 * saveArchiveRecords uses what the per-group calls collected, so it has to run after them. Totals
 * of expected and finished reports are kept in the shared cache under keys scoped to the page id.
 */
package kd.fi.aef.logic.unit;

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
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.RptArchiveUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.model.ReportFormOutputData;

/**
 * <p>报表归档逻辑单元</p>
 *
 */
public class ArchiveReportFormLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveReportFormLogicUnit.class);
    /**
     * Caller name passed to uploadFile and to the utilities that save or update the report
     * records.
     */
    private static final String CLASS_NAME = "ArchiveReportFormLogicUnit";

    /**
     * Returns null, as do the two list hooks below; this unit builds its rows in prePareMapData
     * and processes them in handleEachRowForMap.
     */
    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForList(Object obj) {
        return null;
    }

    @Override
    protected List<?> prepareListData() {
        return null;
    }

    @Override
    protected Map<String, ?> prePareMapData() {
        ReportFormOutputData outputData = contextData.getReportFormOutputData();
        // Page-scoped cache key for the total number of reports expected; handleEachRowForMap adds
        // finished ones under a sibling key.
        String allCountKey = context.getPageId() + "allcount";
        String bcmPeriodJson = context.getBcmperiodJson();
        // Maps period id to period name; only the ids drive the loop here, and the names are later
        // used to build the upload period.
        Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(bcmPeriodJson);
        //已归档
        Set<String> hasArchivedKeys = RptArchiveUtil.getHasArchivedKeys(context.getUploadWay(), context.getBcmscene(), context.getBcmfy(), bcmPeriodMap.keySet());
        //key1：主体id+期间id  ,key2：主体id+模板id+分录id
        Map<String, Map<String, String>> allRptUrlMap = new HashMap<>(16);
        // File extension per period, filled only on the "1" path; periods without an entry fall
        // back to .pdf in handleEachRowForMap.
        Map<Long, String> rptTypeMap = new HashMap<>(16);
        for (Map.Entry<Long, String> periodEntry : bcmPeriodMap.entrySet()) {
            Long bcmPeriod = periodEntry.getKey();
            // The current period is stored in the context before the print service call, which
            // receives only the context.
            context.setBcmperiod(bcmPeriod);
            if ("1".equals(context.getIsReverse())) {
                Map<String, String> rptUrlMap = SingleArchiveUtil.invokeBcmPrintService(context);
                String type;
                // The "type_0" entry carries the file extension, not a report, so it is removed
                // before the keys are processed; a value of xlsx becomes ".xlsx".
                if (rptUrlMap.containsKey("type_0")) {
                    type = "." + rptUrlMap.remove("type_0");
                } else {
                    type = ".pdf";
                }
                rptTypeMap.put(bcmPeriod, type);
                // Already archived reports are dropped, so they are neither grouped nor added to
                // the expected total.
                for (String hasKey : hasArchivedKeys) {
                    rptUrlMap.remove(hasKey);
                }
                if (!rptUrlMap.isEmpty()) {
                    for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
                        // Keys have the form org_model_entry: for "101_202_303" the model map gets
                        // 202 and the org map gets 101, and with period 7 the report joins group
                        // "101_7".
                        String[] keyArr = entry.getKey().split("_");
                        outputData.getRptModelMap().put(entry.getKey(), Long.parseLong(keyArr[1]));
                        outputData.getRptOrgMap().put(entry.getKey(), Long.parseLong(keyArr[0]));
                        Map<String, String> tempMap = allRptUrlMap.computeIfAbsent(Long.parseLong(keyArr[0]) + "_" + bcmPeriod, value -> new HashMap<>());
                        outputData.getAllKeys().add(entry.getKey());
                        tempMap.put(entry.getKey(), entry.getValue());
                    }
                    if ("1".equals(context.getIsReverse())) {
                        // Adds this period's new reports to the page total; the lock keeps
                        // read-modify-write updates that also lock cache from losing counts, and a
                        // missing entry starts at 0.
                        synchronized (cache) {
                            String allCountStr = cache.get(allCountKey);
                            int allCount = allCountStr == null ? 0 : Integer.parseInt(allCountStr);
                            cache.put(allCountKey, (allCount + rptUrlMap.size()) + "");
                        }
                    }
                }
            } else {
                // On this path the groups come from the archive range JSON and replace the map;
                // their keys are split the same way, since handleEachRowForMap parses them
                // identically.
                allRptUrlMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(context.getArchiverange(), Map.class);
                allRptUrlMap.forEach((key, rptMap) -> {
                    for (Map.Entry<String, String> entry : rptMap.entrySet()) {
                        String[] keyArr = entry.getKey().split("_");
                        outputData.getRptModelMap().put(entry.getKey(), Long.parseLong(keyArr[1]));
                        outputData.getRptOrgMap().put(entry.getKey(), Long.parseLong(keyArr[0]));
                        outputData.getAllKeys().add(entry.getKey());
                    }
                });
            }
            // Name and organisation lookups are rebuilt from the accumulated id maps after each
            // period, so the last rebuild covers every period.
            outputData.setRptGetNameMap(RptArchiveUtil.getRptGetNameMap(outputData.getRptModelMap()));
            outputData.setRptGetOrgMap(RptArchiveUtil.getRptGetOrgMap(outputData.getRptOrgMap()));
            outputData.setRptTypeMap(rptTypeMap);
        }
        return allRptUrlMap;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object obj) {
        RowResult result = new RowResult();
        // Each group must be the inner report map built by prePareMapData.
        if (!(obj instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0", "fi-aef-common", new Object[0]));
        }
        //已归档账簿数量成功的标识
        String hasCountkey = context.getPageId() + "hasarchievecount";

        String keyStr = (String) key;
        Map<String, String> rptUrlMap = (Map) obj;
        //组织id+期间id
        Long bcmperiod = Long.valueOf(keyStr.split("_")[1]);
        // Business type follows the scene type: MRpt gives 10, QRpt 11, ARpt 12, and any other
        // scene leaves 0.
        int fpyBusinessType = 0;
        switch (context.getBcmsceneType()) {
            case "MRpt":
                fpyBusinessType = 10;
                break;
            case "QRpt":
                fpyBusinessType = 11;
                break;
            case "ARpt":
                fpyBusinessType = 12;
                break;
            default:
                break;
        }
        // Each group gets a fresh batch code, shared by its upload item and by every archive
        // record created below.
        context.setBatchcode(UUID.randomUUID().toString());
        fileUploadItem = new FileUploadItem(context.getArchivesCode(), null, null, null, context.getBatchcode(), fpyBusinessType, null, null);
        ReportFormOutputData outputData = contextData.getReportFormOutputData();
        outputData.setRptUrlMap(rptUrlMap);
        outputData.setBcmperiod(bcmperiod);
        contextData.getReportFormOutputData().setFileUploadItem(fileUploadItem);
        // saveArchiveRecords sends one notice for each item in this list.
        outputData.getFileUploadItemList().add(fileUploadItem);
        // The description file is generated after the group's url map, period and upload item are
        // set on the output data it receives.
        FileUploadItem fileUploadItemDesc = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.REPORT_FORM);
        KDBizException kdBizException = null;
        //上传描述文件
        if (null != fileUploadItemDesc) {
            try {
                uploadFile(fileUploadItemDesc, billName, this.getClass().getName(), true);
            } catch (KDBizException e) {
                //反归档过程中，如果不是必须上传文件的档案类型，描述文件上传失败时先记录异常，不中断处理。
                if ("2".equals(context.getIsReverse()) && isNotNeedUploadFile) {
                    kdBizException = e;
                } else {
                    throw e;
                }
            }
            //后续使用描述文件的上传项
            fileUploadItem = fileUploadItemDesc;
        }
        // Only set by the tolerated upload failure; the exception is kept so saveArchiveRecords
        // can raise it after saving the other groups.
        if (kdBizException != null) {
            //将异常信息记录
            outputData.getKdBizExceptions().add(kdBizException);
            //描述文件上传失败时，将该key对应的数据从allkeys中删除，不会走实际报表文件上传以及创建保存归档记录。
            outputData.getAllKeys().removeAll(rptUrlMap.keySet());
            return result;
        }

        int count = 0;
        String bcmperiodJson = context.getBcmperiodJson();
        Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(bcmperiodJson);
        // Picks the organisation name and number for the whole group; in groups built by
        // prePareMapData all keys share one organisation.
        String uniqueKey = rptUrlMap.keySet().iterator().next();
        String bcmsceneType = context.getBcmsceneType();
        String bcmfyName = context.getBcmfyName();
        // 取接口返回的文件类型
        String type = outputData.getRptTypeMap().getOrDefault(bcmperiod, ".pdf");
        for (Map.Entry<String, String> entry : rptUrlMap.entrySet()) {
            String keyRpt = entry.getKey();
            String url = entry.getValue();
            logger.info("archivereport {}  url {} ", outputData.getRptGetOrgMap(), url);
            // Blank urls get no record and are not counted.
            if (StringUtils.isBlank(url)) {
                continue;
            }
            String[] keyArr = keyRpt.split("_");
            //创建归档记录
            DynamicObject archiveRecord = SingleArchiveUtil.getRptArhieveRecordDynamicObject(context.getSchemeId() + "", userId, new Date(), context.getUploadWay(), "1", null, null, keyRpt, context.getBcmscene(), context.getBcmfy(), bcmperiod, context.getBatchcode());
            // The third key part, the entry id, serves as bill id, bill number and needArchiveIds
            // value; "101_202_303" gives 303 for all three.
            archiveRecord.set("billid", Long.parseLong(keyArr[2]));
            archiveRecord.set("billno", Long.parseLong(keyArr[2]));

            contextData.getArchiveObjects().add(archiveRecord);
            // needArchiveIds is created on first use.
            if (context.getNeedArchiveIds() == null) {
                context.setNeedArchiveIds(new HashSet<>());
            }
            context.getNeedArchiveIds().add(Long.parseLong(keyArr[2]));
            try {
                // Only the "1" path uploads a file; on any other value the loop still creates and
                // counts records.
                if ("1".equals(context.getIsReverse())) {
                    // The url is made absolute by prefixing the domain context url and a slash.
                    url = UrlService.getDomainContextUrl() + '/' + url;
                    LogUtil.printLog(logger, ResManager.loadKDString("开始生成合并报表{}的主文件......url为:{}", "ArchiveReportFormLogicUnit_0", "fi-aef-common", new Object[0]), outputData.getRptGetOrgMap().get(keyRpt), url);
                    // The organisation lookup value is split on "_": part 1 is used as account
                    // book number, part 0 as its name. The same item is reused for each report, so
                    // every field is set again before each upload.
                    fileUploadItem.setAccountBookNo(outputData.getRptGetOrgMap().get(uniqueKey).split("_")[1]);
                    fileUploadItem.setAccountBookName(outputData.getRptGetOrgMap().get(uniqueKey).split("_")[0]);
                    fileUploadItem.setPeriod(CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmPeriodMap.get(bcmperiod)));
                    // With key "101_202_303" and type ".pdf" the file is named "101_202_303.pdf".
                    fileUploadItem.setFileName(keyRpt + type);
                    fileUploadItem.setBusinessType(fpyBusinessType);
                    fileUploadItem.setBillId(Long.parseLong(keyArr[2]));
                    fileUploadItem.setBillType(this.context.getBillType());

                    setTempFileRelatedInfo(fileUploadItem, url, null);

                    uploadFile(fileUploadItem, bcmsceneType, CLASS_NAME, false);
                }
            } catch (IOException e) {
                logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveReportFormLogicUnit_1", "fi-aef-common", new Object[0]), bcmsceneType, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            count++;
        }
        //记录已归档的数量存的key
        if ("1".equals(context.getIsReverse())) {
            logger.info("获取归档成功的key：{}", hasCountkey);
            // Adds this group's count to the page's running count; a missing entry counts as zero.
            synchronized (cache) {
                String hasCountStr = cache.get(hasCountkey);
                cache.put(hasCountkey, (hasCountStr == null ? count : count + Integer.parseInt(hasCountStr)) + "");
            }
            logger.info("获取到的已归档的数量：{}", count);
        }
        return result;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        ReportFormOutputData outputData = contextData.getReportFormOutputData();
        List<DynamicObject> objects = contextData.getArchiveObjects();
        List<KDBizException> kdBizExceptions = outputData.getKdBizExceptions();
        // Nothing to do when no records were created and no failures were kept.
        if (objects.isEmpty() && kdBizExceptions.size() == 0) {
            return;
        }
        List<FileUploadItem> fileUploadItemList = outputData.getFileUploadItemList();
        if (fileUploadItemList.size() > 0) {
            logger.info("一共：{} 个组织归档合并报表", fileUploadItemList.size());
            for (FileUploadItem uploadItem : fileUploadItemList) {
                noticeArchive(uploadItem);
            }
        }
        try {
            // Value "1" saves new records for allKeys, while any other value updates existing ones
            // with the reversal reason; any exception, including one from saveFilePath, becomes a
            // single record-save error.
            if ("1".equals(context.getIsReverse())) {
                RptArchiveUtil.saveRptrecords(CLASS_NAME, objects, outputData.getAllKeys());
                //归档记录保存成功后再保存文件路径
                saveFilePath();
            } else {
                ReversalUtils.updateRptrecords(CLASS_NAME, objects, outputData.getAllKeys(), this.context.getReverseReason());
            }
        } catch (Exception e) {
            logger.error(String.format("归档记录保存失败{%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("归档记录保存失败{%s}", "ArchiveReportFormLogicUnit_2", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // Kept failures are raised only after records are saved, so groups that succeeded keep
        // them; the args of all kept exceptions are merged into one failure, and exceptions
        // without args add nothing.
        List<Object> errorMapList = new ArrayList<>(16);
        for (KDBizException kdBizException : kdBizExceptions) {
            if (kdBizException.getArgs().length > 0) {
                Object[] errorMaps = kdBizException.getArgs();
                errorMapList.addAll(Arrays.stream(errorMaps).collect(Collectors.toList()));
            }
        }
        if (errorMapList.size() > 0) {
            throw new KDBizException(new ErrorCode("ArchiveReportFormLogicUnit_reverse_fail", ResManager.loadKDString("反归档失败", "ArchiveReportFormLogicUnit_3", "fi-aef-common", new Object[0])), errorMapList.toArray(new Object[0]));
        }
    }
}
