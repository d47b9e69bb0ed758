/*
 * Archives subsidiary-ledger reports for one organisation, book type and period, one PDF per
 * account, and then sends an XML description of them to the archive service. execute picks the
 * accounts, either from the serialized archive range or from every detail account, and fills the
 * two account maps. For each account it simulates a report search, gets a print URL, uploads the
 * file and collects an XML entry and an archive record. After the loop the XML goes on the last
 * upload item and is uploaded, old records for the run key are deleted, records are saved or
 * marked reversed according to isReverse, and the archive system is notified. getAllAccountId
 * walks parent links upward to collect top-level account ids.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.ReportPrintUtil;
import kd.fi.aef.logicunit.AbstractArchiveLogicUnit;

/**
 * 总账-FPY-明细账
 */
@SuppressWarnings("unchecked")
public class ArchiveSubledgerByFpyLogicUnit extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveSubledgerByFpyLogicUnit.class);

    /**
     * Label passed to every upload, save, reverse and notice helper call.
     */
    private static final String CLASS_NAME = "ArchiveSubledgerByFpyLogicUnit";

    /**
     * Filled from the bd_accountview query in execute and read for each account to build file
     * names, XML entries and archive records; as instance state, entries from an earlier execute
     * on the same object remain.
     */
    private Map<Long, String> accountIdAndName = new HashMap<Long, String>();
    private Map<Long, String> accountIdAndNumber = new HashMap<Long, String>();

    /**
     * Distributed archive cache that holds the per-page counter of archived batches, which is
     * decremented when nothing is archived.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @Override
    protected void execute() {
        Date date = new Date();

        // Run key org-booktype-period, e.g. orgId 1, booktypeId 2, periodId 3 gives "1-2-3"; each
        // account appends "-accountId" to it.
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        List<Map<String, String>> xmlInfos = new ArrayList<>();
        FileUploadItem fpyUploadItem = new FileUploadItem();
        String xmlDesc = "";
        String xmlFileDesc = "";
        // Base query parameters, used first for the detail-account lookup and then refilled for
        // each account's report search.
        Map<String, Object> map = new HashMap<>();
        map.put("org", orgId);
        map.put("startperiod", periodId);
        map.put("endperiod", periodId);
        map.put("bookType", booktypeId);

        Set<Long> accountIdList = new HashSet<>(16);
        if (StringUtils.isNotEmpty(context.getArchiverange())) {//按存档范围归档
            // The archive range is a Base64-serialized list of id strings; each one is parsed to a
            // Long, so a non-numeric entry throws NumberFormatException.
            List<String> archiveRangeList = (List) SerializationUtils.deSerializeFromBase64(context.getArchiverange());
            List<Long> archiveRangeIds = archiveRangeList.stream().map(item -> Long.parseLong(item)).collect(Collectors.toList());
            accountIdList = new HashSet<>(archiveRangeIds);
        } else {
            accountIdList = SingleArchiveUtil.getAllDetailAccountId(map);
        }

        // The query keeps only ids that exist in bd_accountview; the set is then cleared and
        // refilled from these rows alone, and the HashSet does not keep the number order.
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", "id,name,number", new QFilter("id", "in", accountIdList).toArray(), "number");

        accountIdList.clear();

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org", "number,name");
        String orgName = org.getString("name");
        String orgNumber = org.getString("number");
        DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(booktypeId), "bd_accountbookstype", "number,name");
        String booktypeName = booktype.getString("name");
        String booktypeNumber = booktype.getString("number");
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(periodId), "bd_period", "number,name");
        String periodName = period.getString("name");
        String periodNumber;
        // AWS targets and other targets normalise the period number differently; the result
        // appears in every file name and XML entry.
        if (context.isAws()) {
            periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
        } else {
            periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
        }
        String accountBookNo = orgNumber;
        String accountBookName = orgName;
        // Only split-book AWS archives append the book type to the book number and name, e.g. org
        // "01" and book type "A" give "01A".
        if (isSplitbook && context.isAws()) {
            accountBookNo = accountBookNo + booktypeNumber;
            accountBookName = accountBookName + booktypeName;
        }

        String institutionIssuesNo = "gl_" + booktypeNumber;

        for (DynamicObject d : accounts) {
            accountIdList.add(d.getLong("id"));
            accountIdAndName.put(d.getLong("id"), d.getString("name"));
            accountIdAndNumber.put(d.getLong("id"), d.getString("number"));
        }
        // For a reversal the need-archive ids are the account ids; otherwise they are the single
        // period id.
        if ("2".equals(context.getIsReverse())) {//归档反冲，标记所有科目存档状态为待归档
            context.setNeedArchiveIds(new HashSet<>(accountIdList));
        } else {
            context.setNeedArchiveIds(Collections.singleton(periodId));
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        List<String> uniqueKeys = new ArrayList<>(16);
        for (Long accountId : accountIdList) {
            // A new ReportPrintUtil is made for each account and closed on leaving the block,
            // including through the continue after a print failure.
            try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
                // Every parameter is put again on each pass because account is removed after each
                // archived account.
                map.put("isAsynQuery", false);
                map.put("org", orgId);
                map.put("startperiod", periodId);
                map.put("endperiod", periodId);
                map.put("bookType", booktypeId);
                map.put("account", new Long[]{accountId});
                map.put("currency", "allcurrency"); // 原币、本位币、其它币别全部
                map.put("showleafaccount", Boolean.TRUE);
                // The key is added before the search, so accounts with no report data or a failed
                // print URL still appear in the list passed to the save or reverse step.
                String accountUniqueKey = uniqueKey + "-" + accountId;
                uniqueKeys.add(accountUniqueKey);
                String pageId = reportUtil.simulateReportSearch(billType, map);
                logger.info("accountId:{} pageId:{}", accountId, pageId);
                // A null pageId skips the account with no file, XML entry or record; xmlFileDesc
                // and xmlDesc don't depend on the account, so the last assignment is the one used
                // for the XML upload.
                if (pageId != null) {
                    //如果没有查到数据的报表pageId为null
                    xmlFileDesc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + batchCode;
                    xmlDesc = String.format(ResManager.loadKDString("%s明细账", "ArchiveSubledgerByFpyLogicUnit_0", "fi-aef-common"), orgName + booktypeName + periodName);
                    String fileName = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber + "_" + accountIdAndNumber.get(accountId) + ".pdf";
                    // For isReverse "2" the item carries only metadata and a null URL, and nothing
                    // is uploaded for the account.
                    if ("2".equals(isReverse)) {// 不上传pdf
                        fpyUploadItem = new FileUploadItem(this.archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, 9, fileName, null, institutionIssuesNo, booktypeName);
                    } else {
                        String pdfUrl = null;
                        try {
                            // With a print sample set, the scheme's printId and printType are
                            // used; otherwise the first entry of the context's print template JSON
                            // gives the template number, which is resolved to a print id, and the
                            // print type.
                            if (StringUtils.isNotBlank(printSample)) {
                                pdfUrl = FileUtils.getPrintUrl(pageId, billType, printId, null, "report", printType);
                            } else {
                                List<PrintTemplate> templateList = (List<PrintTemplate>) SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                                String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(), templateList.get(0).getPrintType());
                                pdfUrl = FileUtils.getPrintUrl(pageId, billType, print, null, "report", templateList.get(0).getPrintType());
                            }
                        } catch (Exception e) {
                            // A print URL failure is only logged and the account is skipped, so
                            // the run goes on without that account's PDF.
                            logger.error("accountId:{} pageId:{} error: {}", accountId, pageId, e);
                            continue;
                        }
                        try {
                            // Unlike a print URL failure, an IOException here stops the whole run
                            // with a localized business exception.
                            fpyUploadItem = buildPrintFileUploadItem(this.archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, 9, fileName, pdfUrl, institutionIssuesNo, booktypeName);
                        } catch (IOException e) {
                            String errDetail = ExceptionUtils.getExceptionStackTraceMessage(e);
                            logger.error(String.format("%1$s %2$s %3$s，%4$s 套打文件上传失败,异常 {%5$s}", accountBookName, periodName, accountIdAndNumber.get(accountId), billName, errDetail));
                            throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s，%4$s 套打文件上传失败,异常 {%5$s}", "ArchiveSubledgerByFpyLogicUnit_4", "fi-aef-common"), accountBookName, periodName, accountIdAndNumber.get(accountId), billName, errDetail));
                        }
                        // FALSE marks a per-account PDF upload; the XML upload below passes TRUE.
                        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                    }
                    //记录xml描述
                    Map<String, String> xmlInfo = new HashMap<>();
                    // billid is the account id; getSubsidiaryBillidsMap later builds the item's
                    // bill id map from these entries.
                    xmlInfo.put("billid", accountId + "");
                    xmlInfo.put("period", periodNumber);
                    xmlInfo.put("periodname", periodName);
                    xmlInfo.put("voucherorgnumber", accountBookNo);
                    xmlInfo.put("voucherorgname", accountBookName);
                    xmlInfo.put("subjno", accountIdAndNumber.get(accountId));
                    xmlInfo.put("subj", accountIdAndName.get(accountId));
                    xmlInfo.put("file", fileName);
                    xmlInfos.add(xmlInfo);

                    // Record with state "1", keyed by accountUniqueKey; it is saved only when
                    // isReverse is "1".
                    DynamicObject archiveObj = SingleArchiveUtil.getArhieveSubledDynamicObject(billType, accountIdAndNumber.get(accountId), application, schemeId, map, date, uploadway, periodId, userId, "1", null, null, accountUniqueKey, batchCode, booktypeId);

                    dynamicObjects.add(archiveObj);
                    map.remove("account");
                }
            }
        }
        // No account produced a file, so the page's archived-batch counter drops by one, e.g. "3"
        // becomes "2" and a missing value becomes "-1". The need-archive ids are emptied, and
        // nothing is uploaded, deleted or saved.
        if (xmlInfos.isEmpty()) {
            //减去一个批次
            String hasarchieveCountKey = context.getPageId() + "hasarchievecount";
            synchronized (cache) {
                String countString = cache.get(hasarchieveCountKey);
                int count = countString == null ? 0 : Integer.parseInt(countString);
                this.cache.put(hasarchieveCountKey, count - 1 + "");
            }
            context.setNeedArchiveIds(new HashSet<>());
            return;
        }

        String xmlstr = "";
        try {
            xmlstr = CreateXmlUtil.createSubledgerXml(xmlDesc, xmlInfos, flag);
        } catch (Exception e) {
            String errDetail = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName, errDetail));
            throw new KDBizException(String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。",
                    "ArchiveSubledgerByFpyLogicUnit_2", "fi-aef-common"), billName, errDetail));
        }
        // fpyUploadItem is the one built for the last archived account, so the XML upload reuses
        // its book, period, batch and code fields, with its content and file name replaced.
        fpyUploadItem.setFilebase64(xmlstr);
        fpyUploadItem.setFileName(xmlFileDesc + ".xml");
        fpyUploadItem.setBillidsMap(getSubsidiaryBillidsMap(xmlInfos));

        uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);

        // Deletes records keyed by the run key without the account suffix, while new records use
        // the per-account key accountUniqueKey.
        QFilter idFilter = new QFilter("billtype.id", "=", "gl_rpt_subledger");
        QFilter keyFilter = new QFilter("uniqueKey", "=", uniqueKey);
        DeleteServiceHelper.delete("aef_acelre", new QFilter[]{idFilter, keyFilter});

        // isReverse "1" saves the new per-account records; any other value marks the records under
        // the same keys as reversed, with the context's reason and this batch code.
        if ("1".equals(isReverse)) {
            saveSubObjects(CLASS_NAME, dynamicObjects, billType, billName, uniqueKeys);
        } else {
            updateSubleToReserve(CLASS_NAME, uniqueKeys, billType, context.getReverseReason(), batchCode);
        }

        //通知档案系统归档
        noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
    }

    /**
     * Each key is the account id on both sides of a dot, e.g. billid "1001" gives "1001.1001"; the
     * value joins book name, period name, bill name and account number. Repeated account ids
     * collapse to one entry.
     */
    private Map<String, String> getSubsidiaryBillidsMap(List<Map<String, String>> xmlInfos) {
        Map<String, String> billidsMap = new HashMap<>(xmlInfos.size());
        for (Map<String, String> map : xmlInfos) {
            billidsMap.put(map.get("billid") + "." + map.get("billid"), map.get("voucherorgname") + map.get("periodname") + billName + map.get("subjno"));
        }
        return billidsMap;
    }

    /**
     * 递归获取所有一级科目的ID
     */
    private void getAllAccountId(Set<Long> accountIdList, List<Long> accountMasterIdList, Long orgId, Boolean flag) {
        // The first call (flag true) matches accounts by master id within the org's base-data
        // scope; recursive calls match the queued parent ids by primary id.
        List<QFilter> filters = new ArrayList<>();
        if (flag) {
            filters.add(new QFilter("masterid", "in", accountMasterIdList));
            filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        } else {
            filters.add(new QFilter("id", "in", accountMasterIdList));
        }
        try (DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id,parent.id parentid", filters.toArray(new QFilter[0]), null)) {
            // The input list is cleared and reused for the next level's parent ids, so the
            // caller's list is used up.
            accountMasterIdList.clear();
            if (rows != null) {
                for (Row row : rows) {
                    // A parent id of 0 marks a top-level account, and its id is kept; any other
                    // parent is queued for the next pass. E.g. 300 has parent 200, whose parent is
                    // 0, so 200 is added on the second pass.
                    if (row.getLong("parentid") == 0) {
                        accountIdList.add(row.getLong("id"));
                    } else {
                        accountMasterIdList.add(row.getLong("parentid"));
                    }
                }
            }
        }
        // Recursion stops when a pass finds no parents; the result set drops duplicates when
        // accounts share an ancestor, though the queued parent list may repeat ids.
        if (!accountMasterIdList.isEmpty()) {
            getAllAccountId(accountIdList, accountMasterIdList, orgId, Boolean.FALSE);
        }
    }
}
