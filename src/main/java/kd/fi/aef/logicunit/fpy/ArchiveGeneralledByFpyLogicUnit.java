/*
 * Archives one general-ledger report for a single organisation, book type and period. It runs the
 * report for the whole period in all currencies and renders it to a PDF through the chosen print
 * template. It then uploads the PDF and an XML description that share one upload item, saves or
 * reverses the report archive record, and sends an archive notice. When isReverse is "2", no
 * report is run and no PDF is produced: only the XML, the record update and the notice follow.
 * Inherited fields from AbstractArchiveLogicUnit supply the ids, codes, URLs and flags.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 获取凭证总账数据并保存为pdf文件形式。
 *
 */
public class ArchiveGeneralledByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveGeneralledByFpyLogicUnit.class);
    /**
     * Label passed to every upload, save, update and notice helper call.
     */
    private static final String CLASS_NAME = "ArchiveGeneralledByFpyLogicUnit";

    @Override
    protected void execute() {
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        Date date = new Date();
        // Key of the report archive record that is saved or reversed at the end. For example, org
        // 1, book type 2 and period 3 give "1-2-3".
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        FileUploadItem fpyUploadItem = new FileUploadItem();
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
            // The same map is the report query and is stored in the archive record. Start and end
            // period are both periodId, so exactly one period is reported.
            Map<String, Object> map = new HashMap<>();
            // 上传凭证起始期间和结束期间为当前期间
            map.put("org", orgId);
            map.put("startperiod", periodId);
            map.put("endperiod", periodId);
            map.put("bookType", booktypeId);
            map.put("currency", "allcurrency");
            List<Map<String, String>> xmlList = new ArrayList<>();
            String filedesc = "";
            String xmlFileName = "";

            // Requests a non-asynchronous report query before the page id is used for printing.
            map.put("isAsynQuery", Boolean.FALSE);

            // 核算组织
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            String orgName = org.getString("name");
            String orgNumber = org.getString("number");

            DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId, "bd_accountbookstype", "number,name");
            String booktypeName = booktype.getString("name");
            String booktypeNumber = booktype.getString("number");

            // 归档期间
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
            String periodName = period.getString("name");
            String periodNumber;
            // The period number used in file names and in the XML depends on the mode. The AWS
            // mode uses dealPeriodNumber and every other mode uses dealAdjustmentPeriodNumber.
            if (context.isAws()) {
                periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
            } else {
                periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
            }

            // 凭证组织
            String accountBookNo = orgNumber;
            String accountBookName = orgName;
            // Only split books in AWS mode append the book type to the org, so org "01" with book
            // type "A" gives book number "01A". In every other case the org number and name are
            // used alone.
            if (isSplitbook && context.isAws()) {
                accountBookNo = accountBookNo + booktypeNumber;
                accountBookName = accountBookName + booktypeName;
            }
            String institutionIssuesNo = "gl_" + booktypeNumber;
            // 套打文件名、报告描述
            String desc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber;
            String fileName = desc + ".pdf";
            filedesc = String.format(ResManager.loadKDString("%s总账", "ArchiveGeneralledByFpyLogicUnit_0",
                "fi-aef-common", new Object[0]), orgName + booktypeName + periodName);
            // xml文件名
            xmlFileName = desc + "_" + batchCode + ".xml";

            // 反结转
            if ("2".equals(isReverse)) {
                // 反结转只生成xml消息
                fpyUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode,
                    8, fileName, null, institutionIssuesNo, booktypeName);
            } else {
                // 生成总账打印文件
                String pageid = reportUtil.simulateReportSearch(billType, map);
                String pdfUrl = null;
                // A non-blank printSample prints with the scheme's printId and printType.
                // Otherwise the first entry of the context's JSON template list supplies the
                // template number and print type, from which the print id is looked up.
                if (StringUtils.isNotBlank(printSample)) {
                    pdfUrl = FileUtils.getPrintUrl(pageid, billType, printId, null, "report",
                        printType);
                } else {
                    List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                    String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
                    pdfUrl = FileUtils.getPrintUrl(pageid, billType, print, null,
                        "report", templateList.get(0).getPrintType());
                }
                try {
                    // Any IOException while building the print item is logged and rethrown as a
                    // localized KDBizException. This stops the archive for this period before
                    // anything is uploaded.
                    fpyUploadItem = buildPrintFileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber,
                        batchCode, 8, fileName, pdfUrl, institutionIssuesNo, booktypeName);
                } catch (IOException ioException) {
                    logger.error(String.format("%1$s %2$s，%3$s 套打文件上传失败,异常 {%4$s}", accountBookName,
                        periodName, billName, ExceptionUtils.getExceptionStackTraceMessage(ioException)));
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s，%3$s 套打文件上传失败,异常 {%4$s}",
                        "ArchiveGeneralledByFpyLogicUnit_3", "fi-aef-common", new Object[0]), accountBookName,
                        periodName, billName, ExceptionUtils.getExceptionStackTraceMessage(ioException)));
                }
                // The PDF is uploaded with flag FALSE. The XML upload further down uses TRUE on
                // the same item.
                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
            }
            // One ledger per period, so the XML holds a single entry whose bill id is the period
            // id. The entry names the PDF file even on reversal, when no PDF was uploaded.
            String billId = periodId + "";
            Map<String, String> xmlMap = new HashMap<>();
            xmlMap.put("billid", billId);
            xmlMap.put("period", periodNumber);
            xmlMap.put("periodname", periodName);
            xmlMap.put("voucherorgname", accountBookName);
            xmlMap.put("voucherorgnumber", accountBookNo);
            xmlMap.put("file", fileName);
            xmlList.add(xmlMap);

            String xmlstr = "";
            // Any failure while building the XML is logged and rethrown as a localized
            // KDBizException, so no record is written and no notice is sent.
            try {
                // 创建xml文件
                xmlstr = CreateXmlUtil.createGeneralledgerXml(filedesc, xmlList, flag);
            } catch (Exception exception) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName,
                    ExceptionUtils.getExceptionStackTraceMessage(exception)));
                throw new KDBizException(
                    String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "ArchiveGeneralledByFpyLogicUnit_2",
                        "fi-aef-common", new Object[0]), billName,
                        ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }
            // xml文件名
            fpyUploadItem.setFilebase64(xmlstr);
            fpyUploadItem.setFileName(xmlFileName);
            fpyUploadItem.setBillidsMap(getGeneralBillidsMap(xmlList));
            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
            // The record stores the query map, the upload way, the unique key and the batch code
            // for later lookup by uniqueKey.
            dynamicObjects.add(SingleArchiveUtil.getArhieveRecordRptDynamicObject(billType, application, schemeId,
                map, date, uploadway, periodId, userId, "1", null, null, uniqueKey, batchCode,
                booktypeId));
            // Marks only this period as needing archiving.
            context.setNeedArchiveIds(Collections.singleton(periodId));
            // Only "1" saves new report records. Any other value, including "2", updates the
            // record under uniqueKey to reversed, using the context's reverse reason and this
            // batch code.
            if ("1".equals(isReverse)) {
                saveReportObjects(CLASS_NAME, dynamicObjects, billType, billName, uniqueKey);
            } else {
                updateRptRecordToReserve(CLASS_NAME, uniqueKey, billType, context.getReverseReason(), batchCode);
            }
            // The notice goes out last, after both uploads and the record change have succeeded.
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
        }
    }

    /**
     * 获取总账的第三方档中的单据id和名
     */
    private Map<String, String> getGeneralBillidsMap(List<Map<String, String>> xmlList) {
        // Builds the bill id map sent with the XML upload. Bill id "3" gives key "3.3", and the
        // value is book name plus period name plus billName.
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());

        for (Map<String, String> map : xmlList) {
            billidsMap.put(map.get("billid") + '.' + map.get("billid"), map.get("voucherorgname") + map.get("periodname") + billName);
        }
        return billidsMap;
    }

}
