/*
 * Archives tax data for one scheme run in one of two modes, chosen by the "taxarchivedata" value
 * in the range report. In "bill" mode each bill is printed to PDF and uploaded; in "tccit" mode
 * declaration temp files, given as maps, are uploaded. prepareListData loads the rows and sets the
 * shared fields (extMap, archiveLogInfo, fileUploadItem, declareList, hasArchivedSet).
 * handleEachRowForList then updates the need-archive id set and billFileMap for each row and
 * builds its archive record. saveArchiveRecords runs last: it saves error logs, uploads
 * description files and saves or reverses records in "aef_acelre_tax", reading fields that only
 * the earlier steps fill.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.LoggerUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 税报表电子档案归档逻辑单元
 *
 */
public class ArchiveTaxBillLogicUnit extends AbstractArchiveLogicUnit {
    /**
     * Logger
     */
    private static final Log logger = LogFactory.getLog(ArchiveTaxBillLogicUnit.class);
    /**税务归档数据类型（bill 或 tccit）*/
    private String taxarchivedata;
    /**
     * Extra values handed to description-file generation through contextData's other data under
     * "extMap": group and org names are set when the list is prepared, and flag, type and id
     * values at save time.
     */
    private Map<String, Object> extMap = new HashMap<>(16);
    /**
     * One instance is reused for every row: each row overwrites its bill id, period and tax dates,
     * and its record is built from it at once, before the next row changes it.
     */
    private ArchiveLogInfo archiveLogInfo;
    /**
     * Ids already archived, filled only in tccit archive mode ("1"); rows whose id is in it get no
     * record.
     */
    Set<Long> hasArchivedSet = new HashSet<>(12);
    /**
     * Declaration type from the range report, set only in tccit archive mode; it is written into
     * each archived row's otherdata.
     */
    private String ticcttypeId;
    /**
     * The tccit rows of this run; save time groups the ones still needing archive by period.
     */
    private List<Map<String,Object>> declareList = new ArrayList<>(16);
    /**
     * Period to tccit rows archived in that period; one description file is generated for each
     * key.
     */
    private Map<String,List<Map<String,Object>>> periodDacList = new HashMap<>(16);
    @Override
    protected List<?> prepareListData() {
        // The range report JSON supplies the mode and, for tccit archiving, the keys taxticcttype,
        // startdate, enddate and nxxfilter.
        Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(context.getArchiveRangeReport(),Map.class);
        taxarchivedata = (String) rangeMap.get("taxarchivedata");
        //归档方案分组信息
        DynamicObject dyn = QueryServiceHelper.queryOne("aef_archivescheme", "group, group.name groupname", new QFilter("id", "=", context.getSchemeId()).toArray());
        // The scheme's group id goes into archiveLogInfo and its name into extMap.
        Long groupId = dyn.getLong("group");
        String groupname = dyn.getString("groupname");
        // Recreated here so that values left by an earlier run on this instance are dropped.
        extMap= new HashMap<>(16);
        extMap.put("groupname",groupname);
        // Per-row fields such as bill id and period start as null and are filled in each row
        // handler.
        archiveLogInfo = new ArchiveLogInfo(context.getOrgId(), context.getApplicationId(), context.getSchemeId(),
                userId, context.getUploadWay(), new Date(), context.getIsReverse(), context.getBatchcode(),
                context.getBillType(), null, null, null, context.getReverseReason(),
                null, null,null,null,groupId,taxarchivedata," ");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter("id", "=", context.getOrgId()).toArray());
        String orgNo = dynamicObject.getString("number");
        String orgName = dynamicObject.getString("name");
        extMap.put("orgNo",orgNo);
        extMap.put("orgName",orgName);
        //初始化上传文件项
        fileUploadItem = new FileUploadItem(context.getArchivesCode(), orgNo, orgName, null, context.getBatchcode(), 16, null, null);
        fileUploadItem.setBillType(context.getBillType());
        List list = null;
        // Bill mode starts with every context id marked for archiving; rows that fail are removed
        // from that set later.
        if ("bill".equals(taxarchivedata)) {
            context.setNeedArchiveIds(new HashSet<>(context.getIds()));
            list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
        }
        if ("tccit".equals(taxarchivedata)) {
            context.setNeedArchiveIds(new HashSet<>(2));
            // "1" means archive: the need-archive set starts empty, grows with each row not yet
            // archived, and rows come from the declaration temp-file query. Otherwise (reversal)
            // every context id is marked and rows are parsed from the archive range JSON.
            if ("1".equals(context.getIsReverse())) {
                //获取已归档的id
                hasArchivedSet = ArchiveUtil.getHasArchivedIds(context.getUploadWay(), context.getOrgId(), context.getBillType());
                ticcttypeId = (String) rangeMap.get("taxticcttype");
                String startDate = (String) rangeMap.get("startdate");
                String endDate = (String) rangeMap.get("enddate");
                String nxxfilter =(String) rangeMap.get("nxxfilter");
                list = ElecreceiptUtils.findTaxcDeclareTempFile(context.getOrgId(), startDate, endDate, ticcttypeId,nxxfilter);
            } else {
                context.getNeedArchiveIds().addAll(context.getIds());
                list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(context.getArchiverange(), List.class);
            }
            declareList = list;
        }
        // When the mode is neither "bill" nor "tccit", a null list is stored and returned.
        contextData.getTaxBillOutputData().setBillList(list);
        return list;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected Map<String, Object> prePareMapData() {
        return new HashMap<String, Object>();
    }

    @Override
    protected RowResult handleEachRowForList(Object obj) {
        RowResult result = new RowResult();
        // Bill objects come from bill mode; anything else is treated as a tccit row map.
        if(obj instanceof Bill){
            Bill bill = (Bill) obj;
            Object billId = bill.getBillId();
            result.setCurrenKey(billId);
            String orgNo = bill.getOrgNo();
            String orgName = bill.getOrgName();
            String dateStr = DateUtil.getShortStr(bill.getDate());
            fileUploadItem.setPeriod(dateStr);
            // For bill type "X" and id 7 the file is "X_7.pdf"; the same name is used as the key
            // of billFileMap.
            String fileName = context.getBillType() + "_" + billId + ".pdf";

            FileDesc fileDesc = new FileDesc(fileName, null, null, null);
            // Registered before the reversal check, so reversed bills also have a file entry for
            // the save step.
            billFileMap.put(billId, fileDesc);
            //无实体票据文件 返回
            if ("2".equals(context.getIsReverse())) {
                fileUploadItem.setFileName(fileName);
                return result;
            }
            // 上传打印文件
            List<Object> pks = new ArrayList<>(2);
            pks.add(bill.getBillId());
            String pdfUrl;
            try {
                pdfUrl = null;
                // A scheme-wide print template wins, then the bill's own entry in
                // billIdAndPrintIdMap. With neither, the bill is dropped from the need-archive
                // set, an error row is queued and the row is marked as not to handle.
                if(StringUtils.isNotBlank(printId)){
                    pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printId, pks, "billForm", context.getPrintType());
                }else if(StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))){
                    PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
                    pdfUrl = DataProviderFactory.getCurrentDataProvider().getPrintUrl(context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());
                }else{
                    context.getNeedArchiveIds().remove(billId);
                    String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveTaxBillLogicUnit_0", "fi-aef-common", new Object[0]), context.getBillType(), bill.getBillId());
                    this.errDyns.add(LogUtil.generateArchiveErrorLog(context.getBillType(), Long.valueOf(billId.toString()), Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errMsg));
                    logger.error(errMsg);
                    result.setNeedHandle(false);
                    return result;
                }
                fileUploadItem.setFileName(fileName);

                fileDesc.setExt("pdf");
                // The cast requires the bill id to be a Long.
                fileUploadItem.setBillId((Long) billId);

                setPrintFileRelatedInfo(fileUploadItem, pdfUrl, fileDesc);

                // 文件上传接口
                uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
            } catch (Exception e) {
                context.getNeedArchiveIds().remove(billId);
                String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveTaxBillLogicUnit_1", "fi-aef-common", new Object[0]), context.getBillType(), billId, e.getMessage());
                this.errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), billId, Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errMsg));
                logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                result.setNeedHandle(false);
                return result;
            }

            // Reached only after a successful upload; the tax period start and end are both set to
            // the bill date.
            archiveLogInfo.setPeriod(dateStr);
            archiveLogInfo.setBillid((Long) billId);
            archiveLogInfo.setBillno(bill.getBillNo());
            archiveLogInfo.setBillbizdate(bill.getDate());
            archiveLogInfo.setSkssqq(bill.getDate());
            archiveLogInfo.setSkssqz(bill.getDate());
            DynamicObject archiveRecord = ArchiveRecordUtils.getArhieveDynamicObject(archiveLogInfo);
            result.setArchiveObject(archiveRecord);
            return result;
        }else{
            Map<String,Object> objMap =(Map<String, Object>) obj;
            //归档
            if ("1".equals(context.getIsReverse())) {
                fileUploadItem.setPeriod((String) objMap.get("period"));
                Long billId = (Long)objMap.get("id");
                //剔除已归档的
                if(!hasArchivedSet.contains(billId)) {
                    context.getNeedArchiveIds().add(billId);
                    result.setCurrenKey(billId);
                    // 单据对应的文件信息
                    FileDesc fileDesc = new FileDesc();

                    //获取申报数据临时文件
                    try {
                        // The row's "url" points to the declaration temp file; a failure here
                        // drops the id just as a failed print upload does.
                        setTempFileRelatedInfo(fileUploadItem, (String) objMap.get("url"), fileDesc);
                    } catch (Exception e) {
                        context.getNeedArchiveIds().remove(billId);
                        String errMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败,异常 {%3$s}", "ArchiveTaxBillLogicUnit_1", "fi-aef-common", new Object[0]), context.getBillType(), billId, e.getMessage());
                        this.errDyns.add(LoggerUtils.generateArchiveErrorLog(context.getBillType(), billId, Long.valueOf(context.getSchemeId()), context.getIsReverse(), TraceIdUtil.getCurrentTraceIdString(), errMsg));
                        logger.error(billName, ExceptionUtils.getExceptionStackTraceMessage(e));
                        result.setNeedHandle(false);
                        return result;
                    }

                    String filename = (String) objMap.get("filename");
                    fileUploadItem.setFileName(filename);
                    fileUploadItem.setPeriod((String) objMap.get("period"));

                    fileDesc.setName(filename);
                    // The extension is the text after the last dot: "decl.v2.pdf" gives "pdf"; a
                    // name with no dot gives the whole name.
                    String[] split = filename.split("\\.");
                    fileDesc.setExt(split[split.length - 1]);

                    billFileMap.put(billId, fileDesc);
                    uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
                    // The row map is changed in place, so the declaration type becomes part of the
                    // JSON stored as otherdata.
                    objMap.put("taxticcttype", ticcttypeId);
                    archiveLogInfo.setOtherdata(SerializationUtils.toJsonString(objMap));
                    archiveLogInfo.setBillid(billId);
                    archiveLogInfo.setPeriod((String) objMap.get("period"));
                    archiveLogInfo.setBillno((String) objMap.get("billno"));
                    // The period is parsed as "yyyy-MM", while the tax period start and end are
                    // parsed as "yyyy-MM-dd".
                    archiveLogInfo.setBillbizdate(DateUtil.stringToDate((String) objMap.get("period"), "yyyy-MM"));
                    archiveLogInfo.setSkssqq(DateUtil.stringToDate((String) objMap.get("startdate"), "yyyy-MM-dd"));
                    archiveLogInfo.setSkssqz(DateUtil.stringToDate((String) objMap.get("enddate"), "yyyy-MM-dd"));
                    DynamicObject archiveRecord = SingleArchiveUtil.getTaxArhieveDynamicObject(archiveLogInfo);
                    result.setArchiveObject(archiveRecord);
                }
                return result;
            }else{
                // Reversal of tccit rows only records the key and file entry; no upload and no
                // archive record.
                Long billId = (Long)objMap.get("id");
                result.setCurrenKey(billId);
                fileUploadItem.setPeriod((String) objMap.get("period"));
                String filename = (String) objMap.get("filename");
                FileDesc fileDesc = new FileDesc(filename," ",null,0);
                fileDesc.setExt(filename.split("\\.")[filename.split("\\.").length-1]);
                billFileMap.put(billId, fileDesc);
            }
        }
        return result;
    }

    /**
     * 单据归档记录保存（子类可覆写）
     *
     * @param context
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        // Queued errors are saved first, so they persist even when no id is left to archive.
        if (!this.errDyns.isEmpty()) {
            LogUtil.saveErrorLog(this.errDyns);
        }

        // With nothing left to archive, no description file is made and no record is saved or
        // reversed.
        if (context.getNeedArchiveIds().size() == 0) {
            context.setNeedArchiveIds(new HashSet<Long>());
            return;
        }
        contextData.getTaxBillOutputData().setBillFileNameMap(billFileMap);
        contextData.getTaxBillOutputData().setFileUploadItem(fileUploadItem);
        // 获取附件信息
        attachMap = DataProviderFactory.getCurrentDataProvider().
                getIdAndAttacheFiles(context.getBillType(), context.getNeedArchiveIds(), context.getAttachtabJson());
        contextData.getTaxBillOutputData().setAttachMap(attachMap);

        extMap.put("flag", LogicUtils.getFlag(context.getIsReverse()));

        extMap.put("taxarchivedata",taxarchivedata);
        extMap.put("billname",billName);
        extMap.put("billtype",context.getBillType());
        extMap.put("needArchiveIds",context.getNeedArchiveIds());
        contextData.getOtherData().put("extMap", extMap);
        // Bill mode uploads one description file covering all remaining bills.
        if("bill".equals(taxarchivedata)){
            fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.TAX_DATA);

            if (fileUploadItem != null) {
                uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.TRUE);
            }
        }
        if("tccit".equals(taxarchivedata)){

            // Rows archived in this run are grouped by period and one description file is made and
            // uploaded per period, named by it; extMap's declareList is replaced before each call.
            for(Map<String,Object> map  : declareList){
                // Only rows whose id is still in the need-archive set, after failures and skips,
                // are grouped.
                if (context.getNeedArchiveIds().contains(map.get("id"))) {
                    periodDacList.computeIfAbsent((String) map.get("period"), value -> new ArrayList<>()).add(map);
                }
            }
            // HashMap order, so periods are processed in no fixed order.
            for(Map.Entry<String,List<Map<String,Object>>> entry : periodDacList.entrySet()){
                List<Map<String,Object>> perioddeclare = entry.getValue();
                extMap.put("declareList",perioddeclare);
                // The period is set on the item stored in contextData, which is the row upload
                // item, not on the item returned below; the fileUploadItem field is replaced by
                // each generated item.
                contextData.getTaxBillOutputData().getFileUploadItem().setPeriod(entry.getKey());
                fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.TAX_DATA);

                if (fileUploadItem != null) {
                    uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.TRUE);
                }
            }
        }
        // 获取处理好的dynamicobject
        String className = getClass().getName();
        // Gets whatever fileUploadItem holds after the description step, which is the last value
        // generateDescriptFile returned when it ran, possibly null.
        noticeArchive(fileUploadItem);
        // Archive mode saves the built records and file paths; any other value marks the remaining
        // ids' records as reversed, with the reason and batch code.
        if ("1".equals(context.getIsReverse())) {
            SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(),
                    context.getBillType(), "aef_acelre_tax");
            //保存文件路径
            saveFilePath();
        } else {
            ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(),
                    context.getBatchcode(), "aef_acelre_tax");
        }

    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        // Loaded lazily for all context ids when the save step has not set attachMap yet.
        if (attachMap == null) {
            attachMap = DataProviderFactory.getCurrentDataProvider().
                    getIdAndAttacheFiles(context.getBillType(), context.getIds(), context.getAttachtabJson());
            contextData.getCommonBillOutputData().setAttachMap(attachMap);
        }
        if (null != result && null != attachMap) {
            // May be null when the current key has no attachment entry.
            return attachMap.get(result.getCurrenKey());
        }
        return new ArrayList<>();
    }
}
