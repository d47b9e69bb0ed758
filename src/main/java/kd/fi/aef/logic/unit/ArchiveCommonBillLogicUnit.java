/*
 * Archives ordinary bills one bill at a time. prepareListData loads the bills, fills the
 * need-archive id set with every context id and, when attachments are wanted, loads an attachment
 * map keyed by bill id. For each bill, handleEachRowForList gets a print URL, uploads the PDF and
 * builds an archive record. If no template is found or printing fails, it drops the bill's id from
 * the need-archive set and queues an error log. saveArchiveRecords runs last: it saves the errors,
 * stops if no ids remain, and otherwise builds and uploads the description file, then saves or
 * reverses the records for the remaining ids.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.BusinessTypeUtils;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.IDUtils;
import kd.fi.aef.logic.common.LoggerUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 通用单据归档-负责对单据进行归档
 */
public class ArchiveCommonBillLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveCommonBillLogicUnit.class);

    @Override
    protected Map<String, Object> prePareMapData() {
        // 单据是以list形式数据处理的
        return new HashMap<>();
    }

    @Override
    protected List<?> prepareListData() {
        // 先查询单据基本信息、再查询单据中的附件
        List<Bill> list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
        contextData.getCommonBillOutputData().setBillList(list);
        // A fresh HashSet is used so that the row handler can remove failed bills without changing
        // context.getIds().
        context.setNeedArchiveIds(new HashSet<>(context.getIds()));
        // When attachments are not wanted the map is left empty, so getAttachments finds no files.
        attachMap = documentServerHandler.isneedattachfile(context.getIsArchieveAttach()) ? DataProviderFactory.getCurrentDataProvider()
                .getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson()) : new HashMap<>();
        contextData.getCommonBillOutputData().setAttachMap(attachMap);
        return list;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // Loads the map on demand when prepareListData has not set it yet.
        if (attachMap == null) {
            attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
        }
        if (result != null && attachMap != null) {
            // Looks up the bill's attachments by the row key set in handleEachRowForList; a bill
            // with no entry gives null.
            return attachMap.get(result.getCurrenKey());
        }
        return new ArrayList<>();
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForList(Object obj) {
        RowResult result = new RowResult();
        // Only Bill rows from prepareListData are accepted here.
        if (!(obj instanceof Bill)) {
            throw new KDBizException(ResManager.loadKDString("不匹配的调用", "ArchiveCommonBillLogicUnit_0", "fi-aef-common", new Object[0]));
        }
        Bill bill = (Bill) obj;
        Object billId = bill.getBillId();
        result.setCurrenKey(billId);
        String orgNo = bill.getOrgNo();
        String orgName = bill.getOrgName();
        String billType = context.getBillType();
        String dateShortStr;
        // Bank statements and balance adjustments use the period number as the date segment; all
        // other bills use the short form of the bill date.
        if ("cas_bankstatement".equals(billType) ||
                "cas_balanceadjust".equals(billType)) {
            dateShortStr = bill.getPeriodNumber();
        } else {
            dateShortStr = DateUtil.getShortStr(bill.getDate());
        }
        // For bill id 123 the file name is the bill type followed by "_123.pdf".
        String fileName = context.getBillType() + "_" + billId + ".pdf";
        FileDesc fileDesc = new FileDesc(fileName, null, "pdf", null);
        // The file entry is recorded before any printing, in reverse mode too, and later goes into
        // the description data.
        billFileMap.put(billId, fileDesc);

        //isReverse 为 2 时只构建上传项，不生成打印文件
        if ("2".equals(context.getIsReverse())) {
            this.fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo,
                    orgName, dateShortStr, context.getBatchcode(), BusinessTypeUtils.getBusinessType(context.getBillType(),false), fileName, null);
            // In reverse mode the bill gets no PDF upload and no archive record.
            return result;
        }

        List<Object> pks = new ArrayList<>(2);
        pks.add(bill.getBillId());
        byte[] pdfData;
        String pdfUrl = null;
        try {
            // A template set for the whole run takes precedence; otherwise the bill's own entry in
            // billIdAndPrintIdMap is used.
            if (StringUtils.isNotBlank(this.printId)) {
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
                        context.getBillType(), this.printId, pks, "billForm",context.getPrintType());
            } else if (StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
                PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(),
                        context.getBillType(), printIdandType.getPrintId(), pks, "billForm",
                        printIdandType.getPrintType());
            } else {
                // With no template, the bill leaves the need-archive set, so it is neither saved
                // nor reversed later, and an error log is queued.
                context.getNeedArchiveIds().remove(billId);
                String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveCommonBillLogicUnit_1", "fi-aef-common", new Object[0]), context.getBillType(), bill.getBillId());

                this.errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(billId.toString()), Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errMsg));
                logger.error(errMsg);
                result.setNeedHandle(false);
                return result;
            }
            this.fileUploadItem = this.buildPrintFileUploadItem(context.getArchivesCode(), orgNo,
                    orgName, dateShortStr, context.getBatchcode(), BusinessTypeUtils.getBusinessType(context.getBillType(),false), fileName, pdfUrl, fileDesc);
        } catch (Exception e) {
            context.getNeedArchiveIds().remove(billId);
            String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveCommonBillLogicUnit_2", "fi-aef-common", new Object[0]), context.getBillType(), billId, e.getMessage());
            this.errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), billId, Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errMsg));
            logger.error(this.billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setNeedHandle(false);
            return result;
        }
        // The bill type and id are set on the item before the PDF is uploaded with the FALSE flag.
        this.fileUploadItem.setBillType(context.getBillType());
        this.fileUploadItem.setBillId((Long) billId);
        this.uploadFile(this.fileUploadItem, this.billName, getClass().getName(), Boolean.FALSE);
        // Builds the archive record with status "1" and the run's current date; saveArchiveRecords
        // saves it in save mode.
        DynamicObject archiveRecord = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
                context.getApplicationId(), context.getSchemeId(), bill, this.userId,
                this.currentDate, context.getUploadWay(), "1", null, bill.getDate(),
                null, context.getBatchcode());
        result.setArchiveObject(archiveRecord);

        return result;
    }

    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // Queued error logs are saved first, even when every bill failed.
        if (!this.errDyns.isEmpty()) {
            LogUtil.saveErrorLog(this.errDyns);
        }
        // When no bill is left to archive, no description file is made and nothing is saved.
        if (context.getNeedArchiveIds().size() == 0) {
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        //要保存的数据
        contextData.getCommonBillOutputData().setBillFileMap(this.billFileMap);
        // Image numbers are looked up for all the context ids, including bills that failed.
        Map<String,Object> imageMap = DataProviderFactory.getCurrentDataProvider().getImageNumberMap(context.getBillType(), IDUtils.convertIDFromLong(context.getIds()));
        contextData.getCommonBillOutputData().setImageMap(imageMap);
        contextData.getCommonBillOutputData().setFileUploadItem(this.fileUploadItem);
        // fileUploadItem is replaced by the description-file item; when it is null, no upload
        // happens.
        this.fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.COMMON_BILL);
        if (this.fileUploadItem != null) {
            this.uploadFile(this.fileUploadItem, this.billName, getClass().getName(), Boolean.TRUE);
        }

        String className = getClass().getName();
        this.noticeArchive(this.fileUploadItem);
        // Save mode "1" stores the records for the remaining ids and then their file paths; any
        // other mode marks those ids reversed.
        if ("1".equals(context.getIsReverse())) {
            SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), this.billName, context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
            saveFilePath();
        } else {
            ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(), context.getBatchcode(),"aef_acelre");
        }
    }
}
