/*
 * Builds archive description packages and exchanges them with a remote archive service. initServer
 * loads three endpoint URLs into instance fields, and reverse, sendNotice and uploadFile each pass
 * a FileUploadItem to the matching FPYUtils call with one of those URLs. generateDescriptFile
 * picks a generator by DescriptType. Each generator reads prepared output data from ContextData
 * and ArchiveContext, gets a Base64 XML description from an XML helper, and fills the
 * FileUploadItem taken from that output data with the content, file name, batch code and a billids
 * map from a companion get...BillidsMap method. Most generators log XML build failures and rethrow
 * them as KDBizException. initServer has to run before the three remote calls, because the URL
 * fields start out empty.
 */
package kd.fi.aef.logic.output.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.FPYUtils;
import kd.fi.aef.logic.common.FPYXmlUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;
import kd.fi.aef.logic.output.model.CasRptOutputData;
import kd.fi.aef.logic.output.model.CommonBillOutputData;
import kd.fi.aef.logic.output.model.GeneralledgerOutputData;
import kd.fi.aef.logic.output.model.ReportFormOutputData;
import kd.fi.aef.logic.output.model.SubledgerOutputData;

/**
 * 获取云档相关信息类
 *
 */
public class FPYDocumentServerHandler implements IDocumentServerHandler {
    private static final Log logger = LogFactory.getLog(FPYDocumentServerHandler.class);

    /**
     * Upload endpoint passed to FPYUtils.upload. It stays empty until initServer runs, and each
     * handler instance keeps its own copy.
     */
    String uploadUrl = "";
    /**
     * Notice endpoint passed to FPYUtils.noticeArchive. It is set by initServer from the second
     * item of the tuple.
     */
    String noticeUrl = "";
    /**
     * Reversal endpoint passed to FPYUtils.reverse. It is set by initServer from the third item of
     * the tuple.
     */
    String deleteUrl = "";

    /**
     * 数据来源
     */
    private static final String DATASOURCE = "cangqiong";

    /**
     * 获取必要的接口地址
     */
    @Override
    public void initServer() {
        // FPYUtils.initialURL3 returns the upload, notice and delete URLs as item1, item2 and
        // item3, in that order. Swapping items here would send requests to the wrong endpoint.
        ThreeTuple<String, String, String> returnValue = FPYUtils.initialURL3();
        this.uploadUrl = returnValue.item1;
        this.noticeUrl = returnValue.item2;
        this.deleteUrl = returnValue.item3;
    }

    /**
     * Reports whether the archive run is an XBRL pilot, reading the flag straight from the
     * context.
     */
    @Override
    public boolean isXbrlPoint(ArchiveContext context) {
        return context.getIsxbrlpilot();
    }

    /**
     * Stamps the current request user as archivist and the fixed data source onto the item, which
     * changes the caller's object in place. It then asks the service at deleteUrl to reverse the
     * archive.
     */
    @Override
    public Result reverse(FileUploadItem uploadData) {
        //经办人
        uploadData.setArchivist(RequestContext.get().getUserName());
        //数据来源
        uploadData.setDataSource(DATASOURCE);
        return FPYUtils.reverse(this.deleteUrl, uploadData);
    }

    /**
     * Fills the same archivist and data source fields as reverse, then sends the archive notice to
     * noticeUrl. A notice sent without these two fields would not identify who triggered it.
     */
    @Override
    public Result sendNotice(FileUploadItem uploadData) {
        //经办人
        uploadData.setArchivist(RequestContext.get().getUserName());
        //数据来源
        uploadData.setDataSource(DATASOURCE);
        return FPYUtils.noticeArchive(this.noticeUrl, uploadData);
    }

    /**
     * Sends the item as given to uploadUrl. Unlike reverse and sendNotice, it does not set
     * archivist or data source, so the generator must already have filled what the upload needs.
     */
    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        return FPYUtils.upload(this.uploadUrl, uploadData);
    }

    /**
     * Dispatches on the description type to one generator. Both cash and bank journal report types
     * share the journal report generator. Any type without a case returns null, so callers have to
     * handle a null item.
     */
    @Override
    public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        // 根据描述类型生成不同的包
        switch (descriptType) {
            case COMMON_BILL:
                return generateCommonBillXMLFile(context, data);
            case VOUCHER:
                return generateVoucherXMLFile(context, data);
            // 会计凭证关联单据
            case VOUCHER_REF:
                return generateVoucherRefXMLFile(context, data);
            // 会计凭证关联附件（电子回单）
            case RECEIPT_TYPE:
                return generateReceiptXMLFile(context, data);
            case FA_CARD:
                return generateFacardXMLFile(context, data);
            case GENERAL_LEDGER:
                return generateGeneralXMLFile(context, data);
            case SUBSIDIARY_LEDGER:
                return generateSubsidiaryXMLFile(context, data);
            case CAS_CASHJOURNALFORMRPT:
            case CAS_BANKJOURNALFORMRPT:
                return generateCasRptXMLFile(context, data);
            case REPORT_FORM:
                return generateMRptXMLFile(context, data);
            case TAX_DATA:// 报税归档
                return generateTaxXMLFile(context, data);
            case ELEC_DATA:// 银行回单归档
                return generateElecXMLFile(context, data);
            default:
                return null;
        }
    }

    /**
     * 生成日记账报表的xml描述文件
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateCasRptXMLFile(ArchiveContext context, ContextData contextData) {
        // Journal report XML is built from the output data's description, row maps and flag. The
        // billids map reuses the general ledger builder, so every sub-package is keyed by its
        // billid and named by org, period and bill name.
        CasRptOutputData outputData = contextData.getCasRptOutputData();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlStr;
        try {
            xmlStr = FPYXmlUtils.createCasRptXml(outputData.getDesc(), 
                    outputData.getXmlInfos(), outputData.getFlag());
        } catch (Exception e) {
            // The bill type and the full stack trace go into both the log line and the localized
            // KDBizException, so a single failed report aborts the whole description build.
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}",
                    context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]), 
            		context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        fileUploadItem.setFilebase64(xmlStr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileName(outputData.getDesc() + ".xml");
        // The helper returns Base64 text. It is decoded back to raw bytes so the MD5 matches the
        // actual XML file content rather than its encoded form.
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlStr)));
        fileUploadItem.setBillidsMap(getGeneralBillidsMap(outputData.getXmlInfos(), billName));
        return fileUploadItem;

    }

    /**
     * 生成单据类型的xml描述文件
     */
    private FileUploadItem generateCommonBillXMLFile(ArchiveContext context, ContextData contextData) {
        // All inputs for a common bill package come from the same CommonBillOutputData, whose
        // FileUploadItem is filled and returned rather than a new item being created.
        Map<?, List<Attach>> attachMap = contextData.getCommonBillOutputData().getAttachMap();
        List<Bill> billList = contextData.getCommonBillOutputData().getBillList();
        Map<Object, FileDesc> billFileMap = contextData.getCommonBillOutputData().getBillFileMap();
        Map<String, Object> imageMap = contextData.getCommonBillOutputData().getImageMap();
        // The flag comes from whether this run is a reversal and is embedded into the XML so the
        // archive service can tell an archive from an un-archive.
        String flag = LogicUtils.getFlag(context.getIsReverse());
        String billName = LogicUtils.getBillName(context.getBillType());
        FileUploadItem fileUploadItem = contextData.getCommonBillOutputData().getFileUploadItem();
        // The current data provider reports which of the context ids are already filed. That set
        // goes into the XML builder so filed bills can be handled differently.
        Set<?> filingIds = DataProviderFactory.getCurrentDataProvider().getFilingIds(context.getBillType(),
                context.getIds());
        // The first bill supplies the org name and date used in the file name, so billList must
        // hold at least one bill. An empty list throws IndexOutOfBoundsException here.
        Bill bill = billList.get(0);
        String orgName = bill.getOrgName();
        String dateStr = DateUtil.getShortStr(bill.getDate());
        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createCommonBillXml(context, billList, billFileMap, billName, attachMap, imageMap,
                    context.getBillType(), flag, filingIds);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_0", "fi-aef-common", new Object[0]),
            		billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The localized pattern wraps the org name followed by the short date string. The batch
        // code is appended afterwards so names from different batches do not collide.
        String desc = String.format(ResManager.loadKDString("%s单据", "FPYDocumentServerHandler_1", "fi-aef-common", new Object[0]), orgName + dateStr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFilebase64(xmlstr);
        // Business type is derived from the bill type with false as the second argument, unlike
        // the other generators, which write a fixed numeric code.
        fileUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(context.getBillType(), false));
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getCommonBillidsMap(billList, context.getBillType(), billName));
        return fileUploadItem;
    }

    /**
     * 通用单据-获取每个子包所对应的单据ID
     *
     * @param billList
     * @param billType
     * @return
     */
    private Map<String, String> getCommonBillidsMap(List<Bill> billList, String billType, String billName) {
        // Keys join id, bill type and id, with ap_finapbill written as ap_invoice. For example,
        // bill 100 of type ap_finapbill gives key 100.ap_invoice_100 and value billName plus its
        // bill number. Two bills with the same id make Collectors.toMap throw
        // IllegalStateException.
        return billList.stream()
                .collect(Collectors.toMap(
                        bill -> bill.getBillId() + "." + ("ap_finapbill".equals(billType) ? "ap_invoice" : billType)
                                + "_" + bill.getBillId().toString(),
                        bill -> billName + bill.getBillNo()));
    }

    /**
     * 生成明细账的xml描述文件
     */
    private FileUploadItem generateSubsidiaryXMLFile(ArchiveContext context, ContextData contextData) {
        // Subsidiary ledger XML is driven by the output data's description, row maps and flag. The
        // row maps also feed the billids map below.
        SubledgerOutputData outputData = contextData.getSubledgerOutputData();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createSubledgerXml(outputData.getXmlDesc(), outputData.getXmlInfos(),
                    outputData.getFlag(), "gl_rpt_subledger".equals(context.getBillType()));
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}",outputData.getBillName(), ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]),
                    outputData.getBillName(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        // The file name comes from the output data's separate file description, not from the XML
        // description used inside the document.
        fileUploadItem.setFileName(outputData.getXmlFileDesc() + ".xml");
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getSubsidiaryBillidsMap(outputData.getXmlInfos(), billName));
        return fileUploadItem;
    }

    /**
     * 获取明细账-每个子包所对应的单据ID
     *
     * @param xmlList
     * @param billName
     * @return
     */
    private Map<String, String> getSubsidiaryBillidsMap(List<Map<String, String>> xmlList, String billName) {
        // Each row map contributes one entry keyed by its billid repeated around a dot. For
        // example, billid 5 with org A, period P, bill name N and subject 1001 gives 5.5 mapped to
        // AP N1001. Rows sharing a billid overwrite each other.
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());
        for (Map<String, String> map : xmlList) {
            // Missing keys in a row are not checked; a missing billid yields the text null.null,
            // because string concatenation renders null as null.
            billidsMap.put(map.get("billid") + "." + map.get("billid"),
                    map.get("voucherorgname") + map.get("periodname") + billName + map.get("subjno"));
        }
        return billidsMap;
    }

    /**
     * 生成总账的xml描述文件
     *
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateGeneralXMLFile(ArchiveContext context, ContextData contextData) {
        // General ledger uses the item from GeneralledgerOutputData and builds XML from its
        // description, row maps and flag.
        GeneralledgerOutputData generalledgerOutputData = contextData.getGeneralledgerOutputData();
        FileUploadItem fileUploadItem = generalledgerOutputData.getFileUploadItem();
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createGeneralledgerXml(generalledgerOutputData.getDesc(),
                    generalledgerOutputData.getXmlInfos(), generalledgerOutputData.getFlag());
        } catch (Exception e) {
            // The log line uses the raw bill type, while the thrown message uses the shared
            // localized pattern with the same arguments.
            logger.error(String.format("创建%1$sxml描述失败{%2$s}。", context.getBillType(),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]),
            		context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileName(generalledgerOutputData.getDesc() + ".xml");
        // Besides the Base64 text, the decoded bytes are stored on the item, so the bytes and the
        // MD5 come from the same decoding of xmlstr.
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getGeneralBillidsMap(generalledgerOutputData.getXmlInfos(), billName));
        return fileUploadItem;
    }

    /**
     * 获取总账-每个子包所对应的单据ID
     *
     * @param xmlList
     * @param billName
     * @return
     */
    private Map<String, String> getGeneralBillidsMap(List<Map<String, String>> xmlList, String billName) {
        // Same keying as the subsidiary ledger map, billid.billid, but the name is only org,
        // period and bill name, without a subject number. Rows with the same billid collapse into
        // one entry.
        Map<String, String> billidsMap = new HashMap<>(xmlList.size());
        for (Map<String, String> map : xmlList) {
            billidsMap.put(map.get("billid") + "." + map.get("billid"),
                    map.get("voucherorgname") + map.get("periodname") + billName);
        }
        return billidsMap;
    }

    /**
     * 生成卡片与凭证关联单据的xml描述文件
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateFacardXMLFile(ArchiveContext context, ContextData contextData) {
        // Fixed-asset card data comes from the card output data, including the ids that previously
        // failed. Those failed ids are handed to the XML builder with the bills, attachments and
        // file descriptors.
        Map<Object, List<Attach>> attachMap = contextData.getFacardOutputData().getAttachMap();
        List<Bill> billList = contextData.getFacardOutputData().getBillList();
        Map<Object, FileDesc> billFileMap = contextData.getFacardOutputData().getBillFileMap();
        Set<Object> errIds = contextData.getFacardOutputData().getErrIds();
        String billName = contextData.getFacardOutputData().getBillName();
        String flag = LogicUtils.getFlag(context.getIsReverse());
        String description = contextData.getFacardOutputData().getDescription();
        String xmlFileName = contextData.getFacardOutputData().getXmlFileName();
        String xmlstr = "";
        // The description and the reversal flag are computed outside the builder. The card output
        // data supplies the description, while the flag follows the context's reversal state.
        try {
            xmlstr = FPYXmlUtils.createFacardfinXml(context, billList, description, billFileMap, attachMap, flag,
                    errIds);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的关联单据xml描述失败{%2$s}。", "FPYDocumentServerHandler_3", "fi-aef-common", new Object[0]),
            		billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }

        FileUploadItem fileUploadItem = contextData.getFacardOutputData().getFileUploadItem();
        fileUploadItem.setFilebase64(xmlstr);
        // Card packages always carry business type 7, whatever the bill type in the context.
        fileUploadItem.setBusinessType(7);
        fileUploadItem.setBatchCode(context.getBatchcode());
        // The card output data supplies the base file name, and the batch code is appended before
        // the .xml suffix.
        fileUploadItem.setFileName(xmlFileName + context.getBatchcode() + ".xml");
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getFacardBillidsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * 固定资产卡片与凭证关联
     * @param billList
     * @param billName
     * @return
     */
    private Map<String, String> getFacardBillidsMap(List<Bill> billList, String billName) {
        // Keys are billId.billId with no bill type part. For example, card 12 numbered C3 maps
        // 12.12 to billName plus C3. Duplicate ids make toMap throw IllegalStateException.
        return billList.stream()
                .collect(Collectors.toMap(bill -> bill.getBillId() + "." + bill.getBillId().toString(),
                        bill -> billName + bill.getBillNo()));
    }

    /**
     * 生成会计凭证关联附件（电子回单）的xml
     *
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateReceiptXMLFile(ArchiveContext context, ContextData contextData) {
        // Receipt data travels in the untyped otherData map under fixed keys. Each cast below
        // assumes the provider stored that exact type, otherwise a ClassCastException occurs
        // before the try block.
        Map<String, Object> otherData = contextData.getOtherData();
    	FileUploadItem fileUploadItem = contextData.getVoucherOutputData().getFileUploadItem();
        // Receipt rows are looked up by receipt id, both for the XML and for the billids map, so
        // they must be keyed by the receipt's own id.
        Map<Long, DynamicObject> receiptDys = (Map) otherData.get("receiptDys");
        Map<String, Set<Long>> isreceiptBilltypeAndIds = (Map) otherData.get("isreceiptBilltypeAndIds");
        Map<String, Map<Long, Set<Long>>> receiptIdMap = (Map) otherData.get("receiptIdMap");
        Map<String, Object> imageMap = (Map) otherData.get("imageMap");
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = (Map) otherData.get("billAndRefvoucherIds");
        String flag = (String) otherData.get("flag");
        Map<Long, String> recIdUrlMap = (Map) otherData.get("recIdUrlMap");
        String period = (String) otherData.get("period");
        String accountBookNo = (String) otherData.get("accountBookNo");
        // The bill name always comes from bei_elecreceipt, not from the context's bill type,
        // because the entries in this package are receipts.
        String billName = LogicUtils.getBillName("bei_elecreceipt");
        // Unlike the other generators, the try block covers building the name, the item fields and
        // the billids map, so a failure in any of them becomes a KDBizException.
        try {
            String xmlstr = FPYXmlUtils.createElecreceiptXml(receiptDys, isreceiptBilltypeAndIds, receiptIdMap, imageMap,
                    billAndRefvoucherIds, flag, recIdUrlMap);
            // For example, account book B01, period P1 and batch X9 give the file name
            // bankReturn_B01_P1_X9.xml.
            String desc = "bankReturn_" + accountBookNo + "_" + period + "_" + context.getBatchcode()
                    + ".xml";
            fileUploadItem.setFilebase64(xmlstr);
            // Receipt packages use the fixed business type 13 and reuse the item held by the
            // voucher output data.
            fileUploadItem.setBusinessType(13);
            fileUploadItem.setFileName(desc);
            fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
            fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
            fileUploadItem.setBatchCode(context.getBatchcode());
            fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
            fileUploadItem.setBillidsMap(getReceiptBillidsMap(receiptDys, isreceiptBilltypeAndIds, receiptIdMap, billName));
            return fileUploadItem;
        } catch (Exception e) {
            logger.error(String.format("创建电子回单的xml描述失败{%1$s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建电子回单的xml描述失败,%1$s。", "FPYDocumentServerHandler_5", "fi-aef-common", new Object[0]),
            		ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
    }

    /**
     * 
     * @param receiptDys 电子回单分录
     * @param refBilltypeAndIds 关联回单的单据类型和单据Ids
     * @param receiptIdMap 单据关联的回单ID
     * @param billName
     * @return
     */
    private Map<String, String> getReceiptBillidsMap(Map<Long, DynamicObject> receiptDys,
            Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap, String billName) {
        // Walks each bill type and bill that references receipts, then collects the receipts
        // linked to that bill.
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
            String billType = billReceipt.getKey();
            Set<Long> billList = billReceipt.getValue();
            for (Long billId : billList) {
                Set<Long> receiptIds = new HashSet<>();
                // When the bill type is known but the bill has no entry, get returns null and the
                // next check skips it. A bill type missing from receiptIdMap leaves the empty set,
                // which is skipped too.
                if (receiptIdMap.containsKey(billType)) {
                    receiptIds = receiptIdMap.get(billType).get(billId);
                }
                if (receiptIds == null || receiptIds.size() <= 0) {
                    continue;
                }
                for (Long receiptId : receiptIds) {
                    // Receipt ids with no loaded row are skipped. The key is the receipt id
                    // repeated, for example 42.42 mapped to billName plus receipt number R1, so a
                    // receipt shared by several bills yields one entry.
                    DynamicObject dyo = receiptDys.get(receiptId);
                    if(dyo != null){
                        billidsMap.put(dyo.get("id") + "." + dyo.get("id").toString(),
                                billName + dyo.getString("receiptno"));
                    }
                }
            }

        }
        return billidsMap;
    }

    /**
     * 生成会计凭证关联单据的xml
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateVoucherRefXMLFile(ArchiveContext context, ContextData contextData) {
    	// Voucher-related bills reuse the voucher output data's item. Everything else comes from
    	// otherData, so those keys have to be present with the expected types.
    	FileUploadItem fileUploadItem = contextData.getVoucherOutputData().getFileUploadItem();
    	Map<String, Object> otherData = contextData.getOtherData();
        Map<String, List<BillInfo>> linkUpBillInfos = (Map) otherData.get("linkUpBillInfos");
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = (Map) otherData.get("billAndRefvoucherIds");
        Map<Long, List<Attach>> refAttachMap = (Map) otherData.get("refAttachMap");
        Map<String, Object> imageMap = (Map) otherData.get("imageMap");
        String accountBookNo = (String) otherData.get("accountBookNo");
        String accountBookName = (String) otherData.get("accountBookName");
        String period = (String) otherData.get("period");
        String flag = (String) otherData.get("flag");
        Map<String, Set<Object>> errRefBills = (Map) otherData.get("errRefBills");
        // Maps each linked bill type to its display name once, so the billids loop does not
        // resolve names per bill. Keys of a map are already unique, so distinct removes nothing.
        Map<String, String> billTypeAndNameMap = linkUpBillInfos.keySet().stream().distinct()
                .collect(Collectors.toMap(billType -> billType, LogicUtils::getBillName));
        Map<Long, BillInfo> voucherInfoMap = (Map) otherData.get("voucherInfoMap");
        String xmlstr = "";
        try {
            // The builder receives the failed related bills so it can leave them out, and the
            // billids map drops the same set, keeping the XML and the map consistent.
            xmlstr = FPYXmlUtils.createVoucherRefBillXml(linkUpBillInfos, billAndRefvoucherIds, refAttachMap, imageMap,
                    accountBookNo, accountBookName, period, flag, errRefBills, voucherInfoMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", context.getBillType(),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的关联单据xml描述失败{%2$s}。", "FPYDocumentServerHandler_3", "fi-aef-common", new Object[0]),
                    context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // For example, account book B01, period P1 and batch X9 give refbill_B01_P1_X9.xml. The
        // business type written for this package is the fixed value 4.
        String desc = "refbill_" + accountBookNo + "_" + period + "_" + context.getBatchcode() + ".xml";
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBusinessType(4);
        fileUploadItem.setFileName(desc);
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getVoucherRefBillidsMap(linkUpBillInfos, errRefBills, billTypeAndNameMap));
        return fileUploadItem;
    }

    /**
     * 会计凭证关联单据-获取每个子包所对应的单据ID
     *
     * @param linkUpBillInfos
     * @return
     */
    private Map<String, String> getVoucherRefBillidsMap(Map<String, List<BillInfo>> linkUpBillInfos,
            Map<String, Set<Object>> errRefBills, Map<String, String> billTypeAndNameMap) {
        // Builds one entry per linked bill, keyed by id, bill type and id, and named by the type's
        // display name plus the bill number.
        Map<String, String> billidsMap = new HashMap<>(16);
        for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            String billType = linkUpBillInfo.getKey();
            String billName = billTypeAndNameMap.get(billType);
            List<BillInfo> list = linkUpBillInfo.getValue();
            for (BillInfo billInfo : list) {
                // A bill is skipped only when its type has a non-empty error set that contains its
                // id. A null errRefBills map or a missing type keeps every bill.
                if (errRefBills != null && errRefBills.get(billType) != null && errRefBills.get(billType).size() > 0
                        && errRefBills.get(billType).contains(billInfo.getBillId())) {
                    continue;
                }

                // ap_finapbill entries are keyed as ap_invoice, the same substitution used for
                // common bills. For example, bill 9 gives 9.ap_invoice_9, while a bill 9 of type T
                // gives 9.T_9.
                if ("ap_finapbill".equals(billType)) {
                    billidsMap.put(billInfo.getBillId() + ".ap_invoice_" + billInfo.getBillId().toString(),
                            billName + billInfo.getBillNo());
                } else {
                    billidsMap.put(billInfo.getBillId() + "." + billType + "_" + billInfo.getBillId().toString(),
                            billName + billInfo.getBillNo());
                }
            }
        }
        return billidsMap;
    }

    /**
     * 生成会计凭证的xml描述文件
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateVoucherXMLFile(ArchiveContext context, ContextData contextData) {
        // Voucher packages start from the voucher output data, but only bills whose id is in the
        // context's needArchiveIds are kept. The filtered list feeds both the XML and the billids
        // map.
        FileUploadItem fileUploadItem = contextData.getVoucherOutputData().getFileUploadItem();
        List<Bill> billList = contextData.getVoucherOutputData().getBillList();
        Set<Long> needArchiveIds = context.getNeedArchiveIds();
        billList = billList.stream().filter(bill -> needArchiveIds.contains(bill.getBillId()))
                .collect(Collectors.toList());
        Map<Long, List<Attach>> attachMap = contextData.getVoucherOutputData().getAttachMap();
        Map<String, Object> otherData = contextData.getOtherData();
        String xmlDesc = (String) otherData.get("xmlDesc");
        // XBRL files are merged into the voucher attachment map, which changes that shared map.
        // For a voucher id present in both maps, putAll replaces the existing attachment list with
        // the XBRL one. A missing xbrlFileMap entry causes a NullPointerException at isEmpty.
        Map<Long, List<Attach>> xbrlMap = (Map) otherData.get("xbrlFileMap");
        if (!xbrlMap.isEmpty()) {
            attachMap.putAll(xbrlMap);
        }
        Map<Long, Map<String, Set<Long>>> linkUpBills = (Map) otherData.get("linkUpBills");
        Map<Object, FileDesc> voucherFileMap = contextData.getVoucherOutputData().getBillFileMap();
        Set<String> refBillTypes = (Set) otherData.get("refBillTypes");
        String flag = (String) otherData.get("flag");
        Map<Long, Set<String>> voucherInvoiceMap = (Map) otherData.get("voucherInvoiceMap");
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            // External invoice JSON is looked up for all needArchiveIds, not just the filtered
            // bills, and the lookup sits inside the try so its failures are wrapped like XML
            // errors.
            HashMap<Long, JSONArray> extInvoiceMap = ElecreceiptUtils.findExtInvoiceJson(new ArrayList<>(needArchiveIds));
            xmlstr = FPYXmlUtils.createBatchVoucherXml(xmlDesc, billList, attachMap, linkUpBills, voucherFileMap,
                    refBillTypes, flag, voucherInvoiceMap, extInvoiceMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}。", context.getBillType(),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]),
                    context.getBillType(), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        fileUploadItem.setFilebase64(xmlstr);
        // Voucher packages use business type 1, and their file name is taken as-is from
        // otherData's desc entry with no batch code appended.
        fileUploadItem.setBusinessType(1);
        fileUploadItem.setFileName((String) otherData.get("desc"));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getVoucherBillIdsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * 会计凭证-获取每个子包所对应的单据ID
     *
     * @param billList
     * @return
     */
    private Map<String, String> getVoucherBillIdsMap(List<Bill> billList, String billName) {
        // Voucher entries join the id, the literal gl_voucher and the id again. For example,
        // voucher 7 with number V1 gives key 7.gl_voucher7 mapped to billName plus V1.
        Map<String, String> billIdsMap = new HashMap<>(16);
        for (Bill bill : billList) {
            // 会计凭证编码：“gl_voucher”
            Long id = (Long) bill.getBillId();
            billIdsMap.put(id + "." + "gl_voucher" + id.toString(), billName + bill.getBillNo());
        }
        return billIdsMap;
    }

    /**
     * 合并报表生成xml文件
     *
     * @return
     */
    private FileUploadItem generateMRptXMLFile(ArchiveContext context, ContextData contextData) {
        // Consolidated reports are described from three maps that share the same report keys: org
        // text, report name and report URL.
        ReportFormOutputData outputData = contextData.getReportFormOutputData();
        Map<String, String> rptGetOrgMap = outputData.getRptGetOrgMap();
        Map<String, String> rptGetNameMap = outputData.getRptGetNameMap();
        Map<String, String> rptUrlMap = outputData.getRptUrlMap();
        FileUploadItem fileUploadItem = outputData.getFileUploadItem();
        String flag = LogicUtils.getFlag(context.getIsReverse());
        String bcmperiodJson = context.getBcmperiodJson();
        // The context holds the period map as a Base64-serialized object. It is deserialized and
        // cast without a check, then looked up with the report's period id to get the period name.
        Map<Long, String> bcmPeriodMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(bcmperiodJson);
        String bcmperiodName = bcmPeriodMap.get(outputData.getBcmperiod());
        // The first key of rptUrlMap supplies the account book and the file name. Which key comes
        // first depends on the map's iteration order, and an empty map throws
        // NoSuchElementException.
        String uniqueKey = rptUrlMap.keySet().iterator().next();
        String base64 = "";
        // 报表场景类型，决定生成哪种xml
        String bcmsceneType = context.getBcmsceneType();
        String bcmfyName = context.getBcmfyName();
        // 依据不同的类型，生成不同的xml
        int fpyBusinessType = 0;
        Map<Long, String> rptTypeMap = outputData.getRptTypeMap();
        // The file type for this period comes from rptTypeMap and falls back to .pdf when the
        // period has no entry.
        String type = rptTypeMap.getOrDefault(outputData.getBcmperiod(), ".pdf");
        // The scene type decides both the XML builder and the business type: MRpt gives 10, QRpt
        // 11 and ARpt 12. Any other value leaves both at their initial values, and a null scene
        // type throws NullPointerException in the String switch.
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
            default:
                break;
        }
        // The org value for the first key is split on underscores: the part before the first
        // underscore becomes the account book name and the second part the number. For example,
        // OrgA_001 gives name OrgA and number 001, and a value without an underscore throws
        // ArrayIndexOutOfBoundsException.
        LogUtil.printLog(logger, ResManager.loadKDString("rptGetOrgMap {} rptGetNameMap {}  rptUrlMap {}", "FPYDocumentServerHandler_8", "fi-aef-common", new Object[0]),
                rptGetOrgMap, rptGetNameMap, rptUrlMap);
        // 封装压缩包文件信息
        fileUploadItem.setAccountBookNo(rptGetOrgMap.get(uniqueKey).split("_")[1]);
        fileUploadItem.setAccountBookName(rptGetOrgMap.get(uniqueKey).split("_")[0]);
        // The period on the item is rebuilt from the fiscal year name and the period name rather
        // than read from the context.
        fileUploadItem.setPeriod(CreateXmlUtil.bulidRptPeriod(bcmfyName, bcmperiodName));
        fileUploadItem.setFilebase64(base64);
        fileUploadItem.setBusinessType(fpyBusinessType);
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(base64));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(base64)));
        // The localized pattern receives the first report key joined to the batch code, plus the
        // .xml suffix as its second argument.
        fileUploadItem.setFileName(String.format(ResManager.loadKDString("%1$s合并报表%2$s", "FPYDocumentServerHandler_9", "fi-aef-common", new Object[0]),
                uniqueKey + "_" + context.getBatchcode(), ".xml"));
        fileUploadItem.setBillidsMap(getMRptBillidsMap(rptUrlMap, rptGetNameMap, rptGetOrgMap, bcmfyName, bcmperiodName));
        return fileUploadItem;
    }

    /**
     * 合并报表-获取每个子包所对应的单据ID
     * 
     * @param rptUrlMap
     * @param rptGetNameMap
     * @param rptGetOrgMap
     * @param bcmfyName
     * @param bcmperiodName
     * @return
     */
    private Map<String, String> getMRptBillidsMap(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
            Map<String, String> rptGetOrgMap, String bcmfyName, String bcmperiodName) {
        // Builds one entry per report whose URL is not blank. Reports without a URL are left out
        // of the billids map.
        Map<String, String> billidsMap = new HashMap<>(16);
        // rptUrlEntry-报表url
        for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptUrlEntry.getKey();
            String allUrl = rptUrlEntry.getValue();
            if (StringUtils.isBlank(allUrl)) {
                continue;
            }
            // The bill id is the third underscore-separated part of the report key. For example,
            // key a_b_123 gives 123 and the entry key 123.123. Keys with fewer than three parts
            // throw ArrayIndexOutOfBoundsException.
            String billid = rptAllUrlKey.split("_")[2];
            // A missing org or report name becomes the literal text null in the display name
            // instead of throwing, so the entry is still written.
            String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
                    : rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
            String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
            billidsMap.put(billid + "." + billid,
                    voucherorgname + bcmfyName + bcmperiodName + reporttype);
        }
        return billidsMap;
    }

    /**
     * 生成税务单据的xml描述文件
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateTaxXMLFile(ArchiveContext context, ContextData contextData) {
        // Tax archives read their settings from the extMap entry in otherData. Its billname,
        // orgName, billtype, taxarchivedata, needArchiveIds and declareList values drive the XML,
        // file name and billids map.
        Map<String, Object> otherData = contextData.getOtherData();
        FileUploadItem fileUploadItem = contextData.getTaxBillOutputData().getFileUploadItem();
        List<Bill> billList = contextData.getTaxBillOutputData().getBillList();
        Map<String, Object> extMap = (Map) otherData.get("extMap");
        String billName = LogicUtils.getBillName(context.getBillType());
        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createTaxBillXml(billList, contextData.getTaxBillOutputData().getBillFileMap(),
                    contextData.getTaxBillOutputData().getAttachMap(), extMap);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s税务单据xml描述失败{%2$s}。", extMap.get("billname"),
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]),
                    extMap.get("billname"), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The file name combines org name, the period already set on the item and the batch code
        // inside the localized tax pattern. Tax packages use the fixed business type 16.
        String desc = String.format(ResManager.loadKDString("%s税务单据", "FPYDocumentServerHandler_11", "fi-aef-common", new Object[0]),
                extMap.get("orgName") + "_" + fileUploadItem.getPeriod() + "_");
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBusinessType(16);
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        fileUploadItem.setBatchCode(context.getBatchcode());
        fileUploadItem.setFileBytes(Base64.getDecoder().decode(xmlstr));
        fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(Base64.getDecoder().decode(xmlstr)));
        fileUploadItem.setBillidsMap(getTaxBillidsMap(billList, extMap, billName));
        return fileUploadItem;
    }

    /**
     * 税务归档-获取每个子包所对应的单据ID
     *
     * @param list
     * @param extMap
     * @return
     */
    private Map<String, String> getTaxBillidsMap(List<Bill> list, Map<String, Object> extMap, String billName) {
        // Which entries are produced depends on taxarchivedata: bill draws from the bill list,
        // tccit from declareList, and any other value returns an empty map.
        Map<String, String> billidsMap = new HashMap<>(16);
        if ("bill".equals(extMap.get("taxarchivedata"))) {
            Set<Long> needArchiveIds = (Set<Long>) extMap.get("needArchiveIds");
            for (Bill bill : list) {
                // A null or empty needArchiveIds keeps every bill, otherwise only listed ids are
                // kept. For example, bill 3 of bill type T gives 3.T_3.
                if (needArchiveIds == null || needArchiveIds.size() <= 0 || needArchiveIds.contains(bill.getBillId())) {
                    billidsMap.put(bill.getBillId() + "." + extMap.get("billtype") + "_" + bill.getBillId(),
                                billName + bill.getBillNo());
                }
            }
        }
        if ("tccit".equals(extMap.get("taxarchivedata"))) {
            // In tccit mode each declaration map must hold a Long id and a String billno.
            // declareList must be present, otherwise the loop throws NullPointerException.
            List<Map<String, Object>> declareList = (List<Map<String, Object>>) extMap.get("declareList");
            for (Map<String, Object> map : declareList) {
                Long billId = (Long) map.get("id");
                billidsMap.put(billId + "." + extMap.get("billtype") + "_" + billId,
                        billName + (String) map.get("billno"));
            }
        }
        return billidsMap;
    }

    /**
     * 生成银行回单单据的xml描述文件
     * 
     * @param context
     * @param contextData
     * @return
     */
    private FileUploadItem generateElecXMLFile(ArchiveContext context, ContextData contextData) {
        CommonBillOutputData commonBillOutputData = contextData.getCommonBillOutputData();
        List<Bill> billList = commonBillOutputData.getBillList();
        Map<Object, FileDesc> billFileMap = commonBillOutputData.getBillFileMap();
        // Maps bill id to the file name of its bill file. The keys of billFileMap must be Long, or
        // the cast throws ClassCastException.
        Map<Long, String> billFileNameMap = billFileMap.entrySet().stream()
                .collect(Collectors.toMap(entry -> (Long) entry.getKey(), entry -> entry.getValue().getName()));
        Map<Long, List<Attach>> attachMap = commonBillOutputData.getAttachMap();
        FileUploadItem fileUploadItem = commonBillOutputData.getFileUploadItem();
        Map<String, Object> otherData = contextData.getOtherData();
        String flag = (String) otherData.get("flag");
        String billType = context.getBillType();
        String billName = LogicUtils.getBillName(context.getBillType());
        // With this cast, a bill type whose metadata is not a BillEntityType
        // fails here with ClassCastException.
        BillEntityType bet = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
        String dateField = context.getDateField();
        // The same id filter limits both queries to the bills being archived, so header rows and
        // entry rows cover the same bills.
        QFilter idFilter = new QFilter("id", "in", billList.stream().map(Bill::getBillId).collect(Collectors.toList()));
        String mainOrg = bet.getMainOrg();
        String billnoField = QueryFinanceBillHelper.getBillNo(billType);
        // Selects the header fields under fixed aliases: the context's date field, the main org's
        // id, number and name, the bill number field, and period, currency and bank account
        // fields.
        String selectFileds = "id," + dateField + " datefield," + mainOrg + ".id org," + mainOrg
                + ".number orgnumber," + mainOrg + ".name orgname," + billnoField + " billno,"
                + "period, currency.number currency, accountbankname accountname, accountbank.number accountno";
        // The header DataSet goes unread into the XML builder, which consumes it.
        DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFileds,
                new QFilter[]{idFilter}, null);
        Map<Long, List<DynamicObject>> entryRows = new HashMap<>(16);
        // Entry fields are selected under fixed aliases; the query returns one row per entry, and
        // each row carries its parent bill's id.
        DynamicObjectCollection dyns = QueryServiceHelper.query(billType,
                "id, entryentity.e_bookdate accounttime, entryentity.e_balancedirection tradetype, "
                        + "entryentity.e_debitamount debitamount, entryentity.e_creditamount creditamount, "
                        + "entryentity.e_acctamount accountbalance,entryentity.e_oppositeacct oppositeaccount, "
                        + "entryentity.e_oppositeacctname oppositename, entryentity.e_remark abstract, "
                        + "entryentity.e_sourcedocumentno voucherNum, entryentity.e_bookjournal tradeid",
                new QFilter[]{idFilter});
        // Groups entry rows under their parent bill id so the XML builder can write each bill's
        // entries together.
        for (DynamicObject dynamicObject : dyns) {
            // 按主表划分
            Long pkId = dynamicObject.getLong("id");
            entryRows.computeIfAbsent(pkId, key -> new ArrayList<DynamicObject>()).add(dynamicObject);
        }
        String xmlstr = "";
        try {
            xmlstr = FPYXmlUtils.createElecXml(set, billFileNameMap, billName, attachMap, billType, entryRows, flag);
        } catch (Exception e) {
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}。", billName,
                    ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(
            		ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "FPYDocumentServerHandler_2", "fi-aef-common", new Object[0]),
            		billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // The file name uses the account book name and period already on the item, with the batch
        // code appended. Bank receipt packages use the fixed business type 20.
        String desc = String.format(ResManager.loadKDString("%s单据", "FPYDocumentServerHandler_1", "fi-aef-common", new Object[0]),
                fileUploadItem.getAccountBookName() + fileUploadItem.getPeriod());
        fileUploadItem.setFilebase64(xmlstr);
        fileUploadItem.setBusinessType(20);
        fileUploadItem.setFileName(desc + context.getBatchcode() + ".xml");
        fileUploadItem.setBillidsMap(getElecBillidsMap(billList, billName));
        return fileUploadItem;
    }

    /**
     * 电子回单-获取每个子包所对应的单据ID
     * 
     * @param billList
     * @param billName
     * @return
     */
    private Map<String, String> getElecBillidsMap(List<Bill> billList, String billName) {
        // Keys are the bill id repeated, for example 15.15 mapped to billName plus the bill
        // number. Bill ids must be Long for the cast to succeed.
        Map<String, String> billIdsMap = new HashMap<>(16);
        for (Bill bill : billList) {
            Long id = (Long) bill.getBillId();
            billIdsMap.put(id + "." + id.toString(), billName + bill.getBillNo());
        }
        return billIdsMap;
    }

    /**
     * 执行反归档操作
     * 
     * @param idList
     * @param result
     * @param billEntityType
     * @param option
     * @param threadPoolCash
     * @return
     */
    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result, MainEntityType billEntityType, OperateOption option, ThreadPool threadPoolCash) {
        // The whole reversal of the given ids is delegated to FPYUtils with the caller's result,
        // entity type, options and thread pool, and its result is returned unchanged.
        return FPYUtils.reversalByFPY(idList, result, billEntityType, option, threadPoolCash);
    }

}
