/*
 * Archives a batch of business bills to the attachment file service. It queries the requested
 * bills by id, prints each one to PDF with a template, uploads the PDF, and builds one path record
 * and one archive record per bill. When attachments are requested, it downloads each attachment of
 * the bills still marked for archiving, uploads it under a name carrying the bill number, and adds
 * a path record for it. All records are saved together in a new transaction. For general-ledger
 * vouchers a thread cache is filled first, and the "glVoucher" entry is removed after a successful
 * save.
 */
package kd.fi.aef.logicunit.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.FileItemInfo;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 采用文件服务器归档业务单据
 */
public class ArchiveBillByFtpLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveBillByFtpLogicUnit.class);

    @Override
    protected void execute() {
        // The need-archive set starts as a copy of every requested id. Bills with no usable
        // template are removed from it in the loop below, and the attachment lookup later reads
        // this reduced set.
        context.setNeedArchiveIds(new HashSet<>(ids));
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The voucher thread cache is built before any query or print call, because those calls
        // run later in the same thread.
        if ("gl_voucher".equals(billType)) {
            SingleArchiveUtil.createThreadCache(billType, ids);
        }
        BillEntityType bet = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
        String dateField = context.getDateField();
        QueryFinanceBillHelper.getPeriodField(billType);
        String selectFields = ArchiveUtil.getSelectFields(billType, dateField);
        String idField = ArchiveUtil.getFieldName(billType, "id");
        String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>();
        ArrayList<DynamicObject> filePaths = new ArrayList<DynamicObject>();
        QFilter idFilter = new QFilter("id", "in", ids);
        // Only the requested ids are fetched, through an "in" filter. The data set is closed in
        // the finally block even if printing or uploading throws.
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFields, new QFilter[]{idFilter}, null);
        // One timestamp is shared by every path and archive record built in this run, so all of
        // them carry the same archive time.
        Date date = new Date();
        byte[] pdfData = null;
        // Maps bill id to bill number so attachment file names below can carry the bill number.
        Map<Long, String> idAndNumber = new HashMap<Long, String>(100);
        try {
            while (set.hasNext()) {
                Row row = set.next();
                String billId = row.getString(idField);
                idAndNumber.put(row.getLong(idField), row.getString(billnoField));
                // The PDF bytes are reset for each row so that one bill's output is never reused
                // for the next.
                pdfData = null;
                List<Object> pks = new ArrayList<Object>(2);
                pks.add(row.get(idField));
                // A configured print sample means the single printId and printType apply to every
                // bill. Without one, each bill's own template is looked up in billIdAndPrintIdMap
                // by its id.
                if (StringUtils.isNotBlank(this.printSample)) {
                    pdfData = FileUtils.getPrintByte(pageId, billType, printId, pks, "billForm", printType);
                    // 如果为文件打印，则需要在指定的 billIdAndPrintIdMap 获取打印模板id
                } else if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(row.get(idField)))) {
                    String message = String.format(
                            ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[0]),
                            billType, row.getString(billnoField));
                    logger.error(message);
                    // A bill without a template is logged and skipped, so it gets neither a PDF nor an
                    // archive record, is not reported as archived, and the run continues.
                    context.getNeedArchiveIds().remove(row.getLong(idField));
                    continue;
                } else {
                    PrintIdandType printIdandType = billIdAndPrintIdMap.get(row.get(idField));
                    pdfData = FileUtils.getPrintByte(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                }
                // The stored PDF is named from the bill's display name followed by its bill
                // number.
                FileItem fileItem = SingleArchiveUtil.getFileItem(tenantId, accountId, pdfData, billName + row.getString(billnoField), billType);
                String url = "";
                // An upload failure is rethrown unchanged. This ends the run before the
                // transaction below, so no record is saved for any bill.
                try {
                    url = service.upload(fileItem);
                } catch (KDException e) {
                    throw e;
                }
                // Flag 1 marks the printed bill itself, and its file name is "<billId>.pdf".
                // Attachment paths below use flag 0.
                DynamicObject billPath = SingleArchiveUtil.getBillPathDynamicObject(url, billType, 1, row.getLong(idField), userId, billId + ".pdf", date);
                filePaths.add(billPath);
                // The period date is read from the "xinghanperiod" column only when the context
                // supplies a date field; otherwise it is passed as null.
                dynamicObjects.add(SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, uploadway, "1", null,
                        (dateField == null ? null : row.getDate("xinghanperiod")), null, null));
            }
        } finally {
            set.close();
        }
        // Attachments are looked up only for the bills still to archive, so a bill skipped above for
        // having no template keeps its attachments out too.
        if ("1".equals(isNeedAttachFile)) {
            // The attachment rows are fetched for the remaining need-archive ids, keyed by
            // "finterid".
            DataSet attaches = SingleArchiveUtil.getAttacheDynamicObjects(billType, context.getNeedArchiveIds());
            List<FileItemInfo> fileItemList = new ArrayList(10);
            try {
                for (Row row : attaches) {
                    String fileName = row.getString("fattachmentname");
                    String url = row.getString("ffileid");
                    Long finterid = row.getLong("finterid");
                    // Every attachment is downloaded into memory before any upload starts. An
                    // IOException during this step stops the run with a business exception, and no
                    // attachment is uploaded.
                    byte[] fileData = FileUtils.downLoadHttpsFile(url);
                    InputStream in = new ByteArrayInputStream(fileData);
                    // The storage name combines tenant, account, bill type and bill id with the
                    // bill name, the bill number from idAndNumber, and the original file name. For
                    // example, bill name "Pay", number "P001" and file "a.jpg" give a last part of
                    // "PayP001a.jpg".
                    FileItem fileItem = new FileItem(fileName, FileNameUtils.getImageAttFileName(tenantId, accountId, billType, row.get("finterid"),
                            billName + idAndNumber.get(finterid) + fileName), in);
                    FileItemInfo fileItemInfo = new FileItemInfo(fileItem, row.getString("finterid"));
                    fileItemList.add(fileItemInfo);
                }
            } catch (IOException e) {
                logger.error(String.format("%1$s获取附件至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s获取附件至文件服务器失败{%2$s}。", "ArchiveBillByFtpLogicUnit_3", "fi-aef-common", new Object[0]),
                        billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            } finally {
                attaches.close();
            }
            for (FileItemInfo itemInfo : fileItemList) {
                String attacheurl = "";
                try {
                    // Any upload failure stops the run before the save, so no archive or path
                    // record of this batch is written.
                    attacheurl = service.upload(itemInfo.getFileItem());
                } catch (Exception e) {
                    logger.error(String.format("%1$s上传至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s上传至文件服务器失败{%2$s}。", "ArchiveBillByFtpLogicUnit_4", "fi-aef-common", new Object[0]),
                            billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                // Attachment paths use flag 0 and take their bill id from the attachment's
                // "finterid".
                DynamicObject attachePath = SingleArchiveUtil.getBillPathDynamicObject(attacheurl, billType, 0, Long.valueOf(itemInfo.getBillId()),
                        userId, itemInfo.getFileItem().getFileName(), date);
                filePaths.add(attachePath);
            }
        }
        // The records are saved in a new, independent transaction. On failure it is marked for
        // rollback before the business exception is raised, so no partial record set is committed.
        try (TXHandle tx = TX.requiresNew("ArchiveBillByFtpLogicUnit")){
            try {
                SingleArchiveUtil.saveAefAcelreByFtp(dynamicObjects, filePaths);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("%1$s归档记录保存失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%1$s归档记录保存失败{%2$s}。", "ArchiveBillByFtpLogicUnit_5", "fi-aef-common", new Object[0]),
                        billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
        if ("gl_voucher".equals(billType)) {
            ThreadCache.remove("glVoucher");
        }
    }

}
