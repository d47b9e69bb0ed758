/*
 * Archives one ledger report for an organisation, book type and single period. It simulates a
 * report search with those filters, prints the result page to PDF, and uploads it to the
 * attachment file service. It then saves one archive record and one path record in a new
 * transaction. Everything runs inside a try-with-resources block, so the ReportPrintUtil is closed
 * after the save, or when any step throws.
 */
package kd.fi.aef.logicunit.ftp;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 采用文件服务器归档
 */
public class ArchiveRptByFtpLogicUnit extends AbstractArchiveLogicUnit {


    private static final Log logger = LogFactory.getLog(ArchiveRptByFtpLogicUnit.class);

    @Override
    protected void execute() {
        // Only the period id is marked as needing archiving, because the run produces a single
        // report for that one period.
        context.setNeedArchiveIds(Collections.singleton(periodId));
        Date date = new Date();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
        ArrayList<DynamicObject> filePaths = new ArrayList<DynamicObject>();
        // The unique key joins org, book type and period with "-". For example, 1, 2 and 3 give
        // "1-2-3".
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("org", orgId);
            // The start and end periods are the same, which limits the search to one period.
            map.put("startperiod", periodId);
            map.put("endperiod", periodId);
            map.put("bookType", booktypeId);
            // Only subledger and general-ledger searches are flagged as asynchronous queries.
            if ("gl_rpt_subledger".equals(billType) || "gl_rpt_generalledger".equals(billType)) {
                map.put("isAsynQuery", Boolean.TRUE);
            }

            // The page id returned by the simulated search is the page that the print call reads
            // its data from.
            String pageId = reportUtil.simulateReportSearch(billType, map);
            byte[] pdfData = null;
            if (StringUtils.isNotBlank(printSample)) {
                pdfData = FileUtils.getPrintByte(pageId, billType, printId, null, "report", printType);
            } else {
                // Without a print sample, the template comes from the context's JSON template
                // list, and only its first entry is used.
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(this.context.getPrintTemplatetag(), PrintTemplate.class);
                String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                pdfData = FileUtils.getPrintByte(pageId, billType, print, null, "report", templateList.get(0).getPrintType());
            }
            FileItem fileItem = SingleArchiveUtil.getReportFileItem(tenantId, accountId, pdfData, billType, map);
            FileService service = FileServiceFactory.getAttachmentFileService();
            String url = "";
            try {
                // An upload failure is logged and raised as a business exception. The display name
                // of the report type is looked up only on this path.
                url = service.upload(fileItem);
            } catch (Exception e) {
                String billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                logger.error(String.format("%1$s上传至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(
                        String.format(ResManager.loadKDString("%1$s上传至文件服务器失败{%2$s}。", "ArchiveRptByFtpLogicUnit_2", "fi-aef-common", new Object[0]),
                                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            // The current time in milliseconds serves as the bill id, and it links the archive
            // record to its path record.
            Long billId = System.currentTimeMillis();
            dynamicObjects.add(SingleArchiveUtil.getArhieveRecordRptDynamicObject(billType, application, schemeId, map, date, uploadway, billId, userId,
                    "1", null, null, uniqueKey, this.batchCode, booktypeId));
            DynamicObject billPath = SingleArchiveUtil.getBillPathDynamicObject(url, billType, 1, billId, userId, fileItem.getFileName(), date);
            filePaths.add(billPath);
            // The save runs in a new transaction that is marked for rollback on failure before the
            // business exception is raised.
            try (TXHandle tx = TX.requiresNew("ArchiveRptByFtpLogicUnit")){
                try {
                    SingleArchiveUtil.saveAefAcelreByFtp(dynamicObjects, filePaths);
                } catch (Exception e) {
                    tx.markRollback();
                    String billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                    logger.error(String.format("%1$s归档记录保存失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("%1$s归档记录保存失败{%2$s}。", "ArchiveRptByFtpLogicUnit_3", "fi-aef-common", new Object[0]),
                            billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
            }
        }
    }

}
