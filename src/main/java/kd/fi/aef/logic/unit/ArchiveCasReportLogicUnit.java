/*
 * Archives one cash-management journal report for a single organization and period.
 * prepareListData supplies the context's period id as the only row. handleEachRowForList loads the
 * org and period names and fills the instance fields that describe the file. When isReverse is not
 * "2" it asks the cas service for report file URLs and uploads each file; it then stores one xml
 * entry and an archive record. saveArchiveRecords reads fileUploadItem, desc and uniqueKey as the
 * row handler left them, so it depends on that handler having run first. It then builds and
 * uploads the description file, sends the notice, and either saves the record or marks it
 * reversed.
 */
package kd.fi.aef.logic.unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.PrintContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;

public class ArchiveCasReportLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveCasReportLogicUnit.class);
    /**
     * Distributed archive cache; saveArchiveRecords uses it only to lower the per-page archived
     * counter.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    private static final String CLASS_NAME = "ArchiveCasReportLogicUnit";
    /**
     * This and the following fields are written by handleEachRowForList and read later by
     * saveArchiveRecords, so they carry the row's values from one step to the next.
     */
    private String periodNumber;
    //账簿编码
    private String accountBookNo;
    //账簿名称
    private String accountBookName;
    //文件名称
    private String fileName;
    //文件描述
    private String desc;
    //唯一标识
    private String uniqueKey;

    @Override
    protected List<?> prepareListData() {
        // Wrapping the single period id in a list makes the list-based row processing handle
        // exactly one row.
        Long periodId = context.getPeriodId();
        List<Long> periodList= new ArrayList<>();
        periodList.add(periodId);
        return periodList;
    }

    @Override
    protected RowResult handleEachRowForList(Object periodId) {
        RowResult result = new RowResult();
        //组织
        long orgId = context.getOrgId();
        String billType = context.getBillType();
        //查询帐簿名称
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        //查询期间名称
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        accountBookNo = orgNumber;
        accountBookName = orgName;
        // String key of the form orgId-periodId, for example org 100 and period 7 give "100-7";
        // saveArchiveRecords saves or reverses records by this key.
        uniqueKey = orgId + "-" + periodId;
        // Numeric id is the arithmetic sum of the two ids, so org 100 and period 7 give 107,
        // unlike the dashed uniqueKey.
        Long uniqueId = orgId + (Long) periodId;
        //文件描述
        desc = context.getBillType() + "_" + orgNumber + "_" + periodNumber;
        //生成文件名称
        fileName = desc + ".pdf";
        //批次号
        String batchCode = context.getBatchcode();
        //归档类型
        int businessType = getBusinessType(billType);
        //返回的文件地址
        Set<String> rptDataFileUrlSet = null;
        //请求现金流日记账的参数
        Map<String, Object> requestCasRptParamMap = new HashMap<>();
        // In reverse mode no report is requested: the item is built without a file,
        // rptDataFileUrlSet stays null, and the parameter map stays empty.
        if ("2".equals(context.getIsReverse())){
            fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo,
                    accountBookName, periodNumber, batchCode, businessType, fileName, null);
        }else {
            //1、组装查询现金流日记账PDF文件参数
            requestCasRptParamMap = getRequestCasRptParamMap(periodId);
            //2、请求现金流日记账
            rptDataFileUrlSet = (Set<String>) DispatchServiceHelper.invokeBizService("fi", "cas",
                    "JournalRptDataService", "getJournalRptDataFileUrl",
                    new Object[]{requestCasRptParamMap});
            logger.info("billName: {}, journalRptDataFileUrl: {}", billName, rptDataFileUrlSet);
            //3、获取现金流日记账文件，准备上传
            for (String rptDataFileUrl : rptDataFileUrlSet) {
                try {
                    fileUploadItem = this.buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo,
                            accountBookName, periodNumber, batchCode, businessType,
                            fileName, rptDataFileUrl, null);
                } catch (IOException e) {
                    logger.error(String.format("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。",
                            rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    // A failed download stops the row by turning the IOException into a business
                    // exception; both the log and the message carry the URL and the stack trace.
                    throw new KDBizException(String.format(ResManager.loadKDString("根据 rptDataFileUrl %1$s 下载文件失败 {%2$s}。", "ArchiveCasReportByFpyLogicUnit_0", "fi-aef-common", new Object[0]),
                            rptDataFileUrl, ExceptionUtils.getExceptionStackTraceMessage(e)));
                }
                //4、上传文件
                this.uploadFile(fileUploadItem, billName, CLASS_NAME, Boolean.FALSE);
            }
        }
        // The xml entry and the archive record are built only when the service returned at least
        // one URL, or in reverse mode; otherwise the result has no archive object.
        if(CollectionUtils.isNotEmpty(rptDataFileUrlSet) || "2".equals(context.getIsReverse())){
            List<Map<String, String>> xmlList = new ArrayList<>();
            // The xml bill id is the context period id as text, and subjno and subj are fixed at
            // "0" for this report.
            String billId = context.getPeriodId()+"";
            Map<String, String> xmlMap = new HashMap<>();
            xmlMap.put("billid", billId);
            xmlMap.put("period", periodNumber);
            xmlMap.put("voucherorgname", accountBookName);
            xmlMap.put("voucherorgnumber", accountBookNo);
            xmlMap.put("file", fileName);
            xmlMap.put("subjno", "0");
            xmlMap.put("subj", "0");
            xmlList.add(xmlMap);
            // Replaces the xml infos with a one-entry list, which saveArchiveRecords later checks
            // for emptiness.
            contextData.getCasRptOutputData().setXmlInfos(xmlList);
            // In reverse mode the request map passed here is the empty map created above.
            DynamicObject archiveRecord = ArchiveRecordUtils.getGlRptDynamicObject(billType,
                    BillType.getBillTypeDesc(billType), context.getApplicationId(), context.getSchemeId()+"",
                    requestCasRptParamMap, new Date(), context.getUploadWay(), uniqueId, userId, "1",
                    null, null, uniqueKey, batchCode, context.getBooktypeId());
            archiveRecord.set("org", context.getOrgId());
            result.setArchiveObject(archiveRecord);
        }
        // The period is always marked as needing archive, even when no report file was returned.
        context.setNeedArchiveIds(Collections.singleton(Long.parseLong(periodId.toString())));
        return result;
    }

    /**
     * 获取请求现金流日记账的参数
     * @param periodId 期间id
     * @return map
     */
    private Map<String, Object> getRequestCasRptParamMap(Object periodId){
        //查询组织id
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(context.getOrgId());
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formid",context.getBillType());
        paramMap.put("queryorgtype","org");
        // The print template tag is parsed from JSON, and only the first template in the list
        // decides the print id.
        List<PrintTemplate> templateList= SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(),PrintTemplate.class);
        String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
        paramMap.put("templateId",print);
        paramMap.put("printlang", PrintContext.get().getLang());
        paramMap.put("org",orgIdList);
        paramMap.put("iscontainclosed",Boolean.TRUE);
        paramMap.put("datetype","1");
        // Begin and end period are the same id, so the report covers exactly one period.
        paramMap.put("beginperiod",periodId);
        paramMap.put("endperiod",periodId);
        paramMap.put("radiogroup","1");
        return paramMap;
    }

    @Override
    protected Map<String, ?> prePareMapData() {
        return null;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }


    @Override
    protected void saveArchiveRecords(ArchiveContext context) {
        //没有报表数据时扣减归档计数并返回
        if ("1".equals(context.getIsReverse()) && contextData.getCasRptOutputData().getXmlInfos().isEmpty()) {
            String hasarchieveCountKey = context.getPageId() + "hasarchievecount";
            // The read and the write of the counter are done together inside one synchronized
            // block on the cache field.
            synchronized (cache) {
                String countString = cache.get(hasarchieveCountKey);
                int count = countString == null ? 0 : Integer.parseInt(countString);
                //更新归档完成总数量
                cache.put(hasarchieveCountKey, (count - 1) + "");
            }
            // Emptying the id set leaves no period marked as needing archive for this run.
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        // Hands the row handler's upload item, flag and description to the output data that
        // generateDescriptFile reads.
        contextData.getCasRptOutputData().setFileUploadItem(fileUploadItem);
        contextData.getCasRptOutputData().setFlag(flag);
        contextData.getCasRptOutputData().setDesc(desc);
        //8、生成描述文件xml，并上传描述文件
        fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context, contextData, getDescriptType(context.getBillType()));
        if (fileUploadItem != null) {
            // The description file is uploaded with the TRUE flag, while the report files were
            // uploaded with FALSE.
            this.uploadFile(fileUploadItem, this.billName, getClass().getName(), Boolean.TRUE);
        }

        List<String> uniqueKeys = new ArrayList<>(2);
        uniqueKeys.add(uniqueKey);

        this.noticeArchive(fileUploadItem);
        //9、保存归档申请记录
        if ("1".equals(context.getIsReverse())) {
            SaveArchiveUtils.batchSaveReportObjects(CLASS_NAME, contextData.getArchiveObjects(),
                    context.getBillType(), billName, uniqueKeys);
        } else {
            ReversalUtils.updateRptRecordToReserve(CLASS_NAME, uniqueKeys, context.getBillType(),
                    this.context.getReverseReason(), context.getBatchcode());
        }
    }

    /**
     * <p>根据单据类型获取描述文件类型<p>
     *
     * @param billType 单据类型
     * @return DescriptType 描述文件类型
     */
    private DescriptType getDescriptType(String billType){
        DescriptType descriptType;
        // Maps the two journal report types to their description types; any other type gives null.
        switch (billType){
            case "cas_bankjournalformrpt":
                descriptType = DescriptType.CAS_BANKJOURNALFORMRPT;
                break;
            case "cas_cashjournalformrpt":
                descriptType = DescriptType.CAS_CASHJOURNALFORMRPT;
                break;
            default:
                descriptType = null;
        }
        return descriptType;
    }

    /**
     * <p>根据单据类型获取业务类型<p>
     *
     * @param billType 单据类型
     * @return int 业务类型
     */
    private int getBusinessType(String billType){
        int businessType;
        // The numeric codes match the cases below; an unknown bill type falls to 0.
        switch (billType){
            case "cas_bankjournalformrpt":
                businessType = 17;
                break;
            case "cas_cashjournalformrpt":
                businessType = 18;
                break;
            default:
                businessType = 0;
        }
        return businessType;
    }
}
