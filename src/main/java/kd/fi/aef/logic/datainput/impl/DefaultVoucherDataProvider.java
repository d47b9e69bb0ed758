/*
 * Collects the data for archiving one batch of accounting vouchers and uploads the files related
 * to them through the archive logic unit. initProvider must run first, because every other method
 * reads what it sets up: the voucher rows, one shared FileUploadItem, and the link maps from the
 * batch's vouchers to their linked bill types and bills. archiveReferenceBills prints linked bills
 * and uploads their attachments, archiveReceipt uploads electronic receipts, and archiveXbrl
 * builds invoice and receipt XBRL files; each records its per-voucher results in instance fields
 * and hands descriptor data to the document server handler. endProvider puts those fields into
 * ContextData's otherData, so it only carries results from the methods that have already run. When
 * a linked bill fails in archiveReferenceBills, every voucher tied to it is removed from the
 * context's ids to archive and an error log row is queued.
 */
package kd.fi.aef.logic.datainput.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.elec.util.ElecConfigUtil;
import kd.fi.aef.elec.util.XbrlArchieveUtil;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.Task;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;

public class DefaultVoucherDataProvider extends DataProvider {

    /**
     * Columns read from the voucher entity in initProvider. The aliases (org, orgnumber,
     * periodnumber, booktypenumber, vouchertypename and so on) are the keys later passed to
     * getString, so renaming an alias here breaks those reads.
     */
    private final static String SELECT_FIELDS = "id,billno,org.id org,org.number orgnumber,org.name orgname,period.id period,period.number periodnumber,period.name periodname,"
            + "attachment,vouchertype.name vouchertypename,localcur.number localcurnumber,vdescription,booktype.id booktypeid,booktype.number booktypenumber,"
            + "booktype.name booktypename,creator.name creatorname,auditor.name auditorname,debitlocamount,creditlocamount," + "bookeddate accountdate,posttime posting_date";
    private static final Log logger = LogFactory.getLog(DefaultVoucherDataProvider.class);

    /**
     * Passed to every uploadFile call as the caller label.
     */
    private static final String CLASS_NAME = "DefaultVoucherDataProvider";

    /**
     * JSON key of an invoice's or receipt's sequence number. It is the unique key stored in
     * voucherInvoiceMap, the key matched against supplementary details, and the number used to
     * extract issuer XBRL.
     */
    private static final String SEQNO = "seqNo";

    /**
     * Key under which a voucher's body JSON is nested inside each invoice or receipt JSON before
     * it is converted to XBRL.
     */
    private static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE = "InformationOfAccountingDocumentsTuple";

    /**
     * Voucher ids of the batch, taken from the context. initProvider reads the first element, so
     * the set must not be empty.
     */
    private Set<Long> ids;

    /**
     * Period of the first voucher in "yyyy-MM" form. It is used in the upload item, in descriptor
     * names and as the default for XBRL JSON.
     */
    private String period;

    private String periodname;

    /**
     * Org number of the first voucher. The book type number is appended when the context is both
     * split-book and aws.
     */
    private String accountBookNo;

    private String accountBookName;

    /**
     * Entity name the vouchers are queried from. It also starts the descriptor file name built in
     * endProvider.
     */
    private String billType;

    protected String billName;

    /**
     * A single upload item that every upload in this class reuses. Each upload sets its own file
     * name and business type before calling uploadFile, and the XBRL uploads also clear filePath
     * and set bytes, base64 and MD5.
     */
    private FileUploadItem fileUploadItem;

    /**
     * Page id used for print URLs and receipt lookups. In mode "2", initProvider replaces it with
     * a new task id before it is read.
     */
    private String pageId;

    /**
     * Mode flag from the context. "1" turns on the actual uploads in the archive methods, and "2"
     * makes archiveXbrl reset the set of ids to archive to the whole batch.
     */
    private String isReverse;

    /**
     * When true, archiveXbrlReceipt also pulls issuer XBRL out of downloaded receipt files.
     */
    private boolean isxbrlpilot;

    /**
     * Linked bill types configured for printing. These are the keys of refBillTempInfo when that
     * map is non-empty; otherwise the set stays empty and nothing is printed.
     */
    Set<String> refBillTypes = new HashSet<>();

    /**
     * Link data built from the batch's voucher ids, keyed first by a Long id and then by bill
     * type. The ArchiveUtil helpers derive the per-type bill sets and the bill-to-voucher maps
     * from it.
     */
    private Map<Long, Map<String, Set<Long>>> linkUpBills;

    /**
     * Voucher id mapped to the sequence numbers of the invoices that archiveXbrl bound to it.
     * Entries are added even when no file is uploaded.
     */
    private Map<Long, Set<String>> voucherInvoiceMap = new HashMap<>(16);

    /**
     * Image numbers of linked bills, merged per bill type in archiveReferenceBills. That merge
     * happens only in mode "1", so in other modes the map reaches getImgConfig empty.
     */
    private Map<String, Map<Long, List<String>>> imageNumberMap = new HashMap<>();

    /**
     * Set by archiveReferenceBills and reused by archiveReceipt. It is still the initial empty map
     * if archiveReceipt runs first.
     */
    private Map<String, Object> imageMap = new HashMap<>();

    /**
     * Voucher id mapped to the XBRL file names listed for it. Names are added whether or not the
     * file was uploaded.
     */
    private Map<Long, List<Attach>> xbrlFileMap = new HashMap(16);

    /**
     * Voucher id mapped to the name, MD5, type and size of each XBRL file that was actually
     * uploaded.
     */
    private Map<Long, List<FileDesc>> xbrlDescMap = new HashMap(16);

    /**
     * Linked bill id mapped to the attachments found for it in archiveReferenceBills.
     */
    private Map<Long, List<Attach>> refAttachMap = new HashMap<>(16);

    /**
     * Bill type groups from ElecConfigUtil. archiveXbrl reads the "isinvoice" and "isreceipt"
     * keys.
     */
    private Map<String, Set<String>> VATBillTypes = new HashMap<>(16);

    /**
     * Bill types checked for receipts. It starts as ElecConfigUtil.ALL_REC_BILL and is replaced by
     * the "isreceipt" group at the end of archiveXbrl, so which receipts archiveReceipt sees
     * depends on the call order.
     */
    private Set<String> isreceiptSet = new HashSet<>(16);

    /**
     * Linked bill ids grouped by receipt bill type. It is rebuilt whenever isreceiptSet changes.
     */
    Map<String, Set<Long>> isreceiptBilltypeAndIds = new HashMap<>();

    /**
     * Bill type mapped to a print template number, taken from the context.
     */
    private Map<String, String> refBillTempInfo = new HashMap<>(16);

    /**
     * Bill type mapped to its Printsample configuration, which holds the template JSON and the
     * attachment switch.
     */
    private Map<String, Printsample> refBillAllInfo = new HashMap<>(16);

    /**
     * Linked bill ids grouped by configured reference bill type; these are the bills printed in
     * archiveReferenceBills.
     */
    Map<String, Set<Long>> refBilltypeAndIds = new HashMap<>(16);

    /**
     * Reference bill type mapped to bill id and then to the voucher ids linked to that bill. It
     * tells which vouchers must be dropped when a bill fails.
     */
    Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = new HashMap<>(16);

    /**
     * Voucher id mapped to a BillInfo holding its id, number and voucher type name.
     */
    private Map<Long, BillInfo> voucherInfoMap = new HashMap<>(16);

    /**
     * Passed to ArchiveUtil.getVoucherJson and later read by voucher id, so that voucher header
     * fields can be merged into each invoice or receipt JSON.
     */
    private Map<Long, JSONObject> voucherHeadJson = new HashMap<>(16);

    /**
     * Voucher body JSON by voucher id, returned by ArchiveUtil.getVoucherJson in archiveXbrl.
     */
    private Map<Long, JSONObject> voucherJson = new HashMap<>(16);

    /**
     * Invoice pool filled by SingleArchiveUtil.insertInvoicePool for every invoice and receipt
     * bound to a voucher.
     */
    private Map<String, Set<DynamicObject>> vatInvoiceMap = new HashMap<>(16);

    /**
     * Error log rows queued during archiving. endProvider saves them and also publishes them in
     * otherData.
     */
    private List<DynamicObject> errDyns = new ArrayList<>(16);

    private AbstractArchiveLogicUnit archiveLogicUnit;

    private ArchiveContext context;

    private IDocumentServerHandler documentServerHandler;

    private ContextData contextData;

    /**
     * Loads the batch's vouchers and header values, builds the shared upload item, and derives
     * every link map that the archive methods use. An empty ids set makes iterator().next() throw
     * NoSuchElementException.
     */
    @Override
    public void initProvider(ArchiveContext archiveContext, ContextData contextData, ArchiveVoucherLogicUnit archiveVoucherLogicUnit, IDocumentServerHandler handler) {
        this.archiveLogicUnit = archiveVoucherLogicUnit;
        this.context = archiveContext;
        this.contextData = contextData;
        this.documentServerHandler = handler;

        // The page id must be replaced before it is copied into pageId a few lines below;
        // reversing the two steps would keep the old id in mode "2".
        this.isReverse = this.context.getIsReverse();
        if ("2".equals(isReverse)) {
            context.setPageId(Task.createTaskId());
        }
        this.isxbrlpilot = this.context.getIsxbrlpilot();
        this.pageId = this.context.getPageId();
        this.billType = this.context.getBillType();
        this.ids = this.context.getIds();
        // The header values (org, period, book type) come from the first voucher only, so the
        // batch is expected to share them.
        QFilter idFilter = new QFilter("id", "=", ids.iterator().next());
        DynamicObject dyn = QueryServiceHelper.queryOne(this.billType, SELECT_FIELDS, new QFilter[] {idFilter});
        // Every voucher of the batch is queried here, but only its id, number and type name are
        // kept.
        DynamicObjectCollection dyns = QueryServiceHelper.query(this.billType, SELECT_FIELDS, new QFilter[] {new QFilter("id", "in", ids)});
        dyns.forEach(one -> {
            Long billId = one.getLong("id");
            String billNo = one.getString("billno");
            BillInfo voucherInfo = new BillInfo();
            voucherInfo.setBillId(billId);
            voucherInfo.setBillNo(billNo);
            // A singleton map, so the field map is immutable and holds only the voucher type name.
            voucherInfo.setFieldMap(Collections.singletonMap("vouchertypename", one.getString("vouchertypename")));
            voucherInfoMap.put(billId, voucherInfo);
        });
        // The entity display name becomes billName, the label passed with every upload.
        this.billName = EntityMetadataCache.getDataEntityType(this.billType).getDisplayName().toString();
        this.accountBookNo = dyn.getString("orgnumber");
        this.accountBookName = dyn.getString("orgname");
        // For example, org number "A01" with book type number "01" gives accountBookNo "A0101";
        // names are joined the same way.
        if (context.isSplitBook() && context.isAws()) {
            accountBookNo += dyn.getString("booktypenumber");
            accountBookName += dyn.getString("booktypename");
        }
        // The institution number is "gl_" plus the book type number, so book type "01" gives
        // "gl_01".
        String institutionIssuesNo = "gl_" + dyn.getString("booktypenumber");
        String institutionIssuesName = dyn.getString("booktypename");
        // The period number is parsed as yyyyMM and reformatted, so "202403" becomes "2024-03".
        this.period = DateUtil.format(DateUtil.stringToDate(dyn.getString("periodnumber"), "yyyyMM"), "yyyy-MM");
        this.periodname = dyn.getString("periodname");
        this.fileUploadItem = new FileUploadItem(context.getArchivesCode(), this.accountBookNo, this.accountBookName, this.period, context.getBatchcode(), 1, null,
            null, institutionIssuesNo, institutionIssuesName);

        VATBillTypes = ElecConfigUtil.getVATBillTypes();
        isreceiptSet = ElecConfigUtil.ALL_REC_BILL;
        refBillTempInfo = context.getRefBillTempInfo();
        refBillAllInfo = context.getRefBillAllInfo();
        linkUpBills = AefUtil.getLinkUpBills(context.getIds());
        // With no template info, refBillTypes keeps its empty set. Otherwise it becomes a keySet
        // view backed by the context's map.
        if (refBillTempInfo != null && !refBillTempInfo.isEmpty()) {
            refBillTypes = refBillTempInfo.keySet();
        }
        LogUtil.printLog(logger, ResManager.loadKDString("本次凭证配置的的关联单据有:{}", "DefaultVoucherDataProvider_0", "fi-aef-common"), String.join(",", refBillTypes));
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档凭证的所有上下游单据有:{}", "DefaultVoucherDataProvider_1", "fi-aef-common"), linkUpBills);

        // The same link data is filtered three ways: receipt bill ids, configured reference bill
        // ids, and the bill-to-voucher map for reference types.
        isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isreceiptSet);
        refBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, refBillTypes);
        billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(refBillTypes, linkUpBills);
        // The upload item is shared with the voucher output data, so later changes to its fields
        // made here are visible there as well.
        contextData.getVoucherOutputData().setFileUploadItem(fileUploadItem);
        contextData.getOtherData().put("isreceiptBilltypeAndIds", isreceiptBilltypeAndIds);
    }

    /**
     * Saves the queued error rows and, unless nothing is left to archive, publishes every
     * collected map in a fresh otherData map.
     */
    @Override
    public void endProvider(ArchiveContext context, ContextData contextData) {
        // 保存错误日志
        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
        }

        // When no voucher remains to archive, the set is replaced with a new empty set and nothing
        // is published.
        if (context.getNeedArchiveIds().size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        // A new map replaces otherData, so entries put there earlier, including
        // isreceiptBilltypeAndIds from initProvider, are not carried over.
        contextData.setOtherData(new HashMap<>());
        contextData.getOtherData().put("errDyns", errDyns);
        // Book name and period name are joined and inserted into the localized title.
        String xmlDesc = String.format(ResManager.loadKDString("%s过账凭证", "DefaultVoucherDataProvider_2", "fi-aef-common"), this.accountBookName + periodname);
        // Bill type, book number, period and batch code joined with underscores, so type "V", book
        // "A01", period "2024-03" and batch "B1" give "V_A01_2024-03_B1.xml".
        String desc = context.getBillType() + "_" + accountBookNo + "_" + this.period + "_" + context.getBatchcode() + ".xml";
        contextData.getOtherData().put("desc", desc);
        contextData.getOtherData().put("xmlDesc", xmlDesc);
        contextData.getOtherData().put("isxbrl", context.getIsxbrlpilot());
        contextData.getOtherData().put("xbrlFileMap", xbrlFileMap);
        contextData.getOtherData().put("xbrlDescMap", xbrlDescMap);
        contextData.getOtherData().put("linkUpBills", linkUpBills);
        contextData.getOtherData().put("refBillTypes", refBillTypes);
        contextData.getOtherData().put("refBilltypeAndIds", refBilltypeAndIds);
        contextData.getOtherData().put("billAndRefvoucherIds", billAndRefvoucherIds);
        // The flag is derived from the mode value by LogicUtils and is sent with both descriptors
        // built in this class.
        contextData.getOtherData().put("flag", LogicUtils.getFlag(context.getIsReverse()));
        contextData.getOtherData().put("voucherInvoiceMap", voucherInvoiceMap);
        contextData.getOtherData().put("refBillAllInfo", refBillAllInfo);
        contextData.getOtherData().put("vatInvoiceMap", vatInvoiceMap);
    }

    /**
     * Prints each configured linked bill to PDF and uploads it, then uploads the bill's
     * attachments when its configuration asks for them. After that it asks the handler for the
     * VOUCHER_REF descriptor.
     */
    @Override
    public void archiveReferenceBills(ArchiveContext context) {
        // 关联单据附件需要过滤掉已经失败的部分
        Map<String, Set<Object>> errRefBills = new HashMap<>(16);

        // Bill rows are loaded for every mode because the descriptor needs them even when nothing
        // is uploaded.
        Map<String, List<BillInfo>> linkUpBillInfos = getLinkUpBillInfos(refBilltypeAndIds);
        if ("1".equals(isReverse)) {
            for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
                String billtype = linkUpBillInfo.getKey();
                List<BillInfo> list = linkUpBillInfo.getValue();
                // A bill type with no Printsample counts as "0", which means no attachments.
                String isNeedRefAttachFile = refBillAllInfo.get(billtype) == null ? "0" : refBillAllInfo.get(billtype).getIsNeedRefAttachFile();
                Map<Long, List<Attach>> billAttachMap = new HashMap<>();
                if ("1".equals(isNeedRefAttachFile)) {
                    // Otherwise billAttachMap stays empty and the attachment step is skipped for
                    // every bill of this type.
                    billAttachMap = this.getIdAndAttacheFiles(billtype, refBilltypeAndIds.get(billtype), null);
                }
                // The image numbers of each type are merged into the field; a repeated key
                // overwrites the earlier entry.
                Map<String, Map<Long, List<String>>> imageMap = SingleArchiveUtil.getImageNumberMap(billtype, refBilltypeAndIds.get(billtype));
                imageNumberMap.putAll(imageMap);
                //关联单据只使用单据模板号的逻辑 全部套打或报表套打混合打印补齐
                String refPrintNumber = refBillTempInfo.get(billtype);
                PrintIdandType oldPrintIdandType = null;
                Map<Long, PrintIdandType> refPrintIdAndTypeMap = new HashMap<>(16);
                if (StringUtils.isNotBlank(refPrintNumber)) {
                    // The number is first looked up as form metadata, giving print type 1; when
                    // that fails it is looked up as print metadata, giving print type 2.
                    // queryPrintId follows the same rule.
                    String refPrintId = MetadataDao.getIdByNumber(refPrintNumber, MetaCategory.Form);
                    oldPrintIdandType = new PrintIdandType();
                    if (StringUtils.isNotBlank(refPrintId)) {
                        //老版本套打打印模板编码
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(1);
                    } else {
                        refPrintId = ArchiveSchemeHelper.queryPrintId(refPrintNumber, 2);
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(2);
                    }
                } else {
                    //获取打印模板配置
                    Printsample printsample = refBillAllInfo.get(billtype);
                    List<PrintTemplate> refPrintTemplates = SerializationUtils.fromJsonStringToList(printsample.getPrintTemplateJson(), PrintTemplate.class);
                    //设置后重新赋值
                    refPrintTemplates = ArchiveSchemeHelper.getTemplateStatusMap(refPrintTemplates);
                    Set<Long> refBillIds = new HashSet<>(16);
                    for (BillInfo billInfo : list) {
                        // Bill ids are turned into Long through their string form before the
                        // per-bill template lookup.
                        refBillIds.add(Long.parseLong(billInfo.getBillId().toString()));
                    }
                    refPrintIdAndTypeMap = ArchiveSchemeHelper.getBillIdAndPrintId(refPrintTemplates, billtype, refBillIds);
                }

                // For each bill, the PDF is printed and uploaded first. A failure there skips the
                // attachment step for that bill through continue.
                for (BillInfo billInfo : list) {
                    String pdfUrl = null;
                    List<Object> pks = new ArrayList<>(2);
                    pks.add(billInfo.getBillId());
                    try {
                        if (oldPrintIdandType != null) {
                            pdfUrl = FileUtils.getPrintUrl(pageId, billtype, oldPrintIdandType.getPrintId(), pks, "billForm", oldPrintIdandType.getPrintType());
                        } else {
                            // A bill with no matching template is not printed. Every voucher
                            // linked to it is dropped from the ids to archive and gets an error
                            // row, and the bill is recorded in errRefBills.
                            if(!StringUtils.isNotBlank(refPrintIdAndTypeMap.get(billInfo.getBillId()))){
                                // Each bill here comes from refBilltypeAndIds, which is built from
                                // the same link data and type set as billAndRefvoucherIds, so the
                                // lookup is expected to find its vouchers.
                                Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                                for (Long vId : errVids) {
                                    context.getNeedArchiveIds().remove(vId);
                                    String errMsg = String.format(ResManager.loadKDString("%1$s，%2$s，关联单据 : %3$s 找不到适用的打印模板。", "DefaultVoucherDataProvider_7", "fi-aef-common"),
                                        billType, billInfo.getBillId(), billInfo.getBillNo());
                                    errDyns.add(LogUtil.generateArchiveErrorLog(billtype, vId, Long.valueOf(context.getSchemeId()), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                                }
                                errRefBills.computeIfAbsent(billtype, value -> new HashSet<>()).add(billInfo.getBillId());
                                continue;
                            }
                            PrintIdandType refPrintIdandType = refPrintIdAndTypeMap.get(billInfo.getBillId());
                            pdfUrl = FileUtils.getPrintUrl(pageId, billtype, refPrintIdandType.getPrintId(), pks, "billForm", refPrintIdandType.getPrintType());
                        }
                        // For bill type T and id 1001, the PDF is named "T_1001.pdf".
                        fileUploadItem.setBusinessType(3);
                        fileUploadItem.setFileName(billtype + "_" + billInfo.getBillId() + ".pdf");
                        // The print URL is set on the shared item before the upload so that
                        // uploadFile reads this bill's file.
                        this.archiveLogicUnit.setPrintFileRelatedInfo(fileUploadItem, pdfUrl, null);
                        this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);

                    } catch (Exception e) {
                        // Any exception while printing or uploading is handled the same way as a
                        // missing template, but the message carries the exception.
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            logger.error("archiveReferenceBills :", e);
                            context.getNeedArchiveIds().remove(vId);
                            String errMsg = String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s],异常 {%3$s}", "DefaultVoucherDataProvider_8", "fi-aef-common"),
                                billtype, pks, e);
                            errDyns.add(LogUtil.generateArchiveErrorLog(billtype, vId, Long.valueOf(context.getSchemeId()), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                        }
                        errRefBills.computeIfAbsent(billtype, value -> new HashSet<>()).add(billInfo.getBillId());
                        continue;
                    }

                    // The attachment step runs only when the type's configuration says "1".
                    if (!"1".equals(isNeedRefAttachFile)) {
                        continue;
                    }
                    try {
                        // refAttachMap gets the bill's attachment list before any upload, so the
                        // entry stays even if a later upload fails.
                        List<Attach> billAttaches = billAttachMap.get(billInfo.getBillId());
                        if (billAttaches != null && billAttaches.size() > 0) {
                            refAttachMap.put(Long.valueOf(billInfo.getBillId().toString()), billAttaches);
                            for (Attach attach : billAttaches) {
                                String url = attach.getUrl();
                                LogUtil.printLog(logger, ResManager.loadKDString("关联单据{}:{},附件url:{}", "DefaultVoucherDataProvider_5", "fi-aef-common"), billtype, billInfo.getBillId(), url);
                                fileUploadItem.setFileName(billInfo.getBillId() + "_" + attach.getFileName());
                                fileUploadItem.setBusinessType(4);
                                fileUploadItem.setFilePath(url);
                                this.archiveLogicUnit.setAttachmentsRelatedInfo(fileUploadItem, url, null);
                                this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                            }
                        }
                    } catch (Exception e) {
                        // An attachment failure also drops every linked voucher and marks the bill
                        // as failed, but the PDF already uploaded for the bill stays uploaded.
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            context.getNeedArchiveIds().remove(vId);
                            String errMsg = String.format(ResManager.loadKDString("关联单据：%1$s，%2$s 附件上传失败,异常 {%3$s}", "DefaultVoucherDataProvider_4", "fi-aef-common"), billtype,
                                billInfo.getBillId(), e.getMessage());
                            errDyns.add(LogUtil.generateArchiveErrorLog(billtype, vId, Long.valueOf(context.getSchemeId()), isReverse, TraceIdUtil.getCurrentTraceIdString(), errMsg));
                        }
                        errRefBills.computeIfAbsent(billtype, value -> new HashSet<>()).add(billInfo.getBillId());
                    }
                }
            }
        }
        // The handler is asked for the descriptor in every mode; it is uploaded when one is given.
        // Outside mode "1", linkUpBillInfos is still passed in, but no files are uploaded.
        imageMap = getImgConfig(imageNumberMap);
        // This map replaces the logic unit's otherData and is read by the handler when it builds
        // the descriptor.
        Map<String, Object> otherData = new HashMap<>(16);
        otherData.put("linkUpBillInfos", linkUpBillInfos);
        otherData.put("billAndRefvoucherIds", billAndRefvoucherIds);
        otherData.put("refAttachMap", refAttachMap);
        otherData.put("imageMap", imageMap);
        otherData.put("accountBookNo", accountBookNo);
        otherData.put("accountBookName", accountBookName);
        otherData.put("period", period);
        otherData.put("flag", LogicUtils.getFlag(context.getIsReverse()));
        otherData.put("errRefBills", errRefBills);
        otherData.put("voucherInfoMap", voucherInfoMap);
        this.archiveLogicUnit.getContextData().setOtherData(otherData);
        // The descriptor is uploaded with the last flag set to true, unlike the per-file uploads
        // above.
        FileUploadItem fileUploadItem = documentServerHandler.generateDescriptFile(context, this.archiveLogicUnit.getContextData(), DescriptType.VOUCHER_REF);
        if (fileUploadItem != null) {
            this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, true);
        }
    }

    /**
     * Queries the rows of each linked bill type and turns each row into a BillInfo holding the id,
     * the bill number and a field map keyed by the configured xml field names. A type that returns
     * no rows is left out of the result.
     */
    private Map<String, List<BillInfo>> getLinkUpBillInfos(Map<String, Set<Long>> refBilltypeAndIds) {
        Map<String, List<BillInfo>> map = new HashMap<>();
        // One algo key serves every query made by this method.
        String algoKey = getClass().getName() + "getLinkUpBillInfos";
        for (Map.Entry<String, Set<Long>> refBilltype : refBilltypeAndIds.entrySet()) {
            String billType = refBilltype.getKey();
            // The selected columns, the xml field rows and the column names for id and bill number
            // are all resolved per bill type through ArchiveUtil.
            String selectFields = ArchiveUtil.getSelectFields(billType, null);
            DynamicObjectCollection dynamicObjectCollection = ArchiveUtil.getXmlfileds(billType);
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));

            // try-with-resources closes each DataSet; a null set is skipped.
            try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType, selectFields, new QFilter("id", "in", refBilltype.getValue()).toArray(), null)) {
                if (set == null) {
                    continue;
                }
                for (Row row : set) {
                    BillInfo billInfo = new BillInfo();
                    billInfo.setBillId(row.getLong(idField));
                    billInfo.setBillNo(row.getString(billNoField));
                    Map<String, String> fieldMap = new HashMap<>(16);
                    // Each configured xml field name maps to the value ArchiveUtil reads from the
                    // row for that configuration row.
                    for (DynamicObject dyn : dynamicObjectCollection) {
                        fieldMap.put(dyn.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, dyn));
                    }
                    billInfo.setFieldMap(fieldMap);
                    map.computeIfAbsent(billType, value -> new ArrayList<>()).add(billInfo);
                }
            }
        }
        return map;
    }

    /**
     * Finds the electronic receipts of linked receipt bills, uploads them in mode "1", and then
     * asks the handler for the RECEIPT_TYPE descriptor built from the receipt records.
     */
    @Override
    public void archiveReceipt(ArchiveContext context) {
        // This local map shadows the field. It maps receipt bill types, not reference types, to
        // voucher ids and goes into the descriptor data.
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, linkUpBills);
        // Holds a receipt id and its URL; after an http upload the URL is replaced by the uploaded
        // file name.
        Map<Long, String> recIdUrlMap = new HashMap<>(16);//key 回单ID 值 文件名称
        // Receipt bill type mapped to bill id and then to that bill's receipt ids.
        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<>(16);
        if (!isreceiptBilltypeAndIds.isEmpty()) {
            // 回单上传到文件管理
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档回单的关联单据有:{}", "DefaultVoucherDataProvider_6", "fi-aef-common"), isreceiptBilltypeAndIds);
            for (Map.Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(), pageId);
                if (billreceipt == null || billreceipt.size() <= 0) {
                    continue;
                }
                for (Map.Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                    if (entry.getValue().size() <= 0) {
                        continue;
                    }
                    for (JSONObject sourcejson : entry.getValue()) {
                        // The receipt JSON is copied into an insertion-ordered object before its
                        // fields are read.
                        JSONObject json = new JSONObject(new LinkedHashMap<>());
                        json.putAll(sourcejson);
                        String url = json.getString("url");
                        recIdUrlMap.put(json.getLong("receiptId"), url);
                        receiptIdMap.computeIfAbsent(refbillType, value -> new HashMap<>()).computeIfAbsent(entry.getKey(), value -> new HashSet<>()).add(json.getLong("receiptId"));
                        if ("1".equals(isReverse) && StringUtils.isNotBlank(url)) { // 重建不上传
                            try {
                                // Receipts at http URLs are uploaded as "RECEIPT_<receiptId>.pdf",
                                // so receipt 55 becomes "RECEIPT_55.pdf". Other URLs keep the name
                                // ElecreceiptUtils derives, and the map keeps the URL.
                                if (url.startsWith("http")) {
                                    fileUploadItem.setFileName("RECEIPT" + "_" + json.getLong("receiptId") + ".pdf");
                                    fileUploadItem.setBusinessType(13);
                                    this.archiveLogicUnit.setAnyFileRelatedInfo(fileUploadItem, url);
                                    this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                    //目录树中回单的url都是使用RECEIPT" + "_" + json.getLong("receiptId") + ".pdf
                                    recIdUrlMap.put(json.getLong("receiptId"), "RECEIPT" + "_" + json.getLong("receiptId") + ".pdf");
                                } else {
                                    fileUploadItem.setFileName(ElecreceiptUtils.getFileName(url));
                                    fileUploadItem.setBusinessType(13);
                                    this.archiveLogicUnit.setAnyFileRelatedInfo(fileUploadItem, url);
                                    this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                }
                            } catch (IOException e) {
                                // An IOException is turned into KDBizException, which ends the
                                // whole method; later receipts are not handled and no descriptor
                                // is built.
                                throw new KDBizException(String.format(ResManager.loadKDString("获取回单文件失败{%s}","DefaultVoucherDataProvider_9", "fi-aef-common"), ExceptionUtils.getExceptionStackTraceMessage(e)));
                            }
                        }
                    }
                }
            }
        }
        // The ids are read from the keySet of recIdUrlMap, so every receipt found in any mode is
        // included.
        Set<Long> receiptIdSet = recIdUrlMap.keySet();
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单id有:{}", "DefaultVoucherDataProvider_10", "fi-aef-common"), receiptIdSet.toString());
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单url有:{}", "DefaultVoucherDataProvider_11", "fi-aef-common"), recIdUrlMap);
        // 查询编码
        Map<Long, DynamicObject> receiptDys = ElecreceiptUtils.findReceiptDataSet(receiptIdSet);
        // 归档回单
        if (receiptDys.size() > 0) {
            // otherData is first cleared to an empty map and then replaced by the receipt data
            // below.
            this.archiveLogicUnit.getContextData().setOtherData(Collections.emptyMap());
            Map<String, Object> otherData = new HashMap<>(16);
            otherData.put("receiptDys", receiptDys);
            otherData.put("isreceiptBilltypeAndIds", isreceiptBilltypeAndIds);
            otherData.put("receiptIdMap", receiptIdMap);
            // imageMap is the field set by archiveReferenceBills and stays empty if that method
            // has not run.
            otherData.put("imageMap", imageMap);
            otherData.put("billAndRefvoucherIds", billAndRefvoucherIds);
            otherData.put("flag", LogicUtils.getFlag(context.getIsReverse()));
            otherData.put("recIdUrlMap", recIdUrlMap);
            otherData.put("accountBookNo", accountBookNo);
            otherData.put("accountBookName", accountBookName);
            otherData.put("period", period);
            this.archiveLogicUnit.getContextData().setOtherData(otherData);
            // Unlike the reference descriptor, this result is uploaded without a null check.
            FileUploadItem fileUploadItem = documentServerHandler.generateDescriptFile(context, this.archiveLogicUnit.getContextData(), DescriptType.RECEIPT_TYPE);
            this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.TRUE);
        }
    }

    /**
     * Builds an XBRL file for each invoice of linked invoice bills, binds it to one voucher of the
     * batch, and uploads it in mode "1". Then it switches isreceiptSet to the configured receipt
     * types and does the same for receipts.
     */
    @Override
    public void archiveXbrl(ArchiveContext context) {
        //type vatplugin

        Map<String, DynamicObject> invoicePlgins = ArchiveUtil.getTypeWithInvoice();
        // Without an "isinvoice" group the set stays empty, no invoice bills are found, and only
        // the receipt part runs.
        Set<String> isinvoiceSet = new HashSet<>(16);
        if (VATBillTypes.containsKey("isinvoice")) {
            isinvoiceSet = VATBillTypes.get("isinvoice");
        }
        if ("2".equals(isReverse)) {
            // A copy of the batch ids, so later additions to the ids to archive leave ids
            // unchanged.
            context.setNeedArchiveIds(new HashSet<Long>(ids));
        }
        this.voucherJson = ArchiveUtil.getVoucherJson(ids, voucherHeadJson);

        Map<String, Set<Long>> invoiceBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isinvoiceSet);
        Map<String, Map<Long, String>> invoicebillNos = ArchiveUtil.getBillNos(invoiceBilltypeAndIds);
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isinvoiceSet, linkUpBills);
        // Collects every voucher linked to an invoice bill across all types.
        Set<Long> buildXbrlVoucherIds = new HashSet<>(16);
        billAndRefvoucherIds.forEach((key, value) -> {
            value.forEach((billid, voucherIds) -> buildXbrlVoucherIds.addAll(voucherIds));
        });

        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl的凭证有:{}", "DefaultVoucherDataProvider_12", "fi-aef-common"), billAndRefvoucherIds);
        // 生成xbrl
        if (!invoiceBilltypeAndIds.isEmpty()) {
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档发票xbrl的关联单据有:{}", "DefaultVoucherDataProvider_13", "fi-aef-common"), invoiceBilltypeAndIds);
            for (Map.Entry<String, Set<Long>> sentry : invoiceBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                // ai_daptracker bindings for the bills of this type, used below to choose the
                // voucher.
                Map<Long, List<Long>> dapVoucher = this.getDapRelation(sentry.getKey(), sentry.getValue());
                Map<Long, List<JSONObject>> billInvoice = ElecreceiptUtils.findInvoiceJson(refbillType, sentry.getValue(), invoicePlgins);
                if (billInvoice == null || billInvoice.size() <= 0) {
                    continue;
                }
                //需要根据数字化档案的补充明细进行过滤 设key为签名唯一号、发票代码、发票号码、累计交易金额、开票时间的组合，值为json 根据查询到的补充信息补赋值给json
                Map<String, JSONObject> seqNoAndJson = XbrlArchieveUtil.getSeqNoAndJson(billInvoice);
                for (Map.Entry<Long, List<JSONObject>> entry : billInvoice.entrySet()) {
                    if (entry.getValue().size() <= 0) {
                        continue;
                    }
                    for (JSONObject sourcejson : entry.getValue()) {
                        // 增加过滤参数 是否需要获取xbrlurl
                        if (SysParamConfig.getBoolean("ischeckxbrlurl", true) && StringUtils.isBlank(sourcejson.getString("xbrlUrl"))) {
                            continue;
                        }
                        JSONObject json = new JSONObject(new LinkedHashMap<>());
                        json.putAll(sourcejson);
                        // 判断seqNo是否存在表中 不存在跳过xbrl上传 存在加入关联id集合
                        String uniqueKey = json.getString(SEQNO);
                        String tickettype = json.getString("tickettype");
                        // 全电发票吗，除去全电发票 其余seno必有补充明细数据 根据补充明细中是否查到补赋值
                        if (XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)) {
                            if (!seqNoAndJson.containsKey(uniqueKey)) {
                                continue;
                            } else {
                                json.putAll(seqNoAndJson.get(uniqueKey));
                            }
                        }
                        JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                        // The bill came from invoiceBilltypeAndIds, which is built from the same
                        // link data and type set, so it is expected to have linked vouchers here.
                        Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                        List<Long> vList = new ArrayList<>(16);
                        vList.addAll(vids);
                        // Picking the voucher: a row in ai_daptracker limits the choice to
                        // vouchers also linked through linkUpBills. If none is left, the invoice
                        // is bound to a voucher outside this batch and is skipped. With no tracker
                        // row, the first linked voucher is used, and set order is not fixed.
                        Long pkId = 0L;
                        if (dapVoucher.get(entry.getKey()) != null) {
                            List<Long> dapList = dapVoucher.get(entry.getKey());
                            // retainAll changes the list stored in dapVoucher, so a later invoice
                            // of the same bill sees the already narrowed list.
                            dapList.retainAll(vList);
                            if (dapList.size() > 0) {
                                pkId = dapList.get(0);
                            }
                        } else {
                            pkId = vList.get(0);
                        }
                        if (pkId == 0L) {
                            continue;
                        }
                        // Merge order matters: the voucher header fields go in first, then the
                        // nested voucher body, then the source bill number, and a later put
                        // overwrites the same key.
                        vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, voucherJson.get(pkId));
                        json.putAll(voucherHeadJson.get(pkId));
                        json.putAll(vJson);
                        json.put("sourcebillno", invoicebillNos.get(refbillType).get(entry.getKey()));

                        // 为banban和bypsc设置默认值,公司会按照阶段设置默认值,数电票需要在getXbrlData中获取基本信息以后填充. convertTypes
                        ArchiveUtil.setDefaultJson(json, period);

                        // The sequence number is recorded for the voucher in every mode, before
                        // any upload.
                        voucherInvoiceMap.computeIfAbsent(pkId, value -> new HashSet<>()).add(uniqueKey);
                        if ("1".equals(isReverse)) {
                            // A conversion that returns no bytes leaves nothing uploaded and no
                            // descriptor entry, but the file is still listed below.
                            byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), tickettype);
                            if (xbrlData.length > 0) {
                                fileUploadItem.setFilebase64(toBase64(xbrlData));
                                // The uploaded name is prefixed with the voucher id, so voucher 42
                                // gives "42_<name>". The FileDesc and the Attach entry keep the
                                // name without the prefix.
                                fileUploadItem.setFileName(pkId + "_" + ContextUtil.createXBRLFilename(tickettype, json));
                                fileUploadItem.setBusinessType(2);
                                String md5 = FpyOperateUtil.fileMD5(xbrlData);
                                fileUploadItem.setFileMD5(md5);
                                fileUploadItem.setFileBytes(xbrlData);
                                // With no file path, the bytes set above are the file content.
                                fileUploadItem.setFilePath(null);// 不上传文件，直接使用字节数据

                                // 上传文件（如果是流方式，只用于描述，内容从本文件获取）
                                this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                FileDesc fileDesc = new FileDesc(ContextUtil.createXBRLFilename(tickettype, json), md5, "xml", xbrlData.length);
                                xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                            }
                        }
                        // The file is listed and the voucher added to the ids to archive in every
                        // mode, whether or not an upload happened.
                        List<Attach> attachs = xbrlFileMap.computeIfAbsent(pkId, value -> new ArrayList<>());
                        Attach attach = new Attach();
                        attach.setFileName(ContextUtil.createXBRLFilename(tickettype, json));
                        attachs.add(attach);
                        context.getNeedArchiveIds().add(pkId);
                        SingleArchiveUtil.insertInvoicePool(vatInvoiceMap, json, tickettype, pkId, voucherJson, refbillType, entry.getKey());
                    }
                }
            }
        }
        // From here on isreceiptSet holds the "isreceipt" group, which archiveReceipt also reads
        // if it runs later.
        isreceiptSet = VATBillTypes.get("isreceipt");
        isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isreceiptSet);
        this.archiveXbrlReceipt(isreceiptBilltypeAndIds);
    }

    /**
     * Builds a receiver XBRL file for each receipt of linked receipt bills and, in pilot mode, an
     * issuer XBRL taken from the downloaded receipt file. Each is bound to a voucher the same way
     * as in archiveXbrl.
     */
    private void archiveXbrlReceipt(Map<String, Set<Long>> isreceiptBilltypeAndIds) {

        Map<String, Map<Long, String>> isreceiptbillNos = ArchiveUtil.getBillNos(isreceiptBilltypeAndIds);
        // A local bill-to-voucher map for receipt types; it shadows the field.
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, linkUpBills);

        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl回单的关联单据有:{}", "DefaultVoucherDataProvider_14", "fi-aef-common"), isreceiptBilltypeAndIds);
        Map<String, DynamicObject> receiptPlgins = ArchiveUtil.getTypeWithReceipt();
        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<>(16);
        // Nothing is done when no receipt bills are linked or no receipt plugin is configured.
        if (!isreceiptBilltypeAndIds.isEmpty() && receiptPlgins.size() > 0) {

            for (Map.Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                Map<Long, List<Long>> dapVoucher = this.getDapRelation(sentry.getKey(), sentry.getValue());
                // This overload also takes the plugin map, unlike the call in archiveReceipt.
                Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(), receiptPlgins, pageId);
                if (billreceipt == null || billreceipt.size() <= 0) {
                    continue;
                }
                for (Map.Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                    if (entry.getValue().size() <= 0) {
                        continue;
                    }
                    for (JSONObject sourcejson : entry.getValue()) {
                        JSONObject json = new JSONObject(new LinkedHashMap<>());
                        json.putAll(sourcejson);
                        // Receipts without linked vouchers are not expected here, because the bill
                        // ids come from the same link data.
                        Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                        List<Long> vList = new ArrayList<>(16);
                        vList.addAll(vids);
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
                        // Bound to a voucher outside this batch only: that voucher's run takes it.
                        if (pkId == 0L) {
                            continue;
                        }
                        String url = json.getString("url");
                        // 记录需要套打的回单
                        receiptIdMap.computeIfAbsent(refbillType, value -> new HashMap<>()).computeIfAbsent(entry.getKey(), value -> new HashSet<>()).add(json.getLong("receiptId"));
                        boolean issuerUploaded = false;
                        // 开票方xbrl 从ofd文件提取上传
                        if ("1".equals(isReverse) && StringUtils.isNotBlank(url)) {
                            try {
                                // In mode "1" the file is downloaded for any non-blank URL, before
                                // the pilot check.
                                byte[] pdfData = FileUtils.downLoadHttpsFile(url);
                                // The issuer XBRL can only be pulled from a downloaded .ofd or
                                // .pdf file, and only in xbrl pilot mode. The temp files are
                                // deleted once the issuer data is read. Errors are only logged,
                                // so the receiver XBRL still goes ahead.
                                if (isxbrlpilot && pdfData != null && pdfData.length > 0 && (url.endsWith(".ofd") || url.endsWith(".pdf"))) {
                                    String fullUrl = FileUtils.getElecLastDir() + File.separator + ElecreceiptUtils.getFileName(url);
                                    FileUtils.writeToFile(pdfData, fullUrl);
                                    // 获取开票方的xbrl
                                    String issuerUrl = FileUtils.extractElecXBRL(fullUrl, "bker_issuer", json.getString(SEQNO));
                                    byte[] issuerData = FileUtils.getElecFile(issuerUrl);
                                    FileUtils.deleteFile(fullUrl);
                                    FileUtils.deleteFile(issuerUrl);
                                    if (issuerData != null && issuerData.length > 0) {
                                        // 这里需要把receiver换成issuer
                                        String fileName = pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer");
                                        String md5 = FpyOperateUtil.fileMD5(issuerData);
                                        fileUploadItem.setFilebase64(toBase64(issuerData));
                                        fileUploadItem.setFileName(fileName);
                                        fileUploadItem.setBusinessType(2);
                                        fileUploadItem.setFileMD5(md5);
                                        fileUploadItem.setFileBytes(issuerData);
                                        fileUploadItem.setFilePath(null);// 不上传文件，直接使用字节数据
                                        // 上传文件（如果是流方式，只用于描述，内容从本文件获取）
                                        this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                        issuerUploaded = true;
                                        FileDesc fileDesc = new FileDesc(fileName, md5, "xml", issuerData.length);
                                        xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                                    }
                                }
                            } catch (Exception e) {
                                logger.error("receipt url :" + url + " :" + e);
                            }
                        }
                        // 补充凭证信息
                        JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                        // Voucher header and body are merged the same way and in the same order as
                        // for invoices.
                        vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, voucherJson.get(pkId));
                        json.putAll(voucherHeadJson.get(pkId));
                        json.putAll(vJson);

                        // 为banban和bypsc设置默认值,公司会按照阶段设置默认值,数电票需要在getXbrlData中获取基本信息以后填充.
                        ArchiveUtil.setDefaultJson(json, period);
                        json.put("sourcebillno", isreceiptbillNos.get(refbillType).get(entry.getKey()));
                        // The ticket type is forced to "bker_receiver" so that the conversion and
                        // the file name use the receiver layout.
                        json.put("tickettype", "bker_receiver");
                        // The conversion runs in every mode, but its bytes are uploaded only in
                        // mode "1" and only when non-empty.
                        byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bker_receiver");
                        if (xbrlData.length > 0 && "1".equals(isReverse)) {
                            String fileName = pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json);
                            String md5 = FpyOperateUtil.fileMD5(xbrlData);
                            fileUploadItem.setFilebase64(toBase64(xbrlData));
                            fileUploadItem.setFileName(fileName);
                            fileUploadItem.setBusinessType(2);
                            fileUploadItem.setFileMD5(md5);
                            fileUploadItem.setFileBytes(xbrlData);
                            fileUploadItem.setFilePath(null);// 不上传文件，直接使用字节数据

                            // 上传文件（如果是流方式，只用于描述，内容从本文件获取）
                            this.archiveLogicUnit.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);

                            FileDesc fileDesc = new FileDesc(fileName, md5, "xml", xbrlData.length);
                            xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                        }
                        // The receiver file is always listed for the voucher, even when nothing
                        // was uploaded.
                        List<Attach> attachs = xbrlFileMap.computeIfAbsent(pkId, value -> new ArrayList<>());
                        Attach attach = new Attach();
                        attach.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json));
                        attachs.add(attach);

                        // On a normal run the issuer is listed only when it was uploaded.
                        if (issuerUploaded || !"1".equals(isReverse)) {
                            Attach issuerAttach = new Attach();
                            // Outside mode "1" the issuer name is listed even though nothing was
                            // extracted.
                            issuerAttach.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer"));
                            attachs.add(issuerAttach);
                        }
                        // The voucher joins the ids to archive and the receipt enters the invoice
                        // pool under the receiver type.
                        context.getNeedArchiveIds().add(pkId);
                        SingleArchiveUtil.insertInvoicePool(vatInvoiceMap, json, "bker_receiver", pkId, voucherJson, refbillType, entry.getKey());

                    }
                }
            }
        }
    }

    /**
     * Maps each source bill id of billids to the voucher ids bound in ai_daptracker for the given
     * bill type. Bills without a binding are missing from the result.
     */
    protected Map<Long, List<Long>> getDapRelation(String billtype, Set<Long> billids) {
        // A bill with several tracker rows gets every voucher id, in row order and with repeats
        // kept. The callers take the first id that is also linked to the bill.
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        // 过滤已经被下游单据绑定的 防止上传重复,绑定关系有的时候会被修改,无法排除
        // 绑定关系中凭证保持一致,被选中的单据需要过滤 要不要和billids的需求进行过滤
        QFilter billTypeFilter = new QFilter("billtype", "=", billtype);
        QFilter sourceBillFilter = new QFilter("sourcebillid", "in", billids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.logicunit.fpy.getDapRelation", "ai_daptracker", "voucherid,billtype,sourcebillid", new QFilter[] {billTypeFilter, sourceBillFilter},
            null)) {
            for (Row row : dataSet) {
                Long vourcherId = row.getLong("voucherid");
                Long sourcebillid = row.getLong("sourcebillid");
                resultMap.computeIfAbsent(sourcebillid, value -> new ArrayList<>()).add(vourcherId);
            }
        }
        return resultMap;
    }

    /**
     * Encodes with the standard Base64 encoder. Null or empty input gives an empty string instead
     * of an exception.
     */
    protected String toBase64(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    /**
     * Print type 1 looks the number up as form metadata. Any other type looks it up in
     * bos_print_meta and gives an empty string when no row matches.
     */
    protected String queryPrintId(String printSample, int printType) {
        if (printType == 1) {
            return MetadataDao.getIdByNumber(printSample, MetaCategory.Form);
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_print_meta", "number, id", new QFilter("number", "=", printSample).toArray());
        if (null != dynamicObject) {
            return dynamicObject.get("id").toString();
        }
        return "";
    }

    /**
     * Builds the image settings that go into the descriptors. "enable" is set to "A" when either
     * invoice cloud config table has a row with a non-empty client_id. The image numbers and the
     * image system number, IP and port are added only when a "FPY" image config exists.
     */
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        // 无工作流后上传后只返回数组 需要请求的图片的时候再请求对应的单据图片信息
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        // This config row is read through the cache, not from a direct query.
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig", "number,imagesystermip,imageport,enable", new QFilter[] {imageFilter});
        // 配置了发票云client_id时启用
        QFilter invoiceCloudFilter = new QFilter("client_id", "!=", "");
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceCloudFilter.toArray())
            || QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceCloudFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }
}
