/*
 * Archives the general ledger one account at a time for an organisation, book type and period. The
 * top-level execute takes its accounts either from an explicit range in the context or from every
 * first-level account. It loads the org, book type and period once, then calls the per-account
 * execute for each account in number order. Each call runs the report for one account, uploads its
 * PDF, and appends to shared lists an XML entry, an archive record and a unique key. Only the call
 * that has counted every account uploads one combined XML, saves or reverses the records and sends
 * the notice. If no account produced a report page, that final call instead decrements a cached
 * counter and clears the ids to archive.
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
 * 获取凭证总账数据并保存为pdf文件形式。 （按级次）
 *
 */
public class ArchiveGeneralledByFpyLogicUnitNew extends AbstractArchiveLogicUnit {

    private static final Log logger = LogFactory.getLog(ArchiveGeneralledByFpyLogicUnitNew.class);
    /**
     * Label passed to the upload, save, update and notice helpers. It holds the same text as the
     * per-period unit's label.
     */
    private static final String CLASS_NAME = "ArchiveGeneralledByFpyLogicUnit";
    /**
     * Archive-module cache, used here only for the counter read and written when no account yields
     * a report page.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    @Override
    protected void execute() {
        Map<String, Object> map = new HashMap<>();
        // 上传凭证起始期间和结束期间为当前期间
        map.put("org", orgId);
        map.put("startperiod", periodId);
        map.put("endperiod", periodId);
        map.put("bookType", booktypeId);
        // Level 1 is read only by getAllFirstLevelAccountId when no explicit range is given.
        map.put("accountlevel", 1);
        // 根据级次，查找所有科目id
        Set<Long> accountIdList = new HashSet<>(16);
        // A non-empty archive range is a Base64-serialised list of account id strings. Each string
        // is parsed to a Long, and the set removes duplicates, so "5","5","7" gives {5, 7}.
        if (StringUtils.isNotEmpty(context.getArchiverange())) {
            // 指定明细科目归档时的明细科目范围
            List<String> accountIdStrings=(List<String>) SerializationUtils.deSerializeFromBase64(context.getArchiverange());
            List<Long> parsedAccountIds = accountIdStrings.stream()
                    .map(item -> Long.parseLong(item))
                    .collect(Collectors.toList());
            // 去重
            accountIdList=new HashSet<>(parsedAccountIds);
        } else{
            accountIdList = SingleArchiveUtil.getAllFirstLevelAccountId(map);
        }
        // 根据科目id查询科目
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview", "id,name,number",
            new QFilter("id", "in", accountIdList).toArray(), "number");
        DynamicObject org =
            BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
        DynamicObject booktype = BusinessDataServiceHelper.loadSingleFromCache(booktypeId,
            "bd_accountbookstype", "number,name");

        // 归档期间
        DynamicObject period =
            BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number,name");
        // These accumulators are shared by every per-account call, and the last call reads them to
        // build the XML and the records.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        List<Map<String, String>> xmlList = new ArrayList<>();
        List<String> uniqueKeys = new ArrayList<>(16);
        List<Long> accountIds = new ArrayList<>();
        Map<String, String> accountIdsMap = new HashMap<>();
        for (DynamicObject dyn : dyns) {
            // Passing the total row count lets each call tell whether it is the last one.
            execute(dyn, org, booktype, period, xmlList, dynamicObjects, uniqueKeys, accountIds, accountIdsMap,
                dyns.size());
        }
    }

    protected void execute(DynamicObject account, DynamicObject org, DynamicObject booktype, DynamicObject period,
        List<Map<String, String>> xmlList, List<DynamicObject> dynamicObjects, List<String> uniqueKeys,
        List<Long> accountIds, Map<String, String> accountIdsMap, int size) {
        Long accountId = account.getLong("id");
        String accountName = account.getString("name");
        String accountNumber = account.getString("number");
        Date date = new Date();
        // Base key for the run. Each account that yields a page appends its own id to it.
        String uniqueKey = orgId + "-" + booktypeId + "-" + periodId;
        FileUploadItem fpyUploadItem = new FileUploadItem();
        try (ReportPrintUtil reportUtil = new ReportPrintUtil()) {
            Map<String, Object> map = new HashMap<>();
            // 上传凭证起始期间和结束期间为当前期间
            map.put("org", orgId);
            map.put("startperiod", periodId);
            map.put("endperiod", periodId);
            map.put("bookType", booktypeId);
            // Restricts the report to this one account, passed as a single-element array.
            map.put("account", new Long[] {accountId});
            map.put("currency", "allcurrency");
            String filedesc = "";
            String xmlFileName = "";
            map.put("isAsynQuery", Boolean.FALSE);
            // 核算组织
            String orgName = org.getString("name");
            String orgNumber = org.getString("number");
            String booktypeName = booktype.getString("name");
            String booktypeNumber = booktype.getString("number");
            // 归档期间
            String periodName = period.getString("name");
            String periodNumber;
            if (context.isAws()) {
                periodNumber = CreateXmlUtil.dealPeriodNumber(period.getString("number"));
            } else {
                periodNumber = CreateXmlUtil.dealAdjustmentPeriodNumber(period.getString("number"));
            }

            // 凭证组织
            String accountBookNo = orgNumber;
            String accountBookName = orgName;
            if (isSplitbook && context.isAws()) {
                accountBookNo = accountBookNo + booktypeNumber;
                accountBookName = accountBookName + booktypeName;
            }
            String institutionIssuesNo = "gl_" + booktypeNumber;
            // 套打文件名、报告描述
            String desc = billType + "_" + orgNumber + "_" + booktypeNumber + "_" + periodNumber;
            // Each PDF name ends with the account number, for example "X_01_A_P1_1001.pdf". The
            // XML name has no account part, so the run produces one XML.
            String fileName = desc + "_" + accountNumber + ".pdf";
            filedesc = String.format(ResManager.loadKDString("%s总账", "ArchiveGeneralledByFpyLogicUnit_0",
                "fi-aef-common", new Object[0]), orgName + booktypeName + periodName);
            // xml文件名
            xmlFileName = desc + "_" + batchCode + ".xml";

            // Counted before the page check, so every account moves the completion count. Every
            // account also enters the bill id map, as key "1001.1001" with book, period, bill and
            // account number.
            accountIds.add(accountId);
            accountIdsMap.put(accountId + "." + accountId + "",
                accountBookName + periodName + billName + accountNumber);
            // 生成总账打印文件
            String pageid = reportUtil.simulateReportSearch(billType, map);
            logger.info("accountId:{} pageId:{}", accountId, pageid);
            // Default item with a null file URL. It stays in use on reversal or when the report
            // returns no page id.
            fpyUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, 8,
                fileName, null, institutionIssuesNo, booktypeName);
            // A null page id means this account contributes no PDF, no XML entry, no record and no
            // unique key.
            if (pageid != null) {
                // For example, base key "1-2-3" and account 1001 give "1-2-3-1001".
                String accountUniqueKey = uniqueKey + "-" + accountId;
                uniqueKeys.add(accountUniqueKey);
                // 反结转只生成xml消息, 有打印报表的模式才上传pdf文件
                if (!"2".equals(isReverse)) {
                    String pdfUrl = null;
                    // A non-blank printSample uses the scheme's printId and printType. Otherwise
                    // the first template in the context's JSON list decides the print id and type.
                    if (StringUtils.isNotBlank(printSample)) {
                        pdfUrl = FileUtils.getPrintUrl(pageid, billType, printId, null, "report",
                            printType);
                    } else {
                        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(context.getPrintTemplatetag(), PrintTemplate.class);
                        String print = ArchiveSchemeHelper.queryPrintId(templateList.get(0).getTemplateNumber(),templateList.get(0).getPrintType());
                        pdfUrl = FileUtils.getPrintUrl(pageid, billType, print, null,
                            "report", templateList.get(0).getPrintType());
                    }
                    try {
                        // An IOException is logged with the account number and rethrown as a
                        // KDBizException. This ends the run in this call, before the final step is
                        // reached.
                        fpyUploadItem = buildPrintFileUploadItem(archivesCode, accountBookNo, accountBookName, periodNumber, batchCode, 8,
                            fileName, pdfUrl, institutionIssuesNo, booktypeName);
                    } catch (IOException ioException) {
                        logger.error(String.format("%1$s %2$s %3$s，%4$s 套打文件上传失败,异常 {%5$s}",
                            accountBookName, periodName, accountNumber, billName,
                            ExceptionUtils.getExceptionStackTraceMessage(ioException)));
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("%1$s %2$s %3$s，%4$s 套打文件上传失败,异常 {%5$s}", "ArchiveGeneralledByFpyLogicUnit_4",
                                "fi-aef-common", new Object[0]),
                            accountBookName, periodName, accountNumber, billName, ExceptionUtils
                                .getExceptionStackTraceMessage(ioException)));
                    }
                    uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.FALSE);
                }
                // In this mode the XML bill id is the account id, and the entry adds the account
                // number and name.
                String billId = accountId + "";
                Map<String, String> xmlMap = new HashMap<>();
                xmlMap.put("billid", billId);
                xmlMap.put("period", periodNumber);
                xmlMap.put("periodname", periodName);
                xmlMap.put("voucherorgname", accountBookName);
                xmlMap.put("voucherorgnumber", accountBookNo);
                xmlMap.put("subjno", accountNumber);
                xmlMap.put("subj", accountName);
                xmlMap.put("file", fileName);
                xmlList.add(xmlMap);
                // 生成待存入数据库的归档记录
                dynamicObjects.add(SingleArchiveUtil.getArhieveSubledDynamicObject(billType, accountNumber, application,
                    schemeId, map, date, uploadway, periodId, userId, "1", null, null, accountUniqueKey,
                    batchCode, booktypeId));
            }
            // With three accounts, the first two calls return here after counts 1 and 2. Only the
            // third, at count 3, goes on to the final step.
            if (accountIds.size() < size) {
                // 还有部分数据未处理
                return;
            }
            // A reversal with "2" marks every processed account id as needing archiving, and
            // otherwise only the period is marked.
            if ("2".equals(context.getIsReverse())) {
                // 反结转归档设置需要归档的id
                context.setNeedArchiveIds(new HashSet<>(accountIds));
            } else {
                context.setNeedArchiveIds(Collections.singleton(periodId));
            }
            // No account yielded a page, so there is nothing to describe or save.
            if (xmlList.size() == 0) {
                // 没有可归档的科目明细时，已归档计数减一
                String hasarchieveCountKey = context.getPageId() + "hasarchievecount";
                // The read and the write of the counter happen under a lock on the cache object.
                // An absent counter counts as 0, so the first decrement stores "-1".
                synchronized (cache) {
                    String countString = cache.get(hasarchieveCountKey);
                    int count = countString == null ? 0 : Integer.parseInt(countString);
                    cache.put(hasarchieveCountKey, (count - 1) + "");
                }
                // Clears the ids to archive and returns before any XML upload, record change or
                // notice.
                context.setNeedArchiveIds(new HashSet<>());
                return;
            }
            // The XML covers every accumulated account entry under one file description, and any
            // failure aborts with a KDBizException.
            String xmlstr = "";
            try {
                // 创建xml文件
                xmlstr = CreateXmlUtil.createGeneralledgerXml(filedesc, xmlList, flag);
            } catch (Exception exception) {
                logger.error(String.format("创建%1$s的xml描述失败{%2$s}", billName,
                    ExceptionUtils.getExceptionStackTraceMessage(exception)));
                throw new KDBizException(
                    String.format(ResManager.loadKDString("创建%1$s的xml描述失败{%2$s}。", "ArchiveGeneralledByFpyLogicUnit_2",
                        "fi-aef-common", new Object[0]), billName,
                        ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }
            // xml文件名
            fpyUploadItem.setFilebase64(xmlstr);
            fpyUploadItem.setFileName(xmlFileName);
            fpyUploadItem.setBillidsMap(accountIdsMap);
            uploadFile(uploadUrl, fpyUploadItem, billName, CLASS_NAME, Boolean.TRUE);
            // 保存归档记录或更新为反结转
            if ("1".equals(isReverse)) {
                saveSubObjects(CLASS_NAME, dynamicObjects, billType, billName, uniqueKeys);
            } else {
                updateSubleToReserve(CLASS_NAME, uniqueKeys, billType, context.getReverseReason(), batchCode);
            }
            noticeArchive(uploadNoticeUrl, fpyUploadItem, billName, CLASS_NAME);
        }
    }

}
