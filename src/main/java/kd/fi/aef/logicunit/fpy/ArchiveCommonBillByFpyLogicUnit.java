/*
 * Archives a batch of bills of one bill type to an external archive service. For each bill it
 * uploads a print PDF, or for bei_elecstatement each stored receipt file, plus the bill's
 * attachments when requested, and it logs any bill that fails. It then builds one XML description,
 * uploads it with a map of bill keys, saves or reverses archive records, and sends a notice.
 * execute drives the run, getIdAndAttacheFiles groups attachments per bill, and getImgConfig
 * supplies image-system settings for the XML. One FileUploadItem is reused and rewritten for every
 * upload, and needArchiveIds loses each failed bill before it goes back to the context.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.BizParamUtils;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 单据(套打文件+xml描述+附件)归档到fpy
 */
public class ArchiveCommonBillByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveCommonBillByFpyLogicUnit.class);
    /**
     * Passed as a tag to every uploadFile, save and notice call in this unit.
     */
    private static final String CLASS_NAME = "ArchiveCommonBillByFpyLogicUnit";

    @Override
    protected void execute() {
        String dateField = context.getDateField();
        List<DynamicObject> errDyns = new ArrayList<>(16);
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        QFilter idFilter = new QFilter("id", "in", ids);
        // The entity's main-org field is the default, and a per-bill-type archive-org setting
        // overrides it: if the config maps this bill type to field X, the header query reads X.id,
        // X.number and X.name.
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        String mainOrg = type.getMainOrg();
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
        mainOrg = billType2ArchiveOrgCfgFieldMap.get(billType) == null ? mainOrg : billType2ArchiveOrgCfgFieldMap.get(billType);
        // Stays empty for other bill types, so the header select gains nothing; for the two cash
        // types it adds the period number under the alias periodnumber.
        String periodNumberFiled = "";
        if (billType.equals("cas_bankstatement") || billType.equals("cas_balanceadjust")) {
            //银行流水和余额调节表用到期间编码，会计期间用到期间名称
            periodNumberFiled = ",period.number periodnumber";
        }
        // Org and period come from the first id only and are applied to every bill in the batch;
        // an empty id set fails here because iterator().next() throws NoSuchElementException.
        DynamicObject dyn = QueryServiceHelper.queryOne(billType, "id," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + dateField + " period" + periodNumberFiled, new QFilter[]{new QFilter("id", "=", ids.iterator().next())});
        // Not used in the loop; passed on to the XML builder.
        Set<Long> filingIds = SingleArchiveUtil.getFilingIds(billType, ids);
        // getSelectFields names the date field xinghanperiod; this unit and createCommonBillXml read it as period
        String selectFields = ArchiveUtil.getSelectFields(billType, dateField) + "," + dateField + " period";
        // The copy gives the XML builder its own pass over the same rows after the upload loop has
        // consumed set.
        try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveCommonBillByFpyLogicUnit.excute",
                billType, selectFields, new QFilter[]{idFilter}, null);
             DataSet xmlSet = set.copy()) {
            // id对电子回单的url的映射
            Map<Long, List<String>> elecUrlMap = new HashMap<>(16);
            // The query returns one row per URL entry, so a bill with three receipt files gives
            // three rows, grouped here under its id; blank URLs are dropped.
            if ("bei_elecstatement".equals(billType)) {
                // 构建映射
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.elecUrlMap",
                        "bei_elecstatement", "id ,urlentry.e_fileservicepath url", new QFilter[]{idFilter}, null)) {
                    for (Row row : dataSet) {
                        Long id = row.getLong("id");
                        String url = row.getString("url");
                        if (StringUtils.isNotBlank(url)) {
                            elecUrlMap.computeIfAbsent(id, value -> new ArrayList<>()).add(url);
                        }
                    }
                }
            }

            String attachtabJson = context.getAttachtabJson();
            // 获取影像配置
            Map<String, Map<Long, List<String>>> imageNumberMap = SingleArchiveUtil.getImageNumberMap(billType, ids);
            //  获取附件url
            Map<Long, List<Attach>> attachMap = "1".equals(isNeedAttachFile) ? getIdAndAttacheFiles(billType, ids, attachtabJson) : new HashMap<>();
            // One timestamp shared by every archive record of this run.
            Date date = new Date();
            String orgNo = dyn.getString("orgnumber");
            String orgName = dyn.getString("orgname");
            String dateStr;
            // 银行流水和余额调节表用到期间编码，会计期间用到期间名称
            if (billType.equals("cas_bankstatement") || billType.equals("cas_balanceadjust")) {
                dateStr = CreateXmlUtil.dealPeriodNumber(dyn.getString("periodnumber"));
            } else {
                dateStr = DateUtil.getShortStr(dyn.getDate("period"));
            }
            //缓存每一张单据明细附件的名称，更新xml切面时使用
            Map<Long, List<String>> billFileNameMap = new HashMap<>(100);
            // This single item carries archive code, org, period and batch into every upload; only
            // file name, business type and file info change between files.
            FileUploadItem fpyUploadItem = new FileUploadItem(archivesCode, orgNo, orgName, dateStr, batchCode
                    , BusinessTypeUtils.getBusinessType(billType, false), null, null);
            // Starts with every id; print or template failures remove bills, and the final set
            // limits the XML and is stored in the context.
            Set<Long> needArchiveIds = new HashSet<>(16);
            needArchiveIds.addAll(ids);
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common"), billType, ids.size(), Thread.currentThread().getName());
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billnoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
            Map<String, String> billidsMap = new HashMap<>();
            while (set.hasNext()) {
                Row row = set.next();
                Long billId = row.getLong(idField);
                String billNo = row.getString(billnoField);
                // Key is id, a dot, the type, an underscore and the id again, with ap_finapbill
                // written as ap_invoice: bill 42 of ap_finapbill gives "42.ap_invoice_42", mapped
                // to billName plus its bill number. The map is sent with the XML upload.
                billidsMap.put(billId + "." + (("ap_finapbill".equals(billType)) ? "ap_invoice" : billType) + "_" + billId.toString(), billName + billNo);
                // For bill 42 of cas_bankstatement this gives "cas_bankstatement_42.pdf".
                String fileName = billType + "_" + billId + ".pdf";
                fpyUploadItem.setFileName(fileName);
                fpyUploadItem.setAccountBookNo(orgNo);
                fpyUploadItem.setAccountBookName(orgName);
                fpyUploadItem.setPeriod(dateStr);
                // Each bill's files start with the print business type; its attachments switch it below.
                fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType, false));
                // With isReverse "2" the bill adds no file name and no archive record object and
                // keeps its place in needArchiveIds, so only the XML, record update and notice
                // follow.
                if ("2".equals(isReverse)) {
                    continue;//反归档，不需保存明细文件
                }
                // The print call takes a list of primary keys; this one holds only the current
                // bill.
                List<Object> pks = new ArrayList<>(2);
                pks.add(billId);

                try {
                    String pdfUrl = null;
                    // 电子回单再传一次url
                    if ("bei_elecstatement".equals(billType)) {

                        // A bill with no non-blank receipt URL gets null here; the loop then
                        // throws NullPointerException, which the catch below turns into a failed
                        // bill.
                        List<String> urls = elecUrlMap.get(billId);
                        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
                        for (String tempurl : urls) {
                            // The stored path is resolved first, and the file name is taken from
                            // the resolved path both for the XML name list and for the upload.
                            tempurl = attachmentFileService.getFileServiceExt().getRealPath(tempurl);
                            billFileNameMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(ElecreceiptUtils.getFileName(tempurl));
                            fpyUploadItem.setFileName(ElecreceiptUtils.getFileName(tempurl));
                            setAttachmentsRelatedInfo(fpyUploadItem, tempurl);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                        }
                    } else {
                        // The PDF name is recorded before printing, so it is already in the map if
                        // the print or upload below fails.
                        billFileNameMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(fileName);
                        //1.获取明细文件url
                        if (StringUtils.isNotBlank(printSample)) {
                            //套打模板获取url
                            pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);
                        } else {
                            // Without a print sample, each bill needs its own template from
                            // billIdAndPrintIdMap; a bill without one is logged, dropped from
                            // needArchiveIds and gets no archive record.
                            if (!StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                                needArchiveIds.remove(billId);
                                String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common"), billType, row.getString(billnoField));
                                errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                                continue;
                            }
                            PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                            //内部模板获取url
                            pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                        }
                        // Fills the shared item from the generated print URL before the upload.
                        setPrintFileRelatedInfo(fpyUploadItem, pdfUrl);
                        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                    }
                } catch (Exception e) {
                    // Any failure in the print or upload step drops only this bill; its error is
                    // logged and the loop moves on without creating a record for it.
                    needArchiveIds.remove(billId);
                    String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveCommonBillLogicUnit_2", "fi-aef-common"), billType, billId, e.getMessage());
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    //跳过该单据，避免生成多一条归档记录
                    continue;
                }
                //1.2附件上传
                if ("1".equals(isNeedAttachFile)) {
                    List<Attach> attaches = attachMap.get(billId);
                    try {
                        if (attaches != null) {
                            for (Attach attach : attaches) {
                                String url = attach.getUrl();
                                // Attachment upload names join bill id, size and name: bill 42,
                                // size 1024 and a.pdf give "42_1024_a.pdf".
                                fpyUploadItem.setFileName(billId + "_" + attach.getFileSize() + "_" + attach.getFileName());
                                // The business type is switched to the attachment variant here; the
                                // next bill and the XML upload set it back.
                                fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType, true));
                                setAttachmentsRelatedInfo(fpyUploadItem, url);
                                uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                            }
                        }
                    } catch (IOException e) {
                        logger.error(String.format("IOException%1$s上传至文件服务器失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                        throw new KDBizException(String.format(ResManager.loadKDString("IOException%1$s上传至文件服务器失败{%2$s}。", "ArchiveCommonBillByFpyLogicUnit_5", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    }
                }
                //1.3填充归档对象
                dynamicObjects.add(SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId, row, userId, date, uploadway, "1", null, row.getDate("period"), null, batchCode));
            }
            // All error logs collected in the loop are saved in one call.
            if (errDyns.size() > 0) {
                LogUtil.saveErrorLog(errDyns);
            }
            // If every bill failed, the context gets an empty set and the run ends before the XML,
            // records and notice.
            if (needArchiveIds.size() == 0) {
                // 清空所有归档id
                context.setNeedArchiveIds(new HashSet<>());
                return;
            }
            context.setNeedArchiveIds(needArchiveIds);
            //1.4 xml描述文件生成
            Map<String, Object> imageMap = getImgConfig(imageNumberMap);
            String xmlstr = "";
            try {
                // Reads the copied data set, so it sees every queried row; the file name,
                // attachment and needArchiveIds arguments tell it which files belong to which
                // bill.
                xmlstr = CreateXmlUtil.createCommonBillXml(xmlSet, billFileNameMap, billName, attachMap, imageMap, billType, flag, filingIds, needArchiveIds);
            } catch (Exception e) {
                logger.error(String.format("创建%1$s的关联单据xml描述失败{%2$s}。", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的关联单据xml描述失败{%2$s}。", "ArchiveCommonBillByFpyLogicUnit_6", "fi-aef-common"), billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            // For org name N and period string P the description reads N followed by P and the
            // word for bills; batchCode and ".xml" are added to form the XML file name.
            String desc = String.format(ResManager.loadKDString("%s单据", "ArchiveCommonBillByFpyLogicUnit_3", "fi-aef-common"), orgName + dateStr);
            //xml文件上传
            fpyUploadItem.setFilebase64(xmlstr);
            // Resets the business type, which attachment uploads may have switched, so the XML
            // goes up under the print type.
            fpyUploadItem.setBusinessType(BusinessTypeUtils.getBusinessType(billType, false));
            fpyUploadItem.setFileName(desc + batchCode + ".xml");
            fpyUploadItem.setBillidsMap(billidsMap);
            // The XML upload is the only one in this unit sent with TRUE; all per-file uploads
            // pass FALSE.
            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
            // With isReverse "1" new records and archive config are saved; any other value marks
            // the batch's records as reversed and deletes its config.
            if ("1".equals(isReverse)) {
                //保存归档记录
                saveDynamicObjects(CLASS_NAME, dynamicObjects, billName, ids, billType);
                //保存归档配置
                saveArchieveconfig(billType, batchCode, isNeedAttachFile, null);
            } else {
                //更新归档记录表
                updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(), batchCode);
                //删除归档配置
                deleteArchieveconfig(billType, context.getBatchcode());
            }
            // The notice goes out after records are saved or updated and reuses the item that
            // carried the XML.
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
        }
    }

    /**
     * 影像系统单号加工
     */
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        //查看影像配置
        Map<String, Object> imageMap = new HashMap<>();
        // Only the image config numbered FPY is read, from cache.
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig", "number,imagesystermip,imageport,enable", new QFilter[]{imageFilter});
        QFilter invoiceCloudFilter = new QFilter("client_id", "!=", "");
        // If either invoice-cloud config table has a row matching the client_id filter, "enable"
        // is set to "A", whether or not an FPY image config exists.
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceCloudFilter.toArray()) ||
                QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceCloudFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        // Image-system keys are added only when the FPY config exists, so the map can be empty or
        // hold just "enable".
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }

    /**
     * 获取附件对象
     */
    private Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids, String attachtabJson) {
        Map<Long, List<Attach>> map = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<>();
        // With no tab JSON there is no panel filter, and attachments from every panel of the bill
        // are returned.
        if (StringUtils.isNotBlank(attachtabJson)) {
            // Only the keys of the JSON object are used; they are the attachment panel identifiers
            // to include.
            Map<String, String> attachtabmap = (Map<String, String>) SerializationUtils.fromJsonString(attachtabJson, Map.class);
            qfilters.add(new QFilter("fattachmentpanel", "in", attachtabmap.keySet()));
        }
        qfilters.add(new QFilter("fbilltype", "=", billType));
        // finterid is matched against strings, so the numeric ids are converted first; duplicates
        // collapse in the set.
        qfilters.add(new QFilter("finterid", "in", ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = SingleArchiveUtil.class.getName() + ".getIdAndAttaches";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "fextname,fbilltype,ffileid,finterid,fattachmentname", qfilters.toArray(new QFilter[0]), "finterid")) {
            for (Row row : dataSet) {
                Long id = row.getLong("finterid");
                Attach attach = new Attach();
                attach.setBillId(row.getString("finterid"));
                attach.setBillType(billType);
                attach.setExtName(row.getString("fextname"));
                attach.setFileName(row.getString("fattachmentname"));
                // The file id stored in ffileid becomes the attachment URL used later for the
                // upload.
                attach.setUrl(row.getString("ffileid"));
                // Rows are grouped by bill id, giving one list per bill with attachments; bills
                // without attachments get no entry, which execute treats as nothing to upload.
                if (map.containsKey(id)) {
                    map.get(id).add(attach);
                } else {
                    List<Attach> list = new ArrayList<>();
                    list.add(attach);
                    map.put(id, list);
                }
            }
        }

        return map;
    }
}
