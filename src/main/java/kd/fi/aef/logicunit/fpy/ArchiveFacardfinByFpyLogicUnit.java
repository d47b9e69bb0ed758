/*
 * Archives fixed-asset card bills. For each requested id it reads card, period, org and
 * depreciation-use fields, uploads a printed PDF of the bill and its attachments, and then uploads
 * one XML description of the batch. Bills with no print template, or whose uploads fail, are
 * removed from the archive set, collected in errIds and logged as error records, and the run goes
 * on. The header rows are read once in the loop and again by the XML builder through a copy.
 * Archiving ("1") saves records and config, other modes mark records reversed and delete config,
 * and a notice is sent last.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 固定资产归档
 **/
public class ArchiveFacardfinByFpyLogicUnit extends AbstractArchiveLogicUnit {

    /**
     * The column aliases here (periodnumber, depreusename, orgnumber and so on) are the names read
     * back from each row in execute.
     */
    private static final String SELECT_FIELDS = "id,billno,period.id period,period.name periodname,period.number periodnumber,org.id org,org.name orgname,org" +
            ".number orgnumber,"
            + "assetbook.depreuse.name depreusename,assetbook.depreuse.number depreusenumber, "
            + "realcard.number assetcode, "
            + "realcard.assetname assetname, "
            + "realcard.assetcat.name  assettype,"
            + "realcard.headusedept.name usedept, "
            + "realcard.usedate usestarttime, "
            + "depremethod.name depreciation, "
            + "originalval originalvalue, "
            + "basecurrency.number currency";

    private static final Log logger = LogFactory.getLog(ArchiveFacardfinByFpyLogicUnit.class);
    private static final String CLASS_NAME = "ArchiveFacardfinByFpyLogicUnit";

    @Override
    protected void execute() {
        // Error-log records for failed bills, saved together after the batch XML upload.
        List<DynamicObject> errDyns = new ArrayList<>(16);
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();

        QFilter idFilter = new QFilter("id", "in", ids);

        try (DataSet set = QueryServiceHelper.queryDataSet("ArchiveFacardfinByFpyLogicUnit.excute", billType, SELECT_FIELDS, new QFilter[]{idFilter}, null);
             //用于生成xml的DataSet
             DataSet xmlDataSet = set.copy()) {
            Map<Long, List<Attach>> attachMap = new HashMap<>();
            // Attachments are looked up only when isNeedAttachFile is "1"; otherwise the map stays
            // empty and no attachment uploads run.
            if ("1".equals(isNeedAttachFile)) {
                attachMap = SingleArchiveUtil.getIdAndAttacheFiles("fa_card_fin", ids);

            }
            Date date = new Date();
            // desc and xmlFileName are rebuilt for each row, so the XML description and file name
            // take the last row's org, depreciation use and period.
            String desc = "";
            String xmlFileName = "";
            FileUploadItem fpyUploadItem = new FileUploadItem();
            // 保存实物文件名对应的单据id
            Map<Long, String> billFileNameMap = new HashMap<>(100);
            LogUtil.printLog(logger, ResManager.loadKDString("本次归档：{}数量为:{} 线程：{} ", "ArchiveMultGlvoucherByFpyLogicUnit_0", "fi-aef-common", new Object[0]), billType, ids.size(), Thread.currentThread().getName());

            // 保存归档成功的单据id
            Set<Long> needArchiveIds = new HashSet<>(16);
            // Starts as every requested id; each failure below removes its id, so the set ends as
            // the ids that passed.
            needArchiveIds.addAll(ids);

            // 保存归档失败的单据id
            Set<Long> errIds = new HashSet<>(16);

            // 保存账簿类型
            String accountBookNo = "";
            String accountBookName = "";
            // 保存会计期间编码
            String period = "";
            //单据id与单据名称编号的映射
            Map<String, String> billidsMap = new HashMap<>(16);
            while (set.hasNext()) {
                Row row = set.next();
                Long billId = row.getLong("id");
                String billNo = row.getString("billno");
                // Same key format as the other archive units: id 42 gives "42.42", mapped to bill
                // name plus bill number.
                billidsMap.put(billId + "." + billId.toString(), billName + billNo);

                desc = String.format(ResManager.loadKDString("%s固定资产卡片", "ArchiveFacardfinByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
                        (row.getString("orgname") + row.getString("depreusename") + row.getString("periodname")));
                accountBookNo = row.getString("orgnumber");
                accountBookName = row.getString("orgname");
                // Book number and name get the depreciation-use suffix only when books are split
                // and the context reports isAws, e.g. org number 01 with use number 02 gives 0102.
                if (isSplitbook && context.isAws()) {
                    accountBookNo += row.getString("depreusenumber");
                    accountBookName += row.getString("depreusename");
                }
                // The issuing institution is the depreciation use, with its number prefixed by
                // fa_.
                String institutionIssuesNo = "fa_" + row.getString("depreusenumber");
                String institutionIssuesName = row.getString("depreusename");
                period = CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber"));
                xmlFileName = billType + "_" + accountBookNo + "_" + period + "_";

                // The PDF name is the bill type, an underscore and the id, plus .pdf; it is
                // recorded before the mode check so the XML refers to it in every mode.
                String fileName = billType + "_" + billId + ".pdf";
                billFileNameMap.put(billId, fileName);
                // In mode "2" nothing is printed or uploaded per bill and no record is built; only
                // an upload item is kept for the batch XML.
                if ("2".equals(isReverse)) {
                    fpyUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period, batchCode, 7, fileName, null, institutionIssuesNo, institutionIssuesName);
                    continue;
                }
                //<editor-fold desc="套打上传">
                List<Object> pks = new ArrayList<>(2);
                pks.add(row.get("id"));
                String pdfUrl;
                try {
                    pdfUrl = null;
                    // A configured printSample makes every bill use the shared printId and
                    // printType; otherwise each bill needs its own template in
                    // billIdAndPrintIdMap, and a bill without one is logged as failed and skipped.
                    if (StringUtils.isNotBlank(printSample)) {
                        pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, pks, "billForm", printType);
                    } else {
                        if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(row.get("id")))) {
                            PrintIdandType printIdandType = billIdAndPrintIdMap.get(row.get("id"));
                            pdfUrl = FileUtils.getPrintUrl(pageId, billType, printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                        } else {
                            errIds.add(billId);
                            needArchiveIds.remove(billId);
                            String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[0]), billType, row.getString("billno"));
                            errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                            continue;
                        }
                    }
                    // The PDF fetched from pdfUrl is uploaded as business type 7; any exception
                    // from building the URL or from the upload marks only this bill as failed.
                    fpyUploadItem = buildPrintFileUploadItem(archivesCode, accountBookNo, accountBookName, period, batchCode, 7, fileName, pdfUrl, institutionIssuesNo, institutionIssuesName);
                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                } catch (Exception e) {
                    errIds.add(billId);
                    needArchiveIds.remove(billId);
                    String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveCommonBillLogicUnit_2", "fi-aef-common", new Object[0]), billType, billId, e);
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    continue;
                }

                // Attachment uploads reuse the PDF item and change only its file name and
                // attachment data; an I/O failure stops that bill's remaining attachments and
                // marks it failed, while files already uploaded for it stay uploaded.
                List<Attach> attaches = attachMap.get(billId);
                try {
                    if (attaches != null) {
                        for (Attach attach : attaches) {
                            String url = attach.getUrl();
                            fpyUploadItem.setFileName(billId + "_" + attach.getFileName());
                            setAttachmentsRelatedInfo(fpyUploadItem, url);
                            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                        }
                    }
                } catch (IOException e) {
                    errIds.add(billId);
                    needArchiveIds.remove(billId);
                    String message = String.format(ResManager.loadKDString("单据：%1$s，%2$s 附件文件上传失败,异常 {%3$s}", "ArchiveFacardfinByFpyLogicUnit_8", "fi-aef-common", new Object[0]), billType, billId, e.getMessage());
                    errDyns.add(LogUtil.generateArchiveErrorLog(billType, billId, Long.parseLong(schemeId), isReverse, TraceIdUtil.getCurrentTraceIdString(), message));
                    logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error(String.format("%1$s上传至文件服务器失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    continue;
                }
                //</editor-fold>
                //归档成功记录
                dynamicObjects.add(SingleArchiveUtil.getArhieveRecordDynamicObject(billType, application, schemeId,
                        row, userId, date, uploadway, "1", null, null,
                        null, batchCode));
            }
            // Set after the loop, so it holds none of the failed bills.
            context.setNeedArchiveIds(needArchiveIds);
            String xmlstr = "";
            try {
                // The copy supplies the rows again, with errIds passed alongside the file-name and
                // attachment maps.
                xmlstr = CreateXmlUtil.createFacardfinXml(xmlDataSet, desc, billFileNameMap, attachMap, flag, errIds);
            } catch (Exception e) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "ArchiveFacardfinByFpyLogicUnit_4", "fi-aef-common", new Object[0]),
                        billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
            // The last upload item built in the loop is reused for the batch XML, so its book,
            // period and institution come from that bill; if no row was read it is the empty item
            // created before the loop.
            fpyUploadItem.setFilebase64(xmlstr);
            fpyUploadItem.setFileName(xmlFileName + batchCode + ".xml");
            fpyUploadItem.setBillidsMap(billidsMap);
            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);

            // No transaction is opened around these saves; error logs are written only when at
            // least one bill failed.
            if ("1".equals(isReverse)) {
                // 单据归档
                saveDynamicObjects(CLASS_NAME, dynamicObjects, billName, ids, billType);
                // 更新归档配置
                saveArchieveconfig(billType, batchCode, isNeedAttachFile, null);
            } else {
                // The reversal path uses the context's reason and batch code and covers every
                // requested id, including those that failed above.
                updateRecordToReserve(CLASS_NAME, ids, billType, context.getReverseReason(), batchCode);
                deleteArchieveconfig(billType, context.getBatchcode());
            }
            if (errDyns.size() > 0) {
                LogUtil.saveErrorLog(errDyns);
            }
            // The notice is sent after records and error logs are saved, with the item that
            // carried the batch XML.
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
        }

    }

}
