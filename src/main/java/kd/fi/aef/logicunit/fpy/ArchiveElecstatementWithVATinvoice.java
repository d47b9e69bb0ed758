/*
 * Archives electronic bank statement bills. For each requested bill id it reads header fields and
 * entry lines, uploads each linked electronic receipt file and its XBRL rendering, and then
 * uploads one XML description of the whole batch. Header rows come from a DataSet whose copy is
 * kept for the XML builder, because the loop consumes the original. Entry rows, receipt JSON and
 * attachment names are gathered into maps keyed by bill id and handed to
 * CreateXmlUtil.createElecXml. When isReverse is "1" it saves archive records, the archive config
 * and invoice-pool data; otherwise it marks records reversed and deletes config and statement
 * data, in one transaction that also sends the archive notice.
 */
package kd.fi.aef.logicunit.fpy;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

public class ArchiveElecstatementWithVATinvoice extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveElecstatementWithVATinvoice.class);
    private static final String CLASS_NAME = "ArchiveElecstatementWithVATinvoice";

    @Override
    protected void execute() {
        BillEntityType bet = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
        String dateField = context.getDateField();
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // Both queries below use this same id filter, so header rows and entry rows cover the same
        // bills.
        QFilter idFilter = new QFilter("id", "in", ids);

        // The org columns of the select list are built from the main-org property named in the
        // bill's metadata, so the aliases org, orgnumber and orgname stay the same for any bill
        // type.
        String mainOrg = bet.getMainOrg();
        //查询单据的源单号
        String billnoField = QueryFinanceBillHelper.getBillNo(billType);

        // 存放查询数据的数据源
        String selectFileds = "id,"
                + dateField + " datefield,"
                + mainOrg + ".id org," + mainOrg + ".number orgnumber,"
                + mainOrg + ".name orgname," + billnoField + " billno,period, " +
                "currency.number currency, accountbankname accountname, accountbank.number accountno";

        // The copy is taken before iteration: the while loop below consumes set, and createElecXml
        // needs the rows again from the start.
        try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFileds, new QFilter[]{idFilter}, null);
             //用于生成xml的DataSet
             DataSet xmlSet = set.copy()) {

            // 存放id对应的附件信息
            Map<Long, List<Attach>> attachMap = new HashMap<>(16);

            // Groups the flattened entry-line rows by bill id; a bill with three entry lines
            // yields a list of three DynamicObjects, in query order.
            Map<Long, List<DynamicObject>> entryRows = new HashMap<>(16);
            DynamicObjectCollection dyns = QueryServiceHelper.query(billType, "id, entryentity.e_bookdate accounttime, " +
                    "entryentity.e_balancedirection tradetype, entryentity.e_debitamount debitamount, " +
                    "entryentity.e_creditamount creditamount, entryentity.e_acctamount accountbalance," +
                    "entryentity.e_oppositeacct oppositeaccount, entryentity.e_oppositeacctname oppositename, " +
                    "entryentity.e_remark abstract, entryentity.e_sourcedocumentno voucherNum, " +
                    "entryentity.e_bookjournal tradeid", new QFilter[]{idFilter});
            // Each entry row puts a new empty attachment list for its bill, so a bill id has a
            // list only if the entry query returned a row for it, and a later row of the same bill
            // replaces the list.
            for (DynamicObject dynamicObject : dyns) {
                Long pkId = dynamicObject.getLong("id");
                List<Attach> attachs = new ArrayList<>();
                attachMap.put(pkId, attachs);

                entryRows.computeIfAbsent(pkId, key -> new ArrayList<>()).add(dynamicObject);
            }
            // One timestamp is shared by every archive record built in this run.
            Date date = new Date();
            // These hold the values of the last header row read; the XML description name and the
            // final upload item use them, and they stay empty when no rows match.
            String orgNo = "";
            String orgName = "";
            String dateStr = "";
            // 保存实物文件名对应的单据id
            Map<Long, String> billFileNameMap = new HashMap<>(100);
            FileUploadItem fpyUploadItem = new FileUploadItem();
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common", new Object[0]), billType, ids.size(), Thread.currentThread().getName());
            Set<Long> needArchiveIds = new HashSet<>(16);

            //查询非发票类的单据配置
            Map<String, DynamicObject> receiptPlgins = getTypeWithReceipt();
            //待保存的发票池数据
            Map<String, Set<DynamicObject>> vatInvoiceMap = new HashMap<>(16);
            //保存单据下的电子回单
            Map<Long, List<JSONObject>> jsonMap = ElecreceiptUtils.findReceiptJson(billType, ids, receiptPlgins,pageId);
            //单据id与单据名称编号的映射
            Map<String, String> billidsMap = new HashMap<>(16);
            // Per bill: register its display name, derive the archive month, upload its receipt
            // files and queue an archive record.
            while (set.hasNext()) {
                Row row = set.next();
                Long billId = row.getLong("id");
                String billNo = row.getString("billno");
                // The key is the id repeated around a dot, e.g. id 1001 gives "1001.1001", mapped
                // to the bill name followed by its number.
                billidsMap.put(billId + "." + billId.toString(), billName + billNo);
                orgNo = row.getString("orgnumber");
                orgName = row.getString("orgname");
                try {
                    // The archive period is month level (yyyy-MM); a date that cannot be formatted
                    // aborts the whole run with a business exception.
                    dateStr = new SimpleDateFormat("yyyy-MM").format(row.getDate("datefield"));
                } catch (Exception e) {
                    logger.error(String.format("%1$s日期字段转换失败{%2$s}。",
                            billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s日期字段转换失败{%2$s}。", "ArchiveCommonBillByFpyLogicUnit_4", "fi-aef-common", new Object[0]),
                            billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                // Business type 20 is used for every upload in this class; this item has no file
                // name and carries only the bill's org and month until a receipt or the XML
                // overwrites its file fields.
                fpyUploadItem = new FileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, 20, null, null);
                List<JSONObject> jsons = new ArrayList<>(16);

                // jsons stays an empty list when the receipt lookup returned nothing at all, and
                // becomes null when the lookup has no entry for this bill; both cases skip the
                // receipt block.
                if (null != jsonMap && jsonMap.size() > 0) {
                    jsons = jsonMap.get(billId);
                }

                List<Attach> attachs = attachMap.get(billId);

                if (null != jsons && jsons.size() > 0) {
                    try {
                        for (JSONObject json : jsons) {
                            String url = json.getString("url");
                            // Receipt files are uploaded and invoice-pool data queued only when
                            // archiving ("1"); in other modes only the attachment names below are
                            // recorded for the XML.
                            if ("1".equals(isReverse)) {
                                //保存实物文件名对应的单据id
                                if (StringUtils.isNotBlank(url)) {
                                    // Only the last non-blank receipt URL of a bill stays in
                                    // billFileNameMap, since each put replaces the previous name.
                                    billFileNameMap.put(billId, ElecreceiptUtils.getFileName(url));
                                    fpyUploadItem = new FileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, 20, ElecreceiptUtils.getFileName(url), null);
                                    setAttachmentsRelatedInfo(fpyUploadItem, url);
                                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                }
                                // The receipt JSON is converted to XBRL of type bkrs and uploaded
                                // as a separate file named with a bill-id prefix, with its MD5
                                // computed from the same bytes.
                                byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bkrs");
                                fpyUploadItem.setFilebase64(toBase64(xbrlData));
                                fpyUploadItem.setFileName(billId + "_" + ContextUtil.createXBRLFilename("bkrs", json));
                                fpyUploadItem.setBusinessType(20);
                                fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
                                fpyUploadItem.setFileBytes(xbrlData);
                                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                //保存json，用于发票建档插入数据
                                json.put("org", row.getLong("org"));
                                json.put("sourcebillno", row.getString("billno"));
                                json.put("tickettype", "bkrs");
                                json.put("billid", billId);
                                insertInvoicePool(vatInvoiceMap, json, "bkrs", null, null, null, null);
                            }
                            // Each receipt adds an attachment entry named like its XBRL file
                            // whatever the mode, so the XML lists the names used for the uploaded
                            // files.
                            Attach attach = new Attach();
                            attach.setFileName(ContextUtil.createXBRLFilename("bkrs", json));
                            attachs.add(attach);
                        }
                    } catch (IOException e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s获取电子对账单文件失败{%2$s}", "ArchiveElecstatementWithVATinvoice_0", "fi-aef-common", new Object[0]), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    }
                }

                // 将归档成功的放入集合中
                needArchiveIds.add(billId);
                //生成归档记录
                dynamicObjects.add(SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId,
                        row, userId, date, uploadway, "1", null, row.getDate("datefield"),
                        null, batchCode));
            }
            // Every bill read from the header query is in this set, none removed, and it is handed
            // to the context before the XML and database steps.
            context.setNeedArchiveIds(needArchiveIds);
            String xmlstr = "";
            try {
                // Uses the untouched copy of the header rows together with the maps built above;
                // any failure is logged and rethrown as a business exception.
                xmlstr = CreateXmlUtil.createElecXml(xmlSet, billFileNameMap, billName, attachMap, billType, entryRows, flag);
            } catch (Exception e) {
                logger.error(String.format("创建%s的单据xml描述失败{%s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的单据xml描述失败{%2$s}", "ArchiveElecstatementWithVATinvoice_2", "fi-aef-common", new Object[0]),
                        billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            String desc = String.format(ResManager.loadKDString("%s单据", "ArchiveElecstatementWithVATinvoice_1", "fi-aef-common", new Object[0]), (orgName + dateStr));
            // The last per-bill upload item is reused for the batch XML, so it keeps the last
            // bill's org and month; this is the only uploadFile call here passed Boolean.TRUE.
            fpyUploadItem.setFilebase64(xmlstr);
            fpyUploadItem.setBusinessType(20);
            fpyUploadItem.setFileName(desc + batchCode + ".xml");
            fpyUploadItem.setBillidsMap(billidsMap);
            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
            // Saving or reversing records, config and invoice data, plus the notice, share one
            // transaction; any exception, including one from the notice, marks it for rollback and
            // is rethrown.
            try (TXHandle txHandle = TX.required(CLASS_NAME)) {
                try {
                    if ("1".equals(isReverse)) {
                        // 单据归档
                        saveDynamicObjects(CLASS_NAME, dynamicObjects, billName, ids, billType);
                        // 更新归档配置
                        saveArchieveconfig(billType, batchCode, isNeedAttachFile, null);
                        saveInvoice(vatInvoiceMap);
                    } else {
                        // Reversal path: records are updated with the context's reverse reason,
                        // then the config for the context batch code and the statement data of the
                        // bills read are deleted.
                        updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(), batchCode);
                        deleteArchieveconfig(billType, context.getBatchcode());
                        deleteBkrs(needArchiveIds);
                    }
                    noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
                } catch (Exception e) {
                    logger.error(e);
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }

    //筛选单据类型
    private Map<String, DynamicObject> getTypeWithReceipt() {
        // Loads every aef_billconfig row whose isinvoice is not "1", keyed by bill type; if two
        // rows share a bill type the later one wins. The map is passed to
        // ElecreceiptUtils.findReceiptJson.
        Map<String, DynamicObject> returnMap = new HashMap<>(16);
        QFilter notInvoiceFilter = new QFilter("isinvoice", "!=", "1");

        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{notInvoiceFilter});
        for (DynamicObject dynamicObject : dyns) {
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }

}
