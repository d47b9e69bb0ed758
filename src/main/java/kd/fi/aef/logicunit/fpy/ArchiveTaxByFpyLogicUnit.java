/*
 * Archives tax data to a remote file service in one of two modes, chosen by the "taxarchivedata"
 * value in the archive range report. In "bill" mode it queries the selected bills and uploads a
 * printed PDF for each one. In "tccit" mode it uploads tax declaration temporary files that have
 * not been archived yet, or only lists them when reversing. Failed items are dropped from
 * needArchiveIds and logged as errors. The surviving ids then drive attachment upload, the
 * bill.xml descriptions, saving or reversing the archive records, and the final notice. A single
 * FileUploadItem is mutated and reused across all of these uploads, so each call sends whatever
 * period, file name and content were set on it last.
 */
package kd.fi.aef.logicunit.fpy;

import java.io.IOException;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 税务数据归档
 */
public class ArchiveTaxByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveTaxByFpyLogicUnit.class);

    /**
     * Passed as the query tag and as the caller name to uploadFile, the save and reverse helpers
     * and noticeArchive.
     */
    private static final String CLASS_NAME = "ArchiveTaxByFpyLogicUnit";


    /**
     * Execute.
     */
    @Override
    protected void execute() {
        // The parsed map supplies the mode and, for a forward tccit run, the tax ticket type, the
        // start and end dates and the nxx filter used to find declarations.
        Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(context.getArchiveRangeReport(), Map.class);
        // Collects one tax archive record for each item uploaded on a forward path; saveTaxObjects
        // writes them after the XML upload succeeds.
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        // Error log objects are gathered here and saved in one batch before any early return.
        List<DynamicObject> errDyns = new ArrayList<>(16);

        // Holds the ids that still have to be archived. It is filled from ids, or one declaration
        // at a time, and each failed upload removes its id. The final set is published to the
        // context and controls attachments, the XML content, saving and reversal.
        Set<Long> needArchiveIds = new HashSet<>(16);
        String taxarchivedata = (String) rangeMap.get("taxarchivedata");//归档模式：单据归档还是临时文件
        // Starts with only the archive code and batch code. Bill mode replaces it for each bill
        // and tccit mode sets fields on it, so later XML and notice uploads inherit the last
        // values set.
        FileUploadItem fpyUploadItem = new FileUploadItem(archivesCode, null, null, null, batchCode, 16, null, null);

        // bill.xml所用到的fileName一一对应
        Map<Long, String> billFileNameMap = new HashMap<>(100);
        // The scheme's group id goes into the archive log and its group name goes to the XML
        // builder through extMap.
        DynamicObject dyn = QueryServiceHelper.queryOne("aef_archivescheme", "group, group.name groupname", new QFilter("id", "=", Long.parseLong(schemeId)).toArray());
        Long groupId = dyn.getLong("group");
        String groupname = dyn.getString("groupname");
        Map<String, Object> extMap = new HashMap<>(16);
        extMap.put("groupname", groupname);
        Date date = new Date();
        // Serves as a template for every record: per-item fields are set on it and then
        // getTaxArhieveDynamicObject is called to produce each record.
        ArchiveLogInfo archiveLogInfo = new ArchiveLogInfo(orgId, application, Long.valueOf(schemeId), userId, uploadway, date
                , isReverse, batchCode, billType, null, null, null, context.getReverseReason()
                , null, null, null, null
                , groupId, taxarchivedata, " ");
        // Both data sets are used only in bill mode and are closed in the finally block; in tccit
        // mode they stay null.
        DataSet set = null;
        DataSet xmlSet = null;
        try {
            // Stays empty in bill mode but is still passed to the XML builder.
            List<Map<String, Object>> declareList = new ArrayList<>(16);
            Map<String, List<Map<String, Object>>> periodDacList = new HashMap<>(16);
            // Hold the values from the last bill or from the org lookup, and are later used to
            // build the XML file description.
            String orgNo = "";
            String orgName = "";
            // Keys take the form id.billType_id, for example "10.X_10" for bill 10 of type X, and
            // map to billName followed by the bill number; the map is attached to each XML upload.
            Map<String, String> billidsMap = new HashMap<>();
            if ("bill".equals(taxarchivedata)) {
                //单据归档
                BillEntityType bet = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
                // 获取当前单据主组织字段名
                String mainOrg = bet.getMainOrg();
                // The configured date field becomes the period string and the business and tax
                // period dates of each bill record.
                String dateField = context.getDateField();
                LogUtil.printLog(logger, "tax dateField :{}", dateField);
                String dateStr = "";
                // All requested bills start as pending, and those that fail are removed below.
                needArchiveIds.addAll(ids);
                QFilter idFilter = new QFilter("id", "in", ids);
                // 获取当前单据上单据编号字段名
                String billNoFiled = QueryFinanceBillHelper.getBillNo(billType);
                // The aliases let each row be read by fixed names whatever the bill's own field
                // names are.
                String selectFileds = "id," + dateField + " datefield," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + billNoFiled + " billno";
                set = QueryServiceHelper.queryDataSet("ArchiveOpService.excute", billType, selectFileds, new QFilter[]{idFilter}, null);
                // The loop below consumes set, so an independent copy is kept for
                // createTaxBillXml.
                xmlSet = set.copy();
                while (set.hasNext()) {
                    Row row = set.next();
                    // 单据id
                    Long billId = row.getLong("id");
                    String billNo = row.getString("billno");
                    billidsMap.put(billId + "." + billType + "_" + billId.toString(), billName + billNo);
                    // 获取每一张单据的文件名
                    orgNo = row.getString("orgnumber");
                    orgName = row.getString("orgname");
                    // Only the last row's date survives the loop in dateStr.
                    dateStr = DateUtil.getShortStr(row.getDate("datefield"));
                    String fileName = billType + "_" + billId + ".pdf";
                    billFileNameMap.put(billId, fileName);
                    // For "2", the item is rebuilt without a PDF upload or an archive record, and
                    // the id stays pending for the reversal steps.
                    if ("2".equals(isReverse)) {
                        fpyUploadItem = new FileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, 16, fileName, null);
                    } else {
                        List<Object> pks = new ArrayList<>(2);
                        pks.add(row.get("id"));
                        try {
                            // 获取打印模板pdf地址
                            String pdfUrl = null;
                            // A configured print sample applies one print id and type to every
                            // bill; otherwise the bill must have its own entry in
                            // billIdAndPrintIdMap.
                            if (StringUtils.isNotBlank(printSample)) {
                                pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);//获取打印文件访问URL地址
                            } else {
                                if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(row.get("id")))) {
                                    // 获取 打印样式ID 打印样式类型
                                    PrintIdandType printIdandType = billIdAndPrintIdMap.get(row.get("id"));
                                    LogUtil.printLog(logger, "printIdandType{} ", printIdandType);
                                    pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm",
                                            printIdandType.getPrintType());//获取打印文件访问URL地址
                                } else {
                                    // A bill without a usable print template is skipped: it gets
                                    // an error log and no upload or record.
                                    needArchiveIds.remove(billId);
                                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveTaxBillLogicUnit_0", "fi-aef-common"
                                            , new Object[0]), billType, row.getString("billno"));
                                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse
                                            , TraceIdUtil.getCurrentTraceIdString(), errMsg));
                                    continue;
                                }
                            }
                            // The item is built from the PDF URL and uploaded; any failure in
                            // either step goes to the catch, which drops the bill.
                            fpyUploadItem = buildPrintFileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode, 16, fileName, pdfUrl, null, null);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                        } catch (Exception e) {
                            // Removing the id keeps the failed bill out of the XML, the saved
                            // records and the attachment upload.
                            needArchiveIds.remove(billId);
                            // The message names the print id and type that were used: the print sample's,
                            // or the bill's entry in billIdAndPrintIdMap, which is null with a print sample.
                            String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveTaxBillLogicUnit_1", "fi-aef-common"
                                    , new Object[0]), billType, billId, e.getMessage() + "-" + (billIdAndPrintIdMap == null ? printId + "-" + printType
                                            : billIdAndPrintIdMap.get(row.get("id")).getPrintId() + "-" + billIdAndPrintIdMap.get(row.get("id")).getPrintType())
                            );
                            errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse
                                    , TraceIdUtil.getCurrentTraceIdString(), errMsg));
                            logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                            continue;
                        }
                        //上传成功，记录
                        archiveLogInfo.setPeriod(dateStr);
                        archiveLogInfo.setBillid(billId);
                        archiveLogInfo.setBillno(row.getString("billno"));
                        archiveLogInfo.setBillbizdate(row.getDate("datefield"));
                        archiveLogInfo.setSkssqq(row.getDate("datefield"));
                        archiveLogInfo.setSkssqz(row.getDate("datefield"));
                        dynamicObjects.add(SingleArchiveUtil.getTaxArhieveDynamicObject(archiveLogInfo));
                    }
                }
            }

            if ("tccit".equals(taxarchivedata)) {
                // Forward archiving: only declarations not archived before are uploaded.
                if ("1".equals(isReverse)) {
                    //设定查询参数
                    Set<Long> idSet = getHasArchivedIds(context.getUploadWay(), orgId, billType);
                    String ticcttypeId = (String) rangeMap.get("taxticcttype");
                    String startDate = (String) rangeMap.get("startdate");
                    String endDate = (String) rangeMap.get("enddate");
                    String nxxfilter = (String) rangeMap.get("nxxfilter");
                    declareList = ElecreceiptUtils.findTaxcDeclareTempFile(orgId, startDate, endDate, ticcttypeId, nxxfilter);
                    if (declareList != null && declareList.size() > 0) {
                        // The first declaration's period is only a starting value, since each file
                        // overwrites it.
                        fpyUploadItem.setPeriod((String) declareList.get(0).get("period"));
                        // Org number and name come from bos_org and are put on the item as the
                        // account book number and name.
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org",
                                "number,name", new QFilter("id", "=", orgId).toArray());
                        orgNo = dynamicObject.getString("number");
                        orgName = dynamicObject.getString("name");
                        fpyUploadItem.setAccountBookNo(orgNo);
                        fpyUploadItem.setAccountBookName(orgName);
                        for (Map<String, Object> map : declareList) {
                            Long billId = (Long) map.get("id");
                            String billNo = (String) map.get("billno");
                            // Skipped declarations still get an entry here, even though they are
                            // not pending.
                            billidsMap.put(billId + "." + billType + "_" + billId.toString(), billName + billNo);
                            if (!idSet.contains(billId)) {
                                //没有归档过
                                needArchiveIds.add(billId);
                                try {
                                    fpyUploadItem.setFileName((String) map.get("filename"));
                                    fpyUploadItem.setPeriod((String) map.get("period"));
                                    // The temporary file's URL is applied to the item before
                                    // upload.
                                    setTempFileRelatedInfo(fpyUploadItem, (String) map.get("url"));
                                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                                } catch (Exception e) {
                                    needArchiveIds.remove(billId);
                                    String errMsg = String.format(
                                            ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}",
                                                    "ArchiveTaxByFpyLogicUnit_7", "fi-aef-common",
                                                    new Object[0]),
                                            billType, billId, e.getMessage());
                                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId,
                                            Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(),
                                            errMsg));
                                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                                    continue;
                                }
                                // 上传成功,记录暂时文件
                                billFileNameMap.put(billId, (String) map.get("filename"));
                                // 临时文件对应的单据归档数据
                                map.put("taxticcttype", ticcttypeId);//税票种类
                                archiveLogInfo.setOtherdata(SerializationUtils.toJsonString(map));
                                archiveLogInfo.setBillid(billId);
                                archiveLogInfo.setPeriod((String) map.get("period"));
                                archiveLogInfo.setBillno((String) map.get("billno"));
                                // The period is parsed with yyyy-MM and the declaration's start
                                // and end dates with yyyy-MM-dd, giving the business date and the
                                // tax period bounds.
                                archiveLogInfo.setBillbizdate(DateUtil.stringToDate((String) map.get("period"), "yyyy-MM"));
                                archiveLogInfo.setSkssqq(DateUtil.stringToDate((String) map.get("startdate"), "yyyy-MM-dd"));
                                archiveLogInfo.setSkssqz(DateUtil.stringToDate((String) map.get("enddate"), "yyyy-MM-dd"));
                                dynamicObjects.add(SingleArchiveUtil.getTaxArhieveDynamicObject(archiveLogInfo));
                            }
                        }
                    }
                } else {
                    // Reversal: every requested id is pending, the declarations come from the
                    // context's archive range JSON, and nothing is uploaded or recorded here.
                    needArchiveIds.addAll(ids);
                    declareList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(context.getArchiverange(), List.class);
                    if (declareList != null && declareList.size() > 0) {
                        fpyUploadItem.setPeriod((String) declareList.get(0).get("period"));
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org",
                                "number,name", new QFilter("id", "=", orgId).toArray());
                        orgNo = dynamicObject.getString("number");
                        orgName = dynamicObject.getString("name");
                        fpyUploadItem.setAccountBookNo(orgNo);
                        fpyUploadItem.setAccountBookName(orgName);
                        for (Map<String, Object> map : declareList) {
                            Long billId = (Long) map.get("id");
                            String billNo = (String) map.get("billno");
                            billidsMap.put(billId + "." + billType + "_" + billId.toString(), billName + billNo);
                            // File names are mapped so the XML can refer to files that were
                            // already archived.
                            billFileNameMap.put(billId, (String) map.get("filename"));
                        }
                    }
                }
            }
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ","ArchiveMultGlvoucherByFpyLogicUnit_0"
                        , "fi-aef-common", new Object[0]), billType, needArchiveIds.size(), Thread.currentThread().getName());
            //保存错误日志
            if (errDyns.size() > 0) {
                // Errors are saved before the early return so failures are recorded even when
                // nothing is left to archive.
                LogUtil.saveErrorLog(errDyns);
            }

            // The context receives the final set before the return, so callers see an empty set
            // when every item failed.
            context.setNeedArchiveIds(needArchiveIds);
            // With nothing pending, the XML, saving and notice steps are skipped; the finally
            // block still closes the data sets.
            if (needArchiveIds.size() == 0) {
                // 最终上传批次，全部单据无可归档
                return;
            }
            // An empty map is passed to the XML builder when attachments are not uploaded.
            Map<Long, List<Attach>> attachMap = new HashMap<>(16);
            // 附件上传
            if ("1".equals(isNeedAttachFile) && "1".equals(isReverse)) {
                attachMap = SingleArchiveUtil.getIdAndAttacheFiles(billType, needArchiveIds);
                for (Map.Entry<Long, List<Attach>> entry : attachMap.entrySet()) {
                    long billId = entry.getKey().longValue();
                    List<Attach> attaches = entry.getValue();
                    try {
                        if (attaches != null) {
                            for (Attach attach : attaches) {
                                String url = attach.getUrl();
                                // The bill id is prefixed to the attachment name, so bill 10 with
                                // "a.pdf" uploads as "10_a.pdf".
                                fpyUploadItem.setFileName(billId + "_" + attach.getFileName());
                                setAttachmentsRelatedInfo(fpyUploadItem, url);
                                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                            }
                        }
                    } catch (IOException e) {
                        // Unlike a per-bill print failure, an IOException on any attachment aborts
                        // the whole run before any XML is uploaded or any record is saved.
                        logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveTaxByFpyLogicUnit_5",
                                        "fi-aef-common", new Object[0]),
                                billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    }
                }
            }
            // 封装 bill.xml，赋值给 fpyUploadItem 对象
            String xmlstr = "";
            try {
                if ("bill".equals(taxarchivedata)) {
                    // Bill mode writes a single XML for the batch from the copied data set. Its
                    // name uses the last org name and the period currently on fpyUploadItem,
                    // followed by the batch code and ".xml".
                    xmlstr = CreateXmlUtil.createTaxBillXml(taxarchivedata, xmlSet, declareList, billFileNameMap, billName, attachMap, billType, flag, needArchiveIds, extMap);
                    String desc = String.format(ResManager.loadKDString("%s税务单据",
                            "FPYDocumentServerHandler_11", "fi-aef-common", new Object[0]), orgName + "_" + fpyUploadItem.getPeriod() + "_");
                    fpyUploadItem.setFilebase64(xmlstr);
                    fpyUploadItem.setFileName(desc + batchCode + ".xml");
                    fpyUploadItem.setBillidsMap(billidsMap);
                    // The XML uploads pass Boolean.TRUE, while every file upload above passes
                    // Boolean.FALSE.
                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
                }
                if ("tccit".equals(taxarchivedata)) {
                    // Groups the pending declarations by period; declarations that were skipped or
                    // failed are left out.
                    for (Map<String, Object> map : declareList) {
                        if (needArchiveIds.contains(map.get("id"))) {
                            periodDacList.computeIfAbsent((String) map.get("period"), value -> new ArrayList<Map<String, Object>>()).add(map);
                        }
                    }
                    // One XML is uploaded per period; HashMap iteration gives no fixed period
                    // order, so the item ends up with the period of whichever group comes last.
                    for (Map.Entry<String, List<Map<String, Object>>> entry : periodDacList.entrySet()) {
                        String period = entry.getKey();
                        String desc = String.format(ResManager.loadKDString("%s税务单据",
                                "FPYDocumentServerHandler_11", "fi-aef-common", new Object[0]), orgName + "_" + period + "_");

                        List<Map<String, Object>> perioddeclare = entry.getValue();
                        xmlstr = CreateXmlUtil.createTaxBillXml(taxarchivedata, xmlSet, perioddeclare, billFileNameMap, billName, attachMap, billType, flag, needArchiveIds, extMap);
                        // The item's period is updated for each group, and the last one set is the
                        // period that noticeArchive receives.
                        fpyUploadItem.setPeriod(period);
                        fpyUploadItem.setFilebase64(xmlstr);
                        fpyUploadItem.setFileName(desc + batchCode + ".xml");
                        fpyUploadItem.setBillidsMap(billidsMap);
                        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
                    }
                }
            } catch (Exception e) {
                // Any failure while building or uploading an XML aborts the run, so neither the
                // archive records nor the reversal are written.
                logger.error(String.format("归档%1$s单据xml描述失败{%2$s}。", billName, e));
                throw new KDBizException(String.format(
                        ResManager.loadKDString("创建%1$s的关联单据xml描述失败{%2$s}。",
                                "ArchiveCommonBillByFpyLogicUnit_6", "fi-aef-common", new Object[0]),
                        billName, e));

            }

            // 写入归档记录，更新单据支持归档标记
            if ("1".equals(isReverse)) {
                // 正向归档
                saveTaxObjects(CLASS_NAME, dynamicObjects, billName, needArchiveIds, billType);
                // Runs after the tax records are saved and registers the archive configuration
                // under this run's batch code.
                saveArchieveconfig(billType, batchCode, isNeedAttachFile, null);
            } else {
                // 逆向归档
                updateTaxToReserve(CLASS_NAME, needArchiveIds, billType, context.getReverseReason(), batchCode);
                // Reversal deletes the configuration for the batch code held by the context.
                deleteTaxArchieveconfig(billType, context.getBatchcode());
            }
            //上传归档通知接口
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
        } finally {
            // The data sets are released on every exit, including the early return and any thrown
            // exception.
            if (set != null) {
                set.close();
            }
            if (xmlSet != null) {
                xmlSet.close();
            }
        }
    }

    /**
     * Looks up aef_acelre_tax for bill ids with the given upload way, org and bill type and type
     * "1"; the result is empty when none match.
     */
    private Set<Long> getHasArchivedIds(String uploadWay, long orgid, String billtype) {
        Set<Long> ids = new HashSet<>(16);
        final QFilter qFilter = new QFilter("uploadWay", "=", uploadWay);
        final QFilter qFilter1 = new QFilter("type", "=", "1");
        final QFilter qFilter2 = new QFilter("org", "=", orgid);
        final QFilter qFilter3 = new QFilter("billtype", "=", billtype);
        // try-with-resources closes the data set after reading.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CLASS_NAME, "aef_acelre_tax", "billid",
                new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3}, null)) {
            // Duplicate bill ids collapse into one entry in the set.
            for (Row row : dataSet) {
                ids.add(row.getLong("billid"));
            }
        }
        return ids;
    }
}
