/*
 * Archives one batch of general-ledger vouchers by uploading files and XML descriptions through
 * the inherited uploadFile call, then recording or reversing the archive records. execute reads
 * the book and period from the first voucher and builds the shared fpyUploadItem. It then uploads
 * bank receipts (archiveReceipt) and runs either the XBRL route (archiveXbrl, then
 * archiveXbrlReceipt) or the plain route (archiveGlVoucher, then archiveRefBill). After that it
 * prints each remaining voucher, uploads the batch XML and saves or reverses the records in one
 * transaction. The steps share one mutable upload item and several maps on the instance:
 * needArchiveIds gains and loses voucher ids at each step, errDyns collects error log rows, and
 * attachMap, voucherInvoiceMap and vatInvoiceMap are filled early and read by the XML and save
 * steps at the end. Order matters: fpyUploadItem must exist before any upload, and voucherJson
 * must be filled before receipts are turned into XBRL.
 */
package kd.fi.aef.logicunit.fpy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.elec.util.ElecConfigUtil;
import kd.fi.aef.elec.util.XbrlArchieveUtil;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.Task;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * Inherits billType, ids, isReverse, batchCode, schemeId, the upload and notice URLs, the print
 * settings and the upload and save helpers from the base unit. Most collections below fill up
 * across the steps of a single execute call, so one instance serves one batch.
 */
public class ArchiveMultGlvoucherByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveMultGlvoucherByFpyLogicUnit.class);
    /**
     * Passed to every uploadFile and save call, and used as the name of the transaction opened in
     * execute.
     */
    private static final String CLASS_NAME = "ArchiveMultGlvoucherByFpyLogicUnit";
    /**
     * JSON key holding an invoice or receipt sequence number. It is also the key stored per
     * voucher in voucherInvoiceMap and the value handed to the issuer extraction.
     */
    private static final String SEQNO = "seqNo";
    /**
     * Key under which the chosen voucher's JSON is nested inside each invoice or receipt JSON
     * before that JSON is converted to XBRL.
     */
    private static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE = "InformationOfAccountingDocumentsTuple";
    /**
     * Set once in execute from the first voucher's period number. It then appears in every XML
     * file name and in the defaults written into the XBRL JSON.
     */
    private String period;
    private String accountBookNo;
    private String accountBookName;
    /**
     * One upload item is reused for every upload in the batch. Each step overwrites the file name,
     * business type and content before calling uploadFile, and any value an earlier step set stays
     * on the item unless a later step replaces it.
     */
    private FileUploadItem fpyUploadItem;
    /**
     * Holds a Base64 string: execute decodes it with the Base64 decoder to get both the file bytes
     * and the MD5.
     */
    private String xmlstr;
    private String xmlDesc;
    /**
     * Built from the voucher ids in execute. It maps each Long key to related bill types and their
     * id sets, and every related-bill, receipt and invoice lookup is derived from it.
     */
    private Map<Long, Map<String, Set<Long>>> linkUpBills;
    /**
     * For each voucher id, the seqNo values of the invoice XBRL files attached to it. archiveXbrl
     * fills it and the batch voucher XML reads it.
     */
    private Map<Long, Set<String>> voucherInvoiceMap = new HashMap<Long, Set<String>>(16);
    /**
     * The vouchers that will finally be recorded. Steps add ids, and any failure removes every
     * voucher it affects. If the set is empty at either check in execute, no XML is built and the
     * context receives an empty set.
     */
    private Set<Long> needArchiveIds = new HashSet<Long>(16);
    /**
     * Image numbers per related bill type. archiveRefBill fills it, and getImgConfig reads it to
     * build the image map for the related-bill XML.
     */
    private Map<String, Map<Long, List<String>>> imageNumberMap = new HashMap<String, Map<Long, List<String>>>();
    private Map<String, Object> imageMap = new HashMap<String, Object>();
    /**
     * Voucher id to attachments. archiveGlVoucher loads it when attachments are required, and the
     * XBRL steps add entries that carry only a file name. The batch voucher XML reads it.
     */
    private Map<Long, List<Attach>> attachMap = new HashMap<Long, List<Attach>>(16);
    /**
     * Related bill id to its uploaded attachments. A bill is added only after all its attachments
     * have been uploaded.
     */
    private Map<Long, List<Attach>> refAttachMap = new HashMap<Long, List<Attach>>(16);
    /**
     * Bill types grouped under the keys "isinvoice" and "isreceipt", read by archiveXbrl.
     */
    private Map<String, Set<String>> VATBillTypes = new HashMap<String, Set<String>>(16);
    /**
     * Starts as ElecConfigUtil.ALL_REC_BILL. archiveXbrl replaces it with the "isreceipt" group
     * before the XBRL receipt step.
     */
    private Set<String> isreceiptSet = new HashSet<String>(16);
    Map<String, Set<Long>> isreceiptBilltypeAndIds = new HashMap<String, Set<Long>>();
    /**
     * Voucher id to the PDF name "gl_voucher_<id>.pdf", filled for every queried voucher before
     * its print succeeds or fails.
     */
    private Map<Long, String> voucherFileNameMap = new HashMap<Long, String>(100);
    /**
     * Related bill type to print template number. Its key set becomes refBillTypes.
     */
    private Map<String, String> refBillTempInfo = new HashMap<String, String>(16);
    /**
     * Related bill type to its print sample settings, which hold the attachment flag and the
     * template JSON.
     */
    private Map<String, Printsample> refBillAllInfo = new HashMap<String, Printsample>(16);
    /**
     * Filled by ArchiveUtil.getVoucherJson together with voucherJson and read by voucher id. Its
     * entries are merged into every invoice and receipt JSON.
     */
    private Map<Long, JSONObject> voucherHeadJson = new HashMap<Long, JSONObject>(16);
    private Map<Long, JSONObject> voucherJson = new HashMap<Long, JSONObject>(16);
    private Map<String, Set<DynamicObject>> vatInvoiceMap = new HashMap<String, Set<DynamicObject>>(16);
    /**
     * Error log rows waiting to be written. execute saves them with LogUtil.saveErrorLog.
     */
    private List<DynamicObject> errDyns = new ArrayList<DynamicObject>(16);
    /**
     * Related bill types to archive. It stays an empty set when no template info is configured.
     */
    private Set<String> refBillTypes = new HashSet<String>(16);
    private Map<String, String> refBillTypesAndNames = new HashMap<String, String>(16);
    /**
     * Bill number and voucher type name per voucher, filled in archiveGlVoucher and passed to the
     * related-bill XML builder.
     */
    private Map<Long, BillInfo> voucherInfoMap = new HashMap<>(16);



    /**
     * Runs the whole batch. Because of the upload calls in the earlier steps, receipts,
     * attachments, related bills and XBRL files are uploaded before any voucher PDF. The voucher
     * PDFs and the batch XML follow, and the database writes and the archive notice come last. Any
     * KDBizException from the XML steps stops the run before records are saved.
     */
    @Override
    protected void execute() {
        String SELECT_FIELDS = ArchiveUtil.getSelectFields(billType, null);
        List<DynamicObject> dynamicObjects = new ArrayList<DynamicObject>(100);

        // Only the first id is read, so every voucher in ids is filed under that voucher's org,
        // period and book type. An empty ids makes iterator().next() throw, and a missing row
        // leaves dyn null, so the next getString call fails.
        QFilter idFilter = new QFilter("id", "=", ids.iterator().next());
        DynamicObject dyn = QueryServiceHelper.queryOne(billType, 
            "id,billno,org.id org,org.number orgnumber, org.name orgname,period.number periodnumber,period.name periodname, booktype.number booktypenumber, booktype.name booktypename",
            new QFilter[] {idFilter});
        Date date = new Date();
        accountBookNo = dyn.getString("orgnumber");
        accountBookName = dyn.getString("orgname");
        // For a split book in an AWS context, the book type is appended to the book number and
        // name. For example, org number "1001" with book type "01" gives accountBookNo "100101".
        if(this.isSplitbook && context.isAws()) {
            accountBookNo = accountBookNo + dyn.getString("booktypenumber");
            accountBookName = accountBookName + dyn.getString("booktypename");
        }
        // The institution issue number is the book type number prefixed with "gl_", for example
        // "gl_01".
        String institutionIssuesNo = "gl_" + dyn.getString("booktypenumber");
        String institutionIssuesName = dyn.getString("booktypename");
        // 重算时重新生成taskid
        if ("2".equals(this.isReverse)) {
            this.pageId = Task.createTaskId();
        }
        // The AWS context and other contexts format the period number with different CreateXmlUtil
        // helpers.
        if (context.isAws()) {
            this.period = CreateXmlUtil.dealPeriodNumber(dyn.getString("periodnumber"));
        } else {
            this.period = CreateXmlUtil.dealAdjustmentPeriodNumber(dyn.getString("periodnumber"));
        }
        // The item built here carries the archive code, book, period and institution issue for the
        // batch. Every later upload reuses it, so this must run before archiveReceipt.
        fpyUploadItem =
            new FileUploadItem(this.archivesCode, accountBookNo, accountBookName, period, batchCode, 1, null, null, institutionIssuesNo,
                institutionIssuesName);
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
            billType, ids.size(), Thread.currentThread().getName());
        // 查询所有增值税发票业务类型
        VATBillTypes = ElecConfigUtil.getVATBillTypes();
        isreceiptSet = ElecConfigUtil.ALL_REC_BILL;
        refBillTempInfo = context.getRefBillTempInfo();
        refBillAllInfo = context.getRefBillAllInfo();
        // 查询上下游单据信息
        linkUpBills = AefUtil.getLinkUpBills(ids);
        // Without template info, refBillTypes keeps its initial empty set, so refBillTypesAndNames
        // below is also empty.
        if (this.refBillTempInfo != null && (!this.refBillTempInfo.isEmpty()))
            this.refBillTypes = refBillTempInfo.keySet();
        // Each configured related bill type is mapped to its entity display name. The keys come
        // from a set, so toMap never sees a duplicate key.
        refBillTypesAndNames = this.refBillTypes.stream().collect(Collectors.toMap(refBillType -> refBillType,
            refBillType -> EntityMetadataCache.getDataEntityType(refBillType).getDisplayName().toString()));
        // Receipts are archived before the XBRL branch is chosen, so archiveReceipt runs on both
        // routes. On the XBRL route archiveXbrlReceipt runs as well.
        isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isreceiptSet);
        this.archiveReceipt(isreceiptBilltypeAndIds);
        // On the XBRL route, vouchers enter needArchiveIds only through multarchive or through
        // archiveXbrl, which adds the vouchers that receive an invoice or receipt XBRL file. On
        // the plain route every id is archived.
        if (Boolean.TRUE.equals(this.isxbrlpilot)) {
            // 上传凭证
            if (this.multarchive) {
                needArchiveIds.addAll(ids);
                this.archiveGlVoucher();
            }
            this.archiveXbrl();
        } else {
            // 上传凭证
            needArchiveIds.addAll(ids);
            this.archiveGlVoucher();
        }
        // Errors from the earlier steps are written and cleared so the save after the print loop
        // does not write them again.
        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
            errDyns.clear();
        }
        // Every voucher was dropped or none was selected, so the context is told to archive
        // nothing and no XML is built.
        if (needArchiveIds.size() == 0) {
            context.setNeedArchiveIds(new HashSet<Long>());
            return;
        }
        
        // xmlSet is a copy taken before the loop reads needArchiveset, so the XML builder still
        // has every queried row to read. Both data sets close when the try block ends.
        QFilter needArchiveVoucherFilter = new QFilter("id", "in", needArchiveIds);
        try (DataSet needArchiveset = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, SELECT_FIELDS, new QFilter[] {needArchiveVoucherFilter}, null);
            DataSet xmlSet = needArchiveset.copy()) {
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
            Map<String, String> billidsMap = new HashMap<String, String>(16);
            while (needArchiveset.hasNext()) {
                Row row = needArchiveset.next();
                Long billId = row.getLong(idField);
                String billNo = row.getString(billnoField);
                // Display map for the batch XML. For id 123, billno "V001" and a bill name B, the
                // key is "123.gl_voucher123" and the value is B followed by "V001".
                billidsMap.put(billId + "." + "gl_voucher" + billId.toString(), billName + billNo);
                String fileName = "gl_voucher_" + billId + ".pdf";
                // Rebuilt on every row with the same value: the book name followed by the first
                // voucher's period name.
                xmlDesc = String.format(ResManager.loadKDString("%s过账凭证", "ArchiveMultGlvoucherByFpyLogicUnit_1", "fi-aef-common", new Object[0]), accountBookName
                                                                                                                                + dyn.getString("periodname"));
                voucherFileNameMap.put(billId, fileName);
                // 重算时不需要再次归档pdf
                if ("1".equals(this.isReverse)) {
                    List<Object> pks = new ArrayList<Object>(2);
                    pks.add(billId);
                    try {
                        String pdfUrl = null;
                        // The template comes from the scheme-wide printId and printType when
                        // printSample is set, and otherwise from the per-voucher map. If neither
                        // gives one, the voucher is dropped, an error row is logged, and continue
                        // skips its record.
                        if (StringUtils.isNotBlank(printSample)) {
                            pdfUrl = FileUtils.getPrintUrl(pageId, billType, this.printId, pks, "billForm", this.printType);
                        } else {
                            if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                                PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                                pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                            } else {
                                needArchiveIds.remove(billId);
                                String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。",
                                                                                    "ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[0]),
                                    billType, billId);
                                errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse,
                                    TraceIdUtil.getCurrentTraceIdString(), message));
                                continue;
                            }
                        }
                        // Only the business type and file name are set before the print URL helper
                        // fills the content for this voucher's PDF.
                        this.fpyUploadItem.setBusinessType(1);
                        this.fpyUploadItem.setFileName(fileName);
                        this.setPrintFileRelatedInfo(this.fpyUploadItem, pdfUrl);
                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                    } catch (Exception e) {
                        needArchiveIds.remove(billId);
                        String message = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s，templateId：%3$s],异常 {%4$s}",
                                                                            "ArchiveMultGlvoucherByFpyLogicUnit_2", "fi-aef-common", new Object[0]),
                            billType, pks, this.printId + "_" + this.printSample, e);
                        errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse,
                            TraceIdUtil.getCurrentTraceIdString(), message));
                        continue;
                    }
                }
                // Every row that was not skipped gets an archive record built from the row, the
                // user, the current date, the upload way and the batch code.
                dynamicObjects.add(
                    SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, this.uploadway, "1", null, null, null, batchCode));
            }
            if (errDyns.size() > 0) {
                LogUtil.saveErrorLog(errDyns);
            }
            // The print loop may have dropped every voucher. In that case no XML is uploaded and
            // nothing is saved.
            if (needArchiveIds.size() == 0) {
                context.setNeedArchiveIds(new HashSet<Long>());
                return;
            }
            // The context receives this same set object, with the vouchers that survived the print
            // loop.
            context.setNeedArchiveIds(needArchiveIds);
            try {
                // Extra invoice JSON is fetched only for the surviving vouchers, so dropped
                // vouchers get none.
                HashMap<Long, JSONArray> extInvoiceMap = ElecreceiptUtils.findExtInvoiceJson(new ArrayList<Long>(needArchiveIds));
                Map<String, Object> otherData = new HashMap<String, Object>();
                otherData.put("period", this.period);
                // Builds the batch voucher XML from the copied rows, the attachment and image
                // maps, the related bills, the PDF names, the invoice seqNo map and the period.
                // The result is Base64, because the lines below decode it.
                xmlstr = CreateXmlUtil.createBatchVoucherXml(xmlDesc, xmlSet, attachMap, imageMap, this.linkUpBills, this.voucherFileNameMap,
                    this.refBillTypes, this.flag, this.voucherInvoiceMap, extInvoiceMap, otherData);
            } catch (Exception e) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                // A build failure is logged with its stack trace and rethrown as KDBizException.
                // The batch XML is then never uploaded and no records are written.
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败,%2$s。",
                                                                                "ArchiveGlvoucherByFpyLogicUnit_3", "fi-aef-common", new Object[0]),
                    billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }

            // For example, bill type "gl_voucher", book "1001", period P and batch B give
            // "gl_voucher_1001_P_B.xml".
            String desc = billType + '_' + accountBookNo + '_' + period + '_' + batchCode + ".xml";
            this.fpyUploadItem.setFilebase64(xmlstr);
            this.fpyUploadItem.setBusinessType(1);
            this.fpyUploadItem.setFileName(desc);
            // The MD5 and the byte array are both taken from the decoded XML, so they describe the
            // same content.
            this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
            this.fpyUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
            this.fpyUploadItem.setBillidsMap(billidsMap);
            this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, true);
        
            // The record writes and the archive notice share one transaction. An exception from
            // any of them marks it for rollback and is rethrown, so a failed notice undoes the
            // writes.
            try (TXHandle txHandle = TX.required(CLASS_NAME)) {
                try {
                    // In mode "1" the records, the archive configuration and the invoice pool
                    // entries are saved. In the other mode the records are updated with the
                    // context's reverse reason, and the configuration and invoices for these
                    // vouchers are deleted.
                    if ("1".equals(this.isReverse)) {
                        this.saveDynamicObjects(CLASS_NAME, dynamicObjects, billName, needArchiveIds, billType);
                        this.saveArchieveconfig(billType, batchCode, this.isNeedAttachFile, this.refBillAllInfo);
                        this.saveInvoice(this.vatInvoiceMap);
                    } else {
                        this.updateRecordToReserve(CLASS_NAME, needArchiveIds, billType, context.getReverseReason(), batchCode);
                        this.deleteArchieveconfig(billType, context.getBatchcode());
                        this.deleteInvoice(this.vatInvoiceMap, needArchiveIds);
                    }
                    noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
                } catch (Exception e) {
                    logger.error(e);
                    txHandle.markRollback();
                    throw e;
                }
            }
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档凭证：{}入库电子凭证:{} ", "ArchiveMultGlvoucherByFpyLogicUnit_3", "fi-aef-common", new Object[0]),
                needArchiveIds, vatInvoiceMap.size());
       
            // The "glVoucher" thread cache entry is cleared only for the gl_voucher type, and only
            // after the transaction has closed.
            if("gl_voucher".equals(billType)) {
                ThreadCache.remove("glVoucher");
            }
        }
    }

    /**
     * Records each voucher's number and type name, uploads voucher attachments in mode "1", and
     * then runs archiveRefBill. On the XBRL route it runs before archiveXbrl, so the attachMap it
     * loads is later extended, not replaced, by the XBRL entries.
     */
    private void archiveGlVoucher() {
        // 查询所有凭证的附件
        if ("1".equals(this.isNeedAttachFile)) {
            // Attachments are loaded under "gl_voucher" for all ids, whatever billType holds.
            // Without the flag, attachMap keeps its current content.
            this.attachMap = SingleArchiveUtil.getIdAndAttacheFiles("gl_voucher", this.ids);
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, "id,billno,vouchertype.name vouchertypename", new QFilter[] {idFilter}, null)) {
            while (set.hasNext()) {
                Row row = set.next();
                Long billId = row.getLong("id");
                String billNo = row.getString("billno");
                BillInfo voucherInfo = new BillInfo();
                voucherInfo.setBillId(billId);
                voucherInfo.setBillNo(billNo);
                // The field map holds only the voucher type name and is immutable.
                voucherInfo.setFieldMap(Collections.singletonMap("vouchertypename", row.getString("vouchertypename")));
                this.voucherInfoMap.put(billId, voucherInfo);
                // 重算时不需要再次归档附件
                if ("2".equals(this.isReverse)) {
                    continue;
                }
                if ("1".equals(this.isNeedAttachFile)) {
                    List<Attach> attaches = this.attachMap.get(billId);
                    try {
                        if (attaches != null) {
                            for (Attach attach : attaches) {
                                String url = attach.getUrl();
                                LogUtil.printLog(logger, ResManager.loadKDString("开始生成凭证{}的附件......url为:{}", "ArchiveMultGlvoucherByFpyLogicUnit_4",
                                    "fi-aef-common", new Object[0]), row.getString("billno"), url);
                                // The attachment file name joins voucher id, size and name. For
                                // example, voucher 123 with a 2048-byte "a.pdf" gives
                                // "123_2048_a.pdf".
                                this.fpyUploadItem.setFileName(billId + "_" + attach.getFileSize() + "_" + attach.getFileName());
                                this.fpyUploadItem.setBusinessType(2);
                                this.setAttachmentsRelatedInfo(fpyUploadItem, url);
                                this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                            }
                        }
                    } catch (Exception e) {
                        needArchiveIds.remove(billId);
                        String message = String.format(ResManager.loadKDString("{%1$s}上传至文件服务器失败,异常 {%2$s}",
                                                                                "ArchiveMultGlvoucherByFpyLogicUnit_5", "fi-aef-common", new Object[0]),
                            row.getString("billno"), e);
                        errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse,
                            TraceIdUtil.getCurrentTraceIdString(), message));
                        continue;
                    }
                }
            }
        }
        // Related bills are processed after the loop, whatever the attachment results were.
        this.archiveRefBill();
    }

    /**
     * For each receipt-type related bill, reads its receipt JSON, records receipt ids and URLs,
     * and uploads the receipt file in mode "1". Any receipt records found are then described in
     * one "bankReturn" XML and uploaded. An IO failure or an XML failure aborts the whole run.
     */
    private void archiveReceipt(Map<String, Set<Long>> isreceiptBilltypeAndIds) {
        // Bill type to related bill id to the vouchers linked to that bill. The receipt XML
        // builder uses it to tie receipts back to vouchers.
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, linkUpBills);
        // Receipt id to URL. After an http URL is uploaded, its entry is replaced by the uploaded
        // file name. If two entries share a receipt id, the last one wins.
        Map<Long, String> RecIdUrlMap = new HashMap<Long, String>(16);
        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<String, Map<Long, Set<Long>>>(16);
        if (!isreceiptBilltypeAndIds.isEmpty()) {
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档回单的关联单据有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_6",
                "fi-aef-common", new Object[0]), isreceiptBilltypeAndIds);
            for (Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(), this.pageId);
                if (billreceipt != null && billreceipt.size() > 0) {
                    for (Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            for (JSONObject sourcejson : entry.getValue()) {
                                // The copy goes into an insertion-ordered JSONObject, so field
                                // order is kept and the source JSON is not changed.
                                JSONObject json = new JSONObject(new LinkedHashMap<>());
                                json.putAll(sourcejson);
                                String url = json.getString("url");
                                RecIdUrlMap.put(json.getLong("receiptId"), url);
                                // Groups receipt ids by bill type and then by related bill id.
                                // getElecreceiptBillidsMap and the receipt XML read this grouping.
                                receiptIdMap.computeIfAbsent(refbillType, value -> new HashMap<>()).computeIfAbsent(entry.getKey(), value -> new HashSet<>())
                                    .add(json.getLong("receiptId"));
                                // 重算时不需要再次归档回单
                                if ("1".equals(this.isReverse) && StringUtils.isNotBlank(url)) {
                                    try {
                                        byte[] pdfData = null;
                                        // Any URL starting with "http", including "https", is
                                        // uploaded as "RECEIPT_<id>.pdf". Its map entry then names
                                        // that file, and continue skips the second upload path.
                                        // Other URLs keep the name that ElecreceiptUtils derives
                                        // from the URL.
                                        if (url.startsWith("http")) {
                                            this.fpyUploadItem.setFileName("RECEIPT_" + json.getLong("receiptId") + ".pdf");
                                            this.fpyUploadItem.setBusinessType(13);
                                            this.setAnyFileRelatedInfo(fpyUploadItem, url);
                                            this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                            RecIdUrlMap.put(json.getLong("receiptId"), "RECEIPT_" + json.getLong("receiptId") + ".pdf");
                                            continue;
                                        }
                                        this.fpyUploadItem.setFileName(ElecreceiptUtils.getFileName(url));
                                        this.fpyUploadItem.setBusinessType(13);
                                        this.setAnyFileRelatedInfo(fpyUploadItem, url);
                                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                    } catch (IOException e) {
                                        throw new KDBizException(
                                            String.format(ResManager.loadKDString("获取回单文件失败{%s}", "ArchiveMultGlvoucherByFpyLogicUnit_7", "fi-aef-common", new Object[0]), ExceptionUtils.getExceptionStackTraceMessage(e)));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is a live key view over every receipt id seen in either mode, so receipts found in
        // the other mode are still described in the XML.
        Set<Long> receiptIdSet = RecIdUrlMap.keySet();
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单id有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_8", "fi-aef-common",
            new Object[0]), receiptIdSet.toString());
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单url有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_9", "fi-aef-common",
            new Object[0]), RecIdUrlMap);
        // No XML is uploaded when none of the receipt ids resolve to records.
        Map<Long, DynamicObject> receiptDys = ElecreceiptUtils.findReceiptDataSet(receiptIdSet);
        if (receiptDys.size() > 0) {
            try {
                String xmlstr = CreateXmlUtil.createElecreceiptXml(receiptDys, isreceiptBilltypeAndIds, receiptIdMap, null, imageMap, billAndRefvoucherIds, this.flag,
                    RecIdUrlMap);
                // For example, book "1001", period P and batch B give "bankReturn_1001_P_B.xml".
                String desc = "bankReturn_" + accountBookNo + '_' + period + '_' + batchCode + ".xml";
                this.fpyUploadItem.setFilebase64(xmlstr);
                this.fpyUploadItem.setBusinessType(13);
                this.fpyUploadItem.setFileName(desc);
                this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
                this.fpyUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
                // The display map is rebuilt from the receipts that resolved to records.
                this.fpyUploadItem.setBillidsMap(getElecreceiptBillidsMap(receiptDys, isreceiptBilltypeAndIds, receiptIdMap));
                this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, true);
            } catch (Exception e) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败,%2$s。",
                                                                                "ArchiveMultGlvoucherByFpyLogicUnit_10", "fi-aef-common", new Object[0]),
                    billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }
    
    /**
     * Builds the receipt display map. The key is the receipt id written twice around a dot, and
     * the value is the related bill type's display name followed by the receipt number. For
     * example, receipt 55 numbered "R9" gives key "55.55" and value name+"R9". Bills with no
     * grouped receipts, and receipts with no record, add nothing.
     */
    private Map<String, String> getElecreceiptBillidsMap(Map<Long, DynamicObject> receiptDys, Map<String, Set<Long>> refBilltypeAndIds,
        Map<String, Map<Long, Set<Long>>> receiptIdMap) {
        Map<String, String> billidsMap = new HashMap<String, String>();
        for (Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
            // 关联单据类型
            String billType = billReceipt.getKey();
            // 关联单据billid
            Set<Long> billList = billReceipt.getValue();
            for (Long billId : billList) {
                // 获取关联单据对应的回单id
                Set<Long> receiptIds = new HashSet<>();
                // When the bill type has no grouping, the empty default is kept. When the type
                // exists but the bill does not, get returns null, and the null check below handles
                // it.
                if (receiptIdMap.containsKey(billType)) {
                    receiptIds = receiptIdMap.get(billType).get(billId);
                }
                if (receiptIds != null && receiptIds.size() > 0) {
                    for (Long receiptId : receiptIds) {
                        DynamicObject dyo = receiptDys.get(receiptId);
                        if (dyo != null) {
                            billidsMap.put(dyo.get("id") + "." + dyo.get("id").toString(), refBillTypesAndNames.get(billType) + dyo.getString("receiptno"));

                        }
                    }
                }
            }
        }
        return billidsMap;
    }

    /**
     * For each receipt-type related bill, picks a voucher, can extract and upload an issuer file
     * from the downloaded receipt, and uploads a receiver XBRL built from the receipt merged with
     * that voucher's JSON. It then records attachment names and invoice pool entries and adds the
     * voucher to needArchiveIds. It reads voucherJson and voucherHeadJson, so archiveXbrl must
     * fill them first.
     */
    private void archiveXbrlReceipt(Map<String, Set<Long>> isreceiptBilltypeAndIds) {
        Map<String, Map<Long, String>> isreceiptbillNos = ArchiveUtil.getBillNos(isreceiptBilltypeAndIds);
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, this.linkUpBills);
        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl回单的关联单据有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_11",
            "fi-aef-common", new Object[0]), isreceiptBilltypeAndIds);
        // Nothing is processed when no receipt plug-in types are configured, even if receipt bills
        // exist.
        Map<String, DynamicObject> receiptPlgins = ArchiveUtil.getTypeWithReceipt();
        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<String, Map<Long, Set<Long>>>(16);
        if (!isreceiptBilltypeAndIds.isEmpty() && receiptPlgins.size() > 0) {
            for (Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                // DAP relations for these related bills, keyed by related bill id, each listing
                // candidate vouchers.
                Map<Long, List<Long>> dapVoucher = getDapRelation(sentry.getKey(), sentry.getValue());
                Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(), receiptPlgins, this.pageId);
                if (billreceipt != null && billreceipt.size() > 0) {
                    for (Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            for (JSONObject sourcejson : entry.getValue()) {
                                JSONObject json = new JSONObject(new LinkedHashMap<>());
                                json.putAll(sourcejson);
                                // vList follows the iteration order of the linked voucher set.
                                // Example: bill 7 linked to vouchers {101, 102} with DAP list
                                // [102, 300] keeps [102], so pkId is 102. With no DAP entry, the
                                // first voucher in vList is taken.
                                Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                                List<Long> vList = new ArrayList<Long>(16);
                                vList.addAll(vids);
                                // If DAP relations exist but none of them match the linked
                                // vouchers, the receipt is bound to another voucher and skipped.
                                Long pkId = 0L;
                                if (dapVoucher.get(entry.getKey()) != null) {
                                    List<Long> dapList = dapVoucher.get(entry.getKey());
                                    dapList.retainAll(vList);
                                    if (dapList.size() > 0) {
                                        pkId = dapList.get(0);
                                    }
                                } else {
                                    pkId = vList.get(0);
                                }
                                // Bound only to a voucher outside this batch: that voucher's run takes it.
                                if (pkId == 0L) {
                                    continue;
                                }
                                String url = json.getString("url");
                                receiptIdMap.computeIfAbsent(refbillType, value -> new HashMap<>()).computeIfAbsent(entry.getKey(), value -> new HashSet<>())
                                    .add(json.getLong("receiptId"));
                                // Records whether the issuer upload succeeded. The attachment list
                                // below depends on it.
                                boolean issuerUploaded = false;
                                // 重算时不需要再次归档回单
                                if ("1".equals(this.isReverse) && StringUtils.isNotBlank(url)) {
                                    try {
                                        // The whole receipt file is downloaded, but only ".ofd"
                                        // and ".pdf" URLs are written to disk and searched for the
                                        // issuer.
                                        byte[] pdfData = FileUtils.downLoadHttpsFile(url);
                                        // 如果需要归档xbrl并且回单文件下载成功，那么解析出当前凭证的issuer,再上传
                                        if (this.isxbrlpilot && pdfData != null && pdfData.length > 0) {
                                            if (url.endsWith(".ofd") || url.endsWith(".pdf")) {
                                                String fullUrl = FileUtils.getElecLastDir() + File.separator + ElecreceiptUtils.getFileName(url);
                                                FileUtils.writeToFile(pdfData, fullUrl);
                                                // Extracts the "bker_issuer" part that matches this
                                                // receipt's seqNo from the temporary file and
                                                // returns the path of the result.
                                                String issuerUrl = FileUtils.extractElecXBRL(fullUrl, "bker_issuer", json.getString(SEQNO));
                                                try {
                                                    byte[] issuerData = FileUtils.getElecFile(issuerUrl);
                                                    if (issuerData != null && issuerData.length > 0) {
                                                        // 上传issuer
                                                        this.fpyUploadItem.setFilebase64(toBase64(issuerData));
                                                        // The issuer name is the receiver name with
                                                        // "receiver" replaced by "issuer", prefixed by the
                                                        // voucher id. For example, voucher 102 and receiver
                                                        // name N give "102_" followed by N with that
                                                        // replacement.
                                                        this.fpyUploadItem
                                                            .setFileName(pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer"));
                                                        this.fpyUploadItem.setBusinessType(2);// bker_issuer
                                                        this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(issuerData));
                                                        this.fpyUploadItem.setFileBytes(issuerData);
                                                        // The file path is cleared so that only the bytes
                                                        // just set describe the content.
                                                        this.fpyUploadItem.setFilePath(null);
                                                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                                        issuerUploaded = true;
                                                    }
                                                } finally {
                                                    // The temporary receipt and issuer files are deleted
                                                    // whether or not the issuer was uploaded.
                                                    FileUtils.deleteFile(fullUrl);
                                                    FileUtils.deleteFile(issuerUrl);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.error("receipt url :" + url + " :" + e);
                                    }
                                }
                                // The merge order sets the final values. Receipt fields come
                                // first, the voucher head JSON overwrites them, and the nested
                                // voucher tuple, the defaults, the source bill number and the
                                // ticket type are applied last.
                                JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                                vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, this.voucherJson.get(pkId));
                                // Throws if the chosen voucher has no head JSON.
                                json.putAll(this.voucherHeadJson.get(pkId));
                                json.putAll(vJson);
                                ArchiveUtil.setDefaultJson(json, this.period);
                                json.put("sourcebillno", isreceiptbillNos.get(refbillType).get(entry.getKey()));
                                // 上传receiver
                                json.put("tickettype", "bker_receiver");
                                // The receiver XBRL is uploaded only in mode "1" and only when
                                // conversion produced bytes. The attachment entry below is added
                                // in either case.
                                byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bker_receiver");
                                if (xbrlData.length > 0) {
                                    // 重算时不需要重新上传
                                    if ("1".equals(this.isReverse)) {
                                        this.fpyUploadItem.setFilebase64(toBase64(xbrlData));
                                        this.fpyUploadItem.setFileName(pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json));
                                        this.fpyUploadItem.setBusinessType(2);// bker_receiver
                                        this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
                                        this.fpyUploadItem.setFileBytes(xbrlData);
                                        this.fpyUploadItem.setFilePath(null);
                                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                    }
                                }
                                // 保存附件信息
                                List<Attach> attachs = this.attachMap.computeIfAbsent(pkId, value -> new ArrayList<Attach>());
                                Attach attach = new Attach();
                                attach.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json));
                                attachs.add(attach);
                                // On a normal run the issuer is listed only when it was uploaded.
                                if (issuerUploaded || !"1".equals(this.isReverse)) {
                                    Attach issuerAttach = new Attach();
                                    issuerAttach.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer"));
                                    attachs.add(issuerAttach);
                                }
                                // 保存电子发票信息
                                needArchiveIds.add(pkId);
                                this.insertInvoicePool(this.vatInvoiceMap, json, "bker_receiver", pkId, this.voucherJson, refbillType, entry.getKey());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In mode "1", for each related bill type, picks print templates, prints and uploads each
     * bill's PDF, and uploads its attachments when the type requires them. Any failure drops every
     * voucher linked to that bill and records the bill in errRefBills. In both modes the
     * related-bill XML is then built and uploaded.
     */
    private void archiveRefBill() {
        LogUtil.printLog(logger, ResManager.loadKDString("本次凭证配置的的关联单据有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_12",
            "fi-aef-common", new Object[0]), String.join(",", this.refBillTypes));
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档凭证的所有上下游单据有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_13",
            "fi-aef-common", new Object[0]), this.linkUpBills);
        Map<String, Set<Object>> errRefBills = new HashMap<String, Set<Object>>(16);
        Map<String, Set<Long>> refBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(this.linkUpBills, this.refBillTypes);
        // Bill type to related bill id to linked vouchers. A failed bill uses it to find the
        // vouchers to drop.
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(this.refBillTypes, this.linkUpBills);
        Map<String, List<BillInfo>> linkUpBillInfos = ArchiveUtil.getLinkUpBillInfos(refBilltypeAndIds);
        // 重算时不需要再次归档关联单据的pdf、附件
        if ("1".equals(this.isReverse)) {
            for (Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
                String billtype = linkUpBillInfo.getKey();
                List<BillInfo> list = linkUpBillInfo.getValue();
                // A type without print sample settings is treated as not needing attachments.
                String isNeedRefAttachFile = this.refBillAllInfo.get(billtype) == null ? "0" : this.refBillAllInfo.get(billtype).getIsNeedRefAttachFile();
                Map<Long, List<Attach>> billAttachMap = new HashMap<Long, List<Attach>>();
                if ("1".equals(isNeedRefAttachFile)) {
                    billAttachMap = SingleArchiveUtil.getIdAndAttacheFiles(billtype, refBilltypeAndIds.get(billtype));
                }
                // Image numbers are collected only in mode "1". In the other mode getImgConfig
                // receives an empty map.
                Map<String, Map<Long, List<String>>> imageMap = SingleArchiveUtil.getImageNumberMap(billtype, refBilltypeAndIds.get(billtype));
                this.imageNumberMap.putAll(imageMap);
                String refPrintNumber = this.refBillTempInfo.get(billtype);
                PrintIdandType oldPrintIdandType = null;
                Map<Long, PrintIdandType> refPrintIdAndTypeMap = new HashMap<Long, PrintIdandType>(16);
                // With a template number, the form metadata id is used with print type 1. If that
                // lookup finds no id, queryPrintId(number, 2) is used with print type 2. Without a
                // number, templates are picked per bill from the print sample, which must then
                // exist for this type because its template JSON is read directly.
                if (StringUtils.isNotBlank(refPrintNumber)) {
                    String refPrintId = MetadataDao.getIdByNumber(refPrintNumber, MetaCategory.Form);
                    oldPrintIdandType = new PrintIdandType();
                    if (StringUtils.isNotBlank(refPrintId)) {
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(1);
                    } else {
                        refPrintId = ArchiveSchemeHelper.queryPrintId(refPrintNumber, 2);
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(2);
                    }
                } else {
                    Printsample printsample = this.refBillAllInfo.get(billtype);
                    List<PrintTemplate> refPrintTemplates = SerializationUtils.fromJsonStringToList(printsample.getPrintTemplateJson(), PrintTemplate.class);
                    refPrintTemplates = ArchiveSchemeHelper.getTemplateStatusMap(refPrintTemplates);
                    Set<Long> refBillIds = new HashSet<Long>(16);
                    for (BillInfo billInfo : list) {
                        refBillIds.add(Long.parseLong(billInfo.getBillId().toString()));
                    }
                    refPrintIdAndTypeMap = ArchiveSchemeHelper.getBillIdAndPrintId(refPrintTemplates, billtype, refBillIds);
                }
                for (BillInfo billInfo : list) {
                    // 归档关联单据转图、关联单据附件
                    String pdfUrl = null;
                    List<Object> pks = new ArrayList<Object>(2);
                    pks.add(billInfo.getBillId());
                    try {

                        // A template found by number applies to every bill of this type. Otherwise
                        // each bill uses its own entry from the per-bill map.
                        if (oldPrintIdandType != null) {
                            pdfUrl = FileUtils.getPrintUrl(this.pageId, billtype, oldPrintIdandType.getPrintId(), pks, "billForm", oldPrintIdandType.getPrintType());
                        } else {
                            if (StringUtils.isNotBlank(refPrintIdAndTypeMap.get(billInfo.getBillId()))) {
                                PrintIdandType refPrintIdandType = refPrintIdAndTypeMap.get(billInfo.getBillId());
                                pdfUrl = FileUtils.getPrintUrl(this.pageId, billtype, refPrintIdandType.getPrintId(), pks, "billForm",
                                    refPrintIdandType.getPrintType());
                            } else {
                                // 找不到打印模板时，不再归档关联的凭证
                                Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                                for (Long vId : errVids) {
                                    needArchiveIds.remove(vId);
                                    String message = String.format(ResManager.loadKDString("%1$s，%2$s，关联单据 : %3$s 找不到适用的打印模板。",
                                                                                            "ArchiveMultGlvoucherByFpyLogicUnit_14",
                                                                                            "fi-aef-common", new Object[0]),
                                        billType, billInfo.getBillId(), billInfo.getBillNo());
                                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, vId, Long.parseLong(this.schemeId), isReverse,
                                        TraceIdUtil.getCurrentTraceIdString(), message));

                                }
                                errRefBills.computeIfAbsent(billtype, value -> new HashSet<Object>()).add(billInfo.getBillId());
                                continue;
                            }
                        }
                        this.fpyUploadItem.setBusinessType(3);
                        // The related bill PDF is named "<type>_<id>.pdf", for example
                        // "ar_bill_9.pdf" for type ar_bill and id 9.
                        this.fpyUploadItem.setFileName(billtype + '_' + billInfo.getBillId() + ".pdf");
                        this.setPrintFileRelatedInfo(fpyUploadItem, pdfUrl);
                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                    } catch (Exception e) {
                        // A print or upload failure is handled like a missing template: the linked
                        // vouchers are dropped and logged, and attachment upload is skipped for
                        // this bill.
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            needArchiveIds.remove(vId);
                            String message = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s],异常 {%3$s}",
                                                                                    "ArchiveMultGlvoucherByFpyLogicUnit_15",
                                                                                    "fi-aef-common", new Object[0]),
                                billtype, pks, e);
                            errDyns.add(LogUtil.generateArchiveErrorLog(billType, vId, Long.parseLong(this.schemeId), isReverse,
                                TraceIdUtil.getCurrentTraceIdString(), message));
                        }
                        errRefBills.computeIfAbsent(billtype, value -> new HashSet<Object>()).add(billInfo.getBillId());

                        continue;
                    }
                    // 关联单据是否需要归档附件
                    if ("1".equals(isNeedRefAttachFile)) {
                        try {
                            List<Attach> billAttaches = billAttachMap.get(billInfo.getBillId());
                            if (billAttaches != null && billAttaches.size() > 0) {
                                for (Attach attach : billAttaches) {
                                    String url = attach.getUrl();
                                    LogUtil.printLog(logger, ResManager.loadKDString("关联单据{}:{},附件url:{}",
                                                                                        "ArchiveMultGlvoucherByFpyLogicUnit_16",
                                                                                        "fi-aef-common", new Object[0]),
                                        billtype, billInfo.getBillId(), url);
                                    this.fpyUploadItem.setFileName(billInfo.getBillId() + "_" + attach.getFileSize() + "_" + attach.getFileName());
                                    this.fpyUploadItem.setBusinessType(4);
                                    this.setAttachmentsRelatedInfo(this.fpyUploadItem, url);
                                    this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                }
                                // refAttachMap is filled only after every attachment of the bill
                                // has uploaded. A failure part way through leaves the bill out.
                                this.refAttachMap.put(Long.parseLong(billInfo.getBillId().toString()), billAttaches);
                            }
                        } catch (Exception e) {
                            Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                            for (Long vId : errVids) {
                                needArchiveIds.remove(vId);
                                String message = String.format(ResManager.loadKDString("关联单据：%1$s，%2$s 附件上传失败,异常 {%3$s}",
                                                                                        "ArchiveMultGlvoucherByFpyLogicUnit_17",
                                                                                        "fi-aef-common", new Object[0]),
                                    billtype, billInfo.getBillId(), e.getMessage());
                                errDyns.add(LogUtil.generateArchiveErrorLog(billType, vId, Long.parseLong(this.schemeId), isReverse,
                                    TraceIdUtil.getCurrentTraceIdString(), message));
                            }
                            errRefBills.computeIfAbsent(billtype, value -> new HashSet<Object>()).add(billInfo.getBillId());
                        }
                    }
                }
            }
        }
        // Image settings are gathered once, after every related bill type has been processed.
        Map<String, Object> imageMap = this.getImgConfig(this.imageNumberMap);
        String xmlstr = "";
        try {
            // Book, period, flag, failed bills, surviving vouchers and voucher info go to the XML
            // builder in one map.
            Map<String, Object> extMap = new HashMap<String, Object>(8);
            extMap.put("refAttachMap", this.refAttachMap);
            extMap.put("imageMap", imageMap);
            extMap.put("accountBookNo", this.accountBookNo);
            extMap.put("accountBookName", this.accountBookName);
            extMap.put("period", this.period);
            extMap.put("flag", this.flag);
            extMap.put("errRefBills", errRefBills);
            extMap.put("needArchiveIds", needArchiveIds);
            extMap.put("voucherInfoMap", voucherInfoMap);
            // Built in both modes and whatever the upload results were, so the related-bill XML is
            // always uploaded.
            xmlstr = CreateXmlUtil.createVoucherRefBillXml(linkUpBillInfos, billAndRefvoucherIds, extMap);
        } catch (Exception e) {
            // A build failure is logged and rethrown, which ends the run before the voucher PDFs
            // and records are handled.
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的关联单据xml描述失败,%2$s。",
                                                                            "ArchiveMultGlvoucherByFpyLogicUnit_18", "fi-aef-common", new Object[0]),
                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // For example, book "1001", period P and batch B give "refbill_1001_P_B.xml".
        String desc = "refbill_" + accountBookNo + '_' + period + '_' + batchCode + ".xml";
        this.fpyUploadItem.setFilebase64(xmlstr);
        this.fpyUploadItem.setBusinessType(4);
        this.fpyUploadItem.setFileName(desc);
        this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        this.fpyUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        this.fpyUploadItem.setBillidsMap(getVoucherRefBillidsMap(linkUpBillInfos));
        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, true);
    }

    /**
     * Builds the related-bill display map. The key is "<id>.<type>_<id>" and the value is the
     * type's display name followed by the bill number. Type "ap_finapbill" is the exception: id 9
     * numbered "F1" gives key "9.ap_invoice_9" and the bare value "F1".
     */
    private Map<String, String> getVoucherRefBillidsMap(Map<String, List<BillInfo>> linkUpBillInfos) {
        Map<String, String> billidsMap = new HashMap<String, String>();
        for (Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            String billType = linkUpBillInfo.getKey();
            List<BillInfo> list = linkUpBillInfo.getValue();
            for (BillInfo billInfo : list) {
                if ("ap_finapbill".equals(billType)) {
                    billidsMap.put(billInfo.getBillId() + ".ap_invoice_" + billInfo.getBillId().toString(), billInfo.getBillNo());
                } else {
                    billidsMap.put(billInfo.getBillId() + "." + billType + "_" + billInfo.getBillId().toString(), this.refBillTypesAndNames.get(billType) + billInfo.getBillNo());
                }

            }
        }
        return billidsMap;
    }

    /**
     * Builds the voucher JSON and head JSON and uploads invoice XBRL files for invoice-type
     * related bills. Each file is tied to a chosen voucher, which is recorded in attachMap,
     * voucherInvoiceMap, the invoice pool and needArchiveIds. It ends by running the XBRL receipt
     * step, which depends on the JSON built here.
     */
    private void archiveXbrl() {
        // In mode "2" every voucher is put back for archiving, whether or not it gets an XBRL
        // file.
        if ("2".equals(this.isReverse))
            needArchiveIds.addAll(ids);
        Map<String, DynamicObject> invoicePlgins = ArchiveUtil.getTypeWithInvoice();
        Set<String> isinvoiceSet = new HashSet<>(16);
        // Without an "isinvoice" group, the invoice set stays empty and no invoice XBRL is
        // produced.
        if (this.VATBillTypes.containsKey("isinvoice")) {
            isinvoiceSet = this.VATBillTypes.get("isinvoice");
        }
        // voucherJson is replaced here, and voucherHeadJson is passed to the same call. Both are
        // read by voucher id below and by archiveXbrlReceipt.
        this.voucherJson = ArchiveUtil.getVoucherJson(this.ids, this.voucherHeadJson);
        Map<String, Set<Long>> invoiceBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(this.linkUpBills, isinvoiceSet);
        Map<String, Map<Long, String>> invoicebillNos = ArchiveUtil.getBillNos(invoiceBilltypeAndIds);
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isinvoiceSet, this.linkUpBills);
        Set<Long> buildXbrlVoucherIds = new HashSet<>(16);
        billAndRefvoucherIds.forEach((key, value) -> {
            value.forEach((billid, voucherIds) -> {
                buildXbrlVoucherIds.addAll(voucherIds);
            });
        });
        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl的凭证有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_19",
            "fi-aef-common", new Object[0]), billAndRefvoucherIds);
        if (!invoiceBilltypeAndIds.isEmpty()) {
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档发票xbrl的关联单据有:{}", "ArchiveMultGlvoucherByFpyLogicUnit_20",
                "fi-aef-common", new Object[0]), invoiceBilltypeAndIds);
            for (Entry<String, Set<Long>> sentry : invoiceBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                Map<Long, List<Long>> dapVoucher = getDapRelation(sentry.getKey(), sentry.getValue());
                // 先按seqNo获取对应的发票json
                Map<Long, List<JSONObject>> billInvoice = ElecreceiptUtils.findInvoiceJson(refbillType, sentry.getValue(), invoicePlgins);
                if (billInvoice != null && billInvoice.size() > 0) {
                    Map<String, JSONObject> seqNoAndJson = XbrlArchieveUtil.getSeqNoAndJson(billInvoice);
                    for (Entry<Long, List<JSONObject>> entry : billInvoice.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            for (JSONObject sourcejson : entry.getValue()) {
                                // While the system parameter "ischeckxbrlurl" is true, which is
                                // its default here, invoices without an xbrlUrl are skipped.
                                if (SysParamConfig.getBoolean("ischeckxbrlurl", true) && StringUtils.isBlank(sourcejson.getString("xbrlUrl"))) {
                                    continue;
                                }
                                JSONObject json = new JSONObject(new LinkedHashMap<>());
                                json.putAll(sourcejson);
                                String uniqueKey = json.getString(SEQNO);
                                String tickettype = json.getString("tickettype");
                                // Ticket types in NEED_FIND_VOICEINFO_TICKETTYPRS take extra
                                // fields from the invoice with the same seqNo. They are skipped
                                // when no such invoice exists.
                                if (XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)) {
                                    if (!seqNoAndJson.containsKey(uniqueKey))
                                        continue;
                                    json.putAll(seqNoAndJson.get(uniqueKey));
                                }
                                JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                                Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                                List<Long> vList = new ArrayList<Long>(16);
                                vList.addAll(vids);
                                Long pkId = 0L;
                                // The voucher is chosen as in archiveXbrlReceipt. A DAP entry with
                                // no linked voucher leaves pkId at 0, and the invoice is skipped.
                                if (dapVoucher.get(entry.getKey()) != null) {
                                    List<Long> dapList = dapVoucher.get(entry.getKey());
                                    dapList.retainAll(vList);
                                    if (dapList.size() > 0) {
                                        pkId = dapList.get(0);
                                    }
                                } else {
                                    pkId = vList.get(0);
                                }
                                // Bound only to a voucher outside this batch: that voucher's run takes it.
                                if (pkId == 0L) {
                                    continue;
                                }
                                vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, this.voucherJson.get(pkId));
                                json.putAll(this.voucherHeadJson.get(pkId));
                                json.putAll(vJson);
                                json.put("sourcebillno", invoicebillNos.get(refbillType).get(entry.getKey()));
                                ArchiveUtil.setDefaultJson(json, this.period);
                                // The seqNo is recorded for the voucher in both modes, so the
                                // batch XML can link the invoice even when no upload happens.
                                this.voucherInvoiceMap.computeIfAbsent(pkId, Value -> new HashSet<String>()).add(uniqueKey);

                                // 重算时不需要重新上传xbrl
                                if ("1".equals(this.isReverse)) {
                                    // Converted and uploaded only in mode "1". An empty conversion
                                    // result skips the upload but still adds the attachment entry
                                    // below.
                                    byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), tickettype);
                                    if (xbrlData.length > 0) {
                                        this.fpyUploadItem.setFilebase64(toBase64(xbrlData));
                                        this.fpyUploadItem.setFileName(pkId + "_" + ContextUtil.createXBRLFilename(tickettype, json));
                                        this.fpyUploadItem.setBusinessType(2);
                                        this.fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
                                        this.fpyUploadItem.setFileBytes(xbrlData);
                                        this.fpyUploadItem.setFilePath(null);
                                        this.uploadFile(this.uploadUrl, this.fpyUploadItem, this.billName, CLASS_NAME, false);
                                    }
                                }

                                List<Attach> attachs = this.attachMap.computeIfAbsent(pkId, value -> new ArrayList<Attach>());
                                Attach attach = new Attach();
                                attach.setFileName(ContextUtil.createXBRLFilename(tickettype, json));
                                attachs.add(attach);
                                // 保存电子发票信息
                                needArchiveIds.add(pkId);
                                insertInvoicePool(this.vatInvoiceMap, json, tickettype, pkId, this.voucherJson, refbillType, entry.getKey());
                            }
                        }
                    }
                }
            }
        }
        // 回单归档
        this.isreceiptSet = this.VATBillTypes.get("isreceipt");
        this.isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(this.linkUpBills, this.isreceiptSet);
        // Receipts run last because archiveXbrlReceipt reads voucherJson and voucherHeadJson,
        // which were filled above.
        this.archiveXbrlReceipt(this.isreceiptBilltypeAndIds);
    }

    /**
     * Builds the image settings for the related-bill XML. "enable" is set to "A" when either
     * invoice cloud configuration entity has a row that matches the client_id filter. The image
     * number map and the system type, IP and port come from the bas_imageconfig record numbered
     * "FPY", loaded through the cache.
     */
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<String, Object>();
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig", "number,imagesystermip,imageport,enable", new QFilter[] {imageFilter});
        QFilter invoiceCloudFilter = new QFilter("client_id", "!=", "");
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceCloudFilter.toArray()) || QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceCloudFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        // Without that image config record the map has no numbermap and no system details, and can
        // be empty.
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }

}
