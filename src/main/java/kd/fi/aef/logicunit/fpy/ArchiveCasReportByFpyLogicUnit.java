/*
 * Archives a bank or cash journal report for one organization and one period by uploading its
 * printed report files and an XML description, then recording the outcome. execute loads the org
 * and the period first. Unless isReverse is "2", it asks the fi/cas JournalRptDataService for
 * report data file URLs and uploads each one as a print file. It then builds a single XML entry
 * keyed by the period and uploads it on the last upload item. Finally it either saves a new
 * archive record (isReverse "1") or writes back reverse information, and sends an archive notice.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.common.FPYXmlUtils;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

public class ArchiveCasReportByFpyLogicUnit extends AbstractArchiveLogicUnit {
    private static final Log logger = LogFactory.getLog(ArchiveCasReportByFpyLogicUnit.class);
    private static final String CLASS_NAME = "ArchiveCasReportByFpyLogicUnit";
    /**
     * Archive-module distributed cache; execute uses it only for the per-page archived counter,
     * and locks on this object while updating it.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @Override
    protected void execute() {
        // Maps the report form id to the numeric type passed to every FileUploadItem; unknown
        // forms give 0.
        int businessType = getBusinessType(this.billType);
        List<Map<String, String>> xmlList = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(this.orgId, "bos_org", "number,name");
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(this.periodId, "bd_period",
                "number,name");
        String periodName = period.getString("name");
        String periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));

        // Base name shared by the PDF and the XML file, e.g. cas_bankjournalformrpt with org
        // number O1 and processed period number P1 gives cas_bankjournalformrpt_O1_P1.
        String desc = this.billType + '_' + orgNumber + '_' + periodNumber;
        String fileName = desc + ".pdf";
        // This default item stays in use only if no URL comes back; otherwise each loop pass
        // replaces it, and the last one built carries the XML later.
        FileUploadItem fpyUploadItem = new FileUploadItem();
        // Stays null in the isReverse "2" branch; it reaches the archive record only when
        // isReverse is "1", where the else branch has always filled it.
        Map<String, Object> paramMap = null;
        //调用出纳接口，获取日记账报表数据文件地址
        Set<String> rptDataFileUrlSet = new HashSet<>(16);
        // In mode "2" no report data is requested: the item is built with no file content, the URL
        // set stays empty, and the flow goes straight to the XML upload and the reverse
        // write-back.
        if ("2".equals(this.isReverse)) {
            fpyUploadItem = new FileUploadItem(this.archivesCode, orgNumber, orgName, periodNumber, this.batchCode,
                    businessType, fileName, null);
        } else {
            paramMap = getRequestCasRptParamMap();
            rptDataFileUrlSet = (Set<String>) DispatchServiceHelper.invokeBizService("fi",
                    "cas", "JournalRptDataService", "getJournalRptDataFileUrl",
                    new Object[] { paramMap });
            logger.info("billName: {}, journalRptDataFileUrl: {}", this.billName, rptDataFileUrlSet);
            // Each URL is downloaded into a print upload item and uploaded at once with the last
            // flag false; the XML upload later passes true.
            for (String rptDataFileUrl : rptDataFileUrlSet) {
                try {
                    fpyUploadItem = buildPrintFileUploadItem(this.archivesCode, orgNumber, orgName, periodNumber,
                            this.batchCode, businessType, fileName, rptDataFileUrl, null, null);
                } catch (IOException e) {
                    logger.error(String.format("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。", rptDataFileUrl,
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
                    // A failed download aborts the whole unit, so the XML upload, the record
                    // writes and the notice are all skipped.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。",
                                    "ArchiveCasReportByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
                            rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                uploadFile(this.uploadUrl, fpyUploadItem, this.billName, CLASS_NAME, Boolean.valueOf(false));
            }
        }

        if ("1".equals(this.isReverse)) {
            // Only isReverse "1" stops on an empty URL set; any other mode goes on to upload the
            // XML even with no report files.
            if (rptDataFileUrlSet.size() == 0) {
                //没有报表数据文件时，已归档计数减1
                String hasArchiveCountKey = this.context.getPageId() + "hasarchievecount";
                // The read and put are one step under the cache's lock, so concurrent engines on
                // the same page do not overwrite each other's count.
                synchronized (this.cache) {
                    String countString = this.cache.get(hasArchiveCountKey);
                    // A missing count counts as 0, so the first decrement stores "-1"; a stored
                    // "3" becomes "2".
                    int count = countString == null ? 0 : Integer.parseInt(countString);
                    this.cache.put(hasArchiveCountKey, count - 1 + "");
                }
                //将需要归档的期间ID集合置为空
                this.context.setNeedArchiveIds(new HashSet<>());
                return;
            }
        }
        // The period id serves as billid, and this single entry points at the PDF name built
        // above.
        String billId = this.periodId + "";
        Map<String, String> xmlMap = new HashMap<>();
        xmlMap.put("billid", billId);
        xmlMap.put("period", periodNumber);
        xmlMap.put("voucherorgname", orgName);
        xmlMap.put("voucherorgnumber", orgNumber);
        xmlMap.put("file", fileName);
        xmlMap.put("subjno", "0");
        xmlMap.put("subj", "0");
        xmlList.add(xmlMap);

        String xmlStr;
        try {
            String fileDesc = getFileDesc(this.billType, orgName, periodName);
            // Any exception from building the description or the XML is logged and rethrown as
            // KDBizException, so nothing is uploaded.
            xmlStr = FPYXmlUtils.createCasRptXml(fileDesc, xmlList, this.flag);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}", this.billName,
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(
                    String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。",
                            "ArchiveGeneralledByFpyLogicUnit_2", "fi-aef-common", new Object[0]), this.billName,
                            ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // 拼接成xml包上传
        fpyUploadItem.setFilebase64(xmlStr);
        // The batch code is appended, e.g. desc with batch B1 gives desc_B1.xml, so each batch
        // gets its own XML name.
        String xmlFileName = desc + "_" + this.batchCode + ".xml";
        fpyUploadItem.setFileName(xmlFileName);
        // The key repeats the period id around a dot, e.g. 100.100; the value joins org name,
        // period name and bill name with no separators.
        fpyUploadItem.setBillidsMap(Collections.singletonMap(this.periodId + "." + this.periodId + "",
                orgName + periodName + this.billName));
        // This upload passes true for the last flag, unlike the per-report uploads.
        uploadFile(this.uploadUrl, fpyUploadItem, this.billName, CLASS_NAME, Boolean.valueOf(true));

        // 成功之后回写业务数据归档信息
        String uniqueKey = this.orgId + "-" + this.periodId;
        // Set only after the XML upload has returned without throwing.
        this.context.setNeedArchiveIds(Collections.singleton(this.periodId));
        if ("1".equals(this.isReverse)) {
            // 记录归档信息
            Date date = new Date();
            // The record stores status "1", the request map used for the report service, the
            // batch, scheme and book type; org is set on it afterwards.
            DynamicObject dynamicObject = SingleArchiveUtil.getArhieveRecordRptDynamicObject(this.billType,
                    this.application, this.schemeId, paramMap, date, this.uploadway, this.periodId, this.userId, "1",
                    null, null, uniqueKey, this.batchCode, this.booktypeId);
            dynamicObject.set("org", this.orgId);
            // 归档信息入库
            saveReportObjects(CLASS_NAME, Collections.singletonList(dynamicObject), this.billType, this.billName,
                    uniqueKey);
        } else {
            // 回写归档信息
            updateRptRecordToReserve(CLASS_NAME, uniqueKey, this.billType,
                    this.context.getReverseReason(), this.batchCode);
        }
        // The notice goes out last, using the XML upload item, after the record has been written.
        noticeArchive(this.uploadNoticeUrl, fpyUploadItem, this.billName, CLASS_NAME);
    }

    /**
     * Request for the journal report service: one org, begin and end both set to this period,
     * closed items included. The template id comes only from the first entry of the context's
     * print template JSON, so that list needs at least one entry.
     */
    private Map<String, Object> getRequestCasRptParamMap() {
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(this.orgId);
        Map<String, Object> paramMap = new HashMap<>();

        paramMap.put("formid", this.billType);
        paramMap.put("queryorgtype", "org");
        List<PrintTemplate> templateList =
                SerializationUtils.fromJsonStringToList(this.context.getPrintTemplatetag(), PrintTemplate.class);

        String print =
                ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
        paramMap.put("templateId", print);
        // The print language comes from the current PrintContext.
        paramMap.put("printlang", PrintContext.get().getLang());
        paramMap.put("org", orgIdList);
        paramMap.put("iscontainclosed", Boolean.TRUE);
        paramMap.put("datetype", "1");
        paramMap.put("beginperiod", this.periodId);
        paramMap.put("endperiod", this.periodId);
        paramMap.put("radiogroup", "1");

        return paramMap;
    }

    /**
     * Localized description for the XML; org and period names are joined with no separator, e.g.
     * "Org1" and "P1" fill %s with "Org1P1". Unknown forms give an empty string.
     */
    private String getFileDesc(String billType, String orgName, String periodName) {
        String fileDesc;
        switch (billType) {
            case "cas_bankjournalformrpt":
                fileDesc = String.format(
                        ResManager.loadKDString("%s 银行日记账(报表)", "ArchiveCasReportByFpyLogicUnit_1", "fi-aef-common",
                                new Object[0]),
                        orgName + periodName);
                break;

            case "cas_cashjournalformrpt":
                fileDesc = String.format(
                        ResManager.loadKDString("%s 现金日记账(报表)", "ArchiveCasReportByFpyLogicUnit_2", "fi-aef-common",
                                new Object[0]),
                        orgName + periodName);
                break;

            default:
                fileDesc = "";
                break;
        }
        return fileDesc;
    }

    /**
     * Only the two journal report forms map to 17 and 18; any other form gives 0.
     */
    private int getBusinessType(String billType) {
        int businessType;
        switch (billType) {
            case "cas_bankjournalformrpt":
                businessType = 17;
                break;

            case "cas_cashjournalformrpt":
                businessType = 18;
                break;

            default:
                businessType = 0;
                break;
        }
        return businessType;
    }
}
