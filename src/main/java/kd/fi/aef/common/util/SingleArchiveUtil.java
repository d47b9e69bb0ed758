/*
 * Static helpers for the archiving module that build unsaved DynamicObject records, query
 * attachment, image and filing tables, wrap PDF bytes in FileItem objects and call a remote report
 * print service. The record builders fill entities such as aef_acelre, aef_acelre_tax,
 * aef_acelre_rpt and aef_archieve_imagepath from arguments or from a dataset Row, and return them
 * for the caller to save (saveAefAcelreByFtp saves two such lists). insertInvoicePool picks a pool
 * entity from a ticket type, then getArhievePoolDynamicObject copies invoice or statement JSON
 * into it, using setEntry for the voucher entry row and getBooleanValue for yes/no flags. The only
 * shared state is the ThreadCache key "glVoucher", which createThreadCache fills for later readers
 * on the same thread. The two account helpers resolve an account table and period end date from a
 * parameter map before listing account ids.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.bd.util.AccountUtils;

/**
 * 归档通用工具类
 *
 */
public class SingleArchiveUtil {


    /**
     * Used only by invokeBcmPrintService, both for the error log and for the parameter and result
     * logs written through LogUtil.
     */
    private static final Log logger = LogFactory.getLog(SingleArchiveUtil.class);

    /**
     * 可以执行pdf转换支持的文件格式
     */
    private static final String[] aviliableFormat = {"jpg", "png", "jpeg", "bmp", "doc", "docx", "xlsx", "xls", "pdf"};


    /**
     * 创建记录分录凭证的ThreadCache
     *
     * @param billType 单据标识
     * @param ids      单据体标识id
     */
    public static void createThreadCache(String billType, Set<Long> ids) {
        // The query flattens vouchers into one row per entry, so a voucher with three entries
        // yields three rows with the same id; sorting by id and then entries.seq keeps each
        // voucher's rows in entry order in the lists built below.
        DynamicObjectCollection dyns = QueryServiceHelper.query(billType, "id,entries.id,entries.currency.id,"
                + "entries.account,entries.account.number,entries.account.fullname,entries.assgrp.value", new QFilter[]{new QFilter("id", "in", ids)}, "id,entries.seq");
        // Keys are voucher ids read with getString, so any reader of the cached map must look up
        // ids as strings, not as Long.
        Map<String, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject dyn : dyns) {
            String id = dyn.getString("id");
            List<DynamicObject> dys = map.get(id);
            // The first row seen for an id creates its list; each later row for that id is
            // appended to the same list, and re-putting it stores the same reference again.
            if (dys == null || dys.isEmpty()) {
                dys = new ArrayList<>();
                dys.add(dyn);
                map.put(id, dys);
            } else {
                dys.add(dyn);
                map.put(id, dys);
            }
        }
        // Each call replaces whatever was stored under "glVoucher" for the current thread, so only
        // the most recent bill type and id set can be read back.
        ThreadCache.put("glVoucher", map);
    }

    /**
     * 生成归档用文件流
     *
     * @param tenantId 租户id
     * @param pdfData  影像二进制
     * @param billid   单据id
     * @param billType 单据标识
     * @return FileItem 文件信息
     */
    public static FileItem getFileItem(String tenantId, String accountId, byte[] pdfData, String billid, String billType) {
        // ByteArrayInputStream reads the given array directly without copying it, so the bytes
        // must not change until the FileItem is consumed; a null array throws NullPointerException
        // here.
        InputStream in = new ByteArrayInputStream(pdfData);
        // The display name is only the bill id plus ".pdf", e.g. billid "1001" gives "1001.pdf";
        // the storage path adds tenant, account and bill type through FileNameUtils.
        String fileName = billid + ".pdf";
        FileItem fileItem = new FileItem(fileName, FileNameUtils.getBillImageFileName(tenantId, accountId, billType, fileName), in);
        return fileItem;
    }

    /**
     * 获取归档表影像地址动态对象
     *
     * @param url         影像url
     * @param billType    单据标识
     * @param imageType   影像类型
     * @param billId      单据id
     * @param userId      归档人员id
     * @param filename    文件名称
     * @param date        归档时间
     * @return 归档表影像地址动态对象
     */
    public static DynamicObject getBillPathDynamicObject(String url, String billType, int imageType, Long billId, Long userId, String filename, Date date) {
        // Builds a fresh, unsaved image path record from metadata; saving is left to the caller,
        // for example through the filePaths list of saveAefAcelreByFtp.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_archieve_imagepath");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billid", billId);
        temp.set("imagetype", imageType);
        temp.set("imagepath", url);
        temp.set("billtype", billType);
        temp.set("filename", filename);
        temp.set("archievetime", date);
        temp.set("archieveid", userId);
        return temp;
    }

    /**
     * 获取归档记录动态对象
     *
     * @param billType    单据标识
     * @param application 应用
     * @param schemeId    归档方案id
     * @param row         数据集
     * @param userId      归档人员id
     * @param date        归档时间
     * @param uploadway   上传方式
     * @param optype      操作类型
     * @param reason      上传原因
     * @param billbizdate 单据业务日期
     * @param uniquekey   其他字段1监控数据标识，唯一键
     * @param batchCode   其他字段2批次
     * @return 归档记录动态对象
     */
    public static DynamicObject getArhieveRecordDynamicObject(String billType, String application, String schemeId,
                                                              Row row, Long userId, Date date, String uploadway, String optype, String reason, Date billbizdate, String uniquekey, String batchCode) {
        // Same entity as the report and subledger record builders further down; this one takes
        // bill data from a dataset Row.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype", billType);
        temp.set("application", application);
        // The scheme id must be a numeric string; null or non-numeric text makes Long.valueOf
        // throw NumberFormatException before any other field is set.
        temp.set("wayid", Long.valueOf(schemeId));
        // With a null row the record keeps no bill number, bill id, org or filing period, and only
        // the common fields below are filled.
        if (null != row) {
            // Column names in the row are resolved through ArchiveUtil.getFieldName for the bill
            // number and id, while "org" is read by its plain name.
            temp.set("billno", row.getString(ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType))));
            temp.set("billid", row.getLong(ArchiveUtil.getFieldName(billType, "id")));
            temp.set("org", row.getLong("org"));
            // The filing period column depends on bill type: gl_voucher uses periodid and also
            // sets booktypeid, fa_card_fin uses period, and the two cas_ types use periodid; any
            // other type leaves filingperiod unset.
            if ("gl_voucher".equals(billType)) {
                temp.set("filingperiod", row.getLong("periodid"));
                temp.set("booktype", row.getLong("booktypeid"));
            }
            if ("fa_card_fin".equals(billType)) {
                temp.set("filingperiod", row.getLong("period"));
            }
            if ("cas_balanceadjust".equals(billType) || "cas_bankstatement".equals(billType)) {
                temp.set("filingperiod", row.getLong("periodid"));
            }
        }

        temp.set("batchcode", batchCode);
        temp.set("uploadway", uploadway);
        temp.set("type", optype);
        temp.set("reason", reason);
        temp.set("billbizdate", billbizdate);
        temp.set("uniquekey", uniquekey);
        // Every record built in this class uses status "C", the same user id for filer, creator,
        // auditor and modifier, and the same date for the execution, creation and modification
        // times.
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }



    /**
     * 获取税务归档记录动态对象
     *
     * @param archiveLogInfo 归档日志信息
     * @return 税务归档记录动态对象
     */
    public static DynamicObject getTaxArhieveDynamicObject(ArchiveLogInfo archiveLogInfo) {
        // Unlike getArhieveRecordDynamicObject, every value comes from the ArchiveLogInfo getters,
        // so the scheme id is stored as the getter returns it with no numeric conversion.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre_tax");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype", archiveLogInfo.getBilltype());
        temp.set("application", archiveLogInfo.getApplication());
        temp.set("wayid", archiveLogInfo.getSchemeId());
        temp.set("billno", archiveLogInfo.getBillno());
        temp.set("billid", archiveLogInfo.getBillid());
        temp.set("org", archiveLogInfo.getOrgId());
        temp.set("batchcode", archiveLogInfo.getBatchCode());
        temp.set("uploadway", archiveLogInfo.getUploadway());
        temp.set("type", archiveLogInfo.getType());
        temp.set("reason", archiveLogInfo.getReason());
        temp.set("billbizdate", archiveLogInfo.getBillbizdate());
        temp.set("group", archiveLogInfo.getGroupId());
        temp.set("otherdata_tag", archiveLogInfo.getOtherdata());
        // The filing period comes straight from getPeriod rather than from a bill-type-specific
        // column as in the other builders.
        temp.set("filingperiod", archiveLogInfo.getPeriod());
        temp.set("taxarchivedata", archiveLogInfo.getTaxarchivedata());
        temp.set("group", archiveLogInfo.getGroupId());
        // skssqq and skssqz are copied unchanged from the log info getters of the same names.
        temp.set("skssqq", archiveLogInfo.getSkssqq());
        temp.set("skssqz", archiveLogInfo.getSkssqz());
        temp.set("billstatus", "C");
        temp.set("filingid", archiveLogInfo.getUserId());
        temp.set("creator", archiveLogInfo.getUserId());
        temp.set("auditor", archiveLogInfo.getUserId());
        temp.set("modifier", archiveLogInfo.getUserId());
        temp.set("fexetime", archiveLogInfo.getDate());
        temp.set("createtime", archiveLogInfo.getDate());
        temp.set("modifytime", archiveLogInfo.getDate());
        return temp;
    }

    /**
     * 调用报表归档接口并处理返回值
     *
     * @param context 归档上下文
     * @return 报表文件路径
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, String> invokeBcmPrintService(ArchiveContext context) {
        // The archive range JSON on the context supplies the model, org list, report templates,
        // currency and amount unit; the scenario, year and period come from the context itself.
        ArchiveRangeInfo info = SerializationUtils.fromJsonString(context.getArchiverange(), ArchiveRangeInfo.class);
        Map<String, Object> param = new HashMap<>(8);
        param.put("modelId", info.getModelId());
        // Builds org id to scope from the org JSON list, e.g. an element {"id":"100","scope":"1"}
        // becomes 100L mapped to 1; a repeated id keeps the last scope, and a non-numeric value
        // throws NumberFormatException here, outside the try block.
        Map<Long, Integer> orgs = new HashMap<>(2);
        List<Map<String, String>> orgList = SerializationUtils.fromJsonString(info.getOrgJson(), List.class);
        for (Map<String, String> map : orgList) {
            orgs.put(Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope")));
        }
        param.put("orgs", orgs);
        param.put("templateIds", info.getReportEntityIds());
        param.put("currencyId", info.getCurrencyId());
        param.put("dataUnit", info.getAmountUnit());
        param.put("scenarioId", context.getBcmscene());
        param.put("fyId", context.getBcmfy());
        param.put("periodId", context.getBcmperiod());
        // isOnlyReport is always true and permCheck follows the context's merged-report auth flag,
        // both passed as-is to the remote service.
        param.put("isOnlyReport", Boolean.TRUE);
        param.put("permCheck", context.isMergeRptArchiveCheckAuth());
        Map<String, String> result = null;
        // The current request context gets its client full context path from the
        // "domain.contextUrl" setting before the remote call, and this setting stays on the
        // context after the method returns.
        RequestContext.get().setClientFullContextPath(ConfigurationUtil.getString("domain.contextUrl"));
        // Any exception from the private overload is logged with its stack trace and rethrown as
        // KDBizException whose localized message embeds that trace; on success the result is never
        // null because the overload returns an empty map instead.
        try {
            result = invokeBcmPrintService(param);
        } catch (Exception e) {
            logger.error(String.format("归档失败：{%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDBizException(String.format(ResManager.loadKDString("调用报表归档接口失败{%s}。",
                    "ArchiveReportFormByDowJonesLogicUnit_2",
                    "fi-aef-common",
                    new Object[]{}), ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        return result;
    }

    /**
     * 调用报表归档服务
     *
     * @param param 参数
     * @return 返回文件路径
     */
    @SuppressWarnings("unchecked")
    private static Map<String, String> invokeBcmPrintService(Map<String, Object> param) {
        // Logs the request parameters before dispatch so that the input is recorded even if the
        // remote call fails.
        LogUtil.printLog(logger, ResManager.loadKDString("报表归档入参：{}", "SingleArchiveUtil_2", "fi-aef-common", new Object[]{}), param);
        // Dispatches to ReportPrintMsService.getPrintUrls in the fi/bcm service with the parameter
        // map as its single argument; the returned object is cast unchecked to a String map.
        Map<String, String> result = (Map<String, String>) DispatchServiceHelper
                .invokeBizService("fi", "bcm", "ReportPrintMsService", "getPrintUrls", new Object[]{param});
        LogUtil.printLog(logger, ResManager.loadKDString("报表归档参数：{}，返回值 ：{}", "SingleArchiveUtil_0", "fi-aef-common", new Object[]{}), param, result);
        if (null != result) {
            // Keeps entries whose key is not null and either does not end in "_0" or is exactly
            // "type_0"; e.g. {"a_0":u1,"a_1":u2,"type_0":t} becomes {"a_1":u2,"type_0":t}.
            // Collectors.toMap rejects null values, so a kept entry with a null value raises
            // NullPointerException, which the public overload wraps.
            result = result.entrySet().stream().filter(r -> null != r.getKey() && (!r.getKey().endsWith("_0") || r.getKey().equals("type_0")))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            // A null service result becomes Collections.emptyMap(), which is immutable, so callers
            // must not add to the returned map.
            result = Collections.emptyMap();
        }
        LogUtil.printLog(logger, ResManager.loadKDString("处理后报表归档参数：{}，返回值 ：{}", "SingleArchiveUtil_1", "fi-aef-common", new Object[]{}), param, result);
        return result;
    }

    /**
     * 获取报表归档记录动态对象
     *
     * @param schemeId    归档方式id
     * @param userId      归档人员id
     * @param date        归档时间
     * @param uploadway   上传方式
     * @param optype      操作类型
     * @param reason      上传原因
     * @param billbizdate 单据业务日期
     * @param uniquekey   其他字段1监控数据标识，唯一键
     * @param bcmscene    情景id
     * @param bcmfy       年
     * @param bcmperiod   会计期间
     * @param batchcode   导入批次
     * @return 归档记录动态对象
     */
    public static DynamicObject getRptArhieveRecordDynamicObject(String schemeId, Long userId, Date date,
                                                                 String uploadway, String optype, String reason,
                                                                 Date billbizdate, String uniquekey, long bcmscene, long bcmfy,
                                                                 long bcmperiod, String batchcode) {
        // Report archive records live in aef_acelre_rpt and carry no source bill id; they are
        // identified by scenario, year, period and the unique key.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre_rpt");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("wayid", Long.valueOf(schemeId));
        temp.set("uploadway", uploadway);
        temp.set("type", optype);
        temp.set("reason", reason);
        temp.set("billbizdate", billbizdate);
        temp.set("uniquekey", uniquekey);
        // A key split on "_" into exactly three parts gives the BCM org id and template id from
        // the first two, e.g. "101_202_303" sets bcmorgid 101 and bcmtemplateid 202 and ignores
        // the third part; any other part count sets neither, and a non-numeric part throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(uniquekey)) {
            String[] arr = uniquekey.split("_");
            if (arr.length == 3) {
                temp.set("bcmorgid", Long.parseLong(arr[0]));
                temp.set("bcmtemplateid", Long.parseLong(arr[1]));
            }
        }
        // The bill type is fixed to "aef_rpt" whatever scheme is passed.
        temp.set("billtype", "aef_rpt");
        temp.set("bcmscene", bcmscene);
        temp.set("bcmfy", bcmfy);
        temp.set("bcmperiod", bcmperiod);
        temp.set("batchcode", batchcode);
        // Status "2" is written only when system parameter needwritebackstatus is true, with false
        // as its default; otherwise the status keeps the entity's default.
        if (SysParamConfig.getBoolean("needwritebackstatus", false)) {
            temp.set("status", "2");
        }
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }

    /**
     * 获取附件信息
     *
     * @param billType 单据标识
     * @param ids      单据体标识id
     * @return 附件数据集
     */
    public static DataSet getAttacheDynamicObjects(String billType, Set<Long> ids) {
        // Attachments are matched by bill type and by finterid, which is compared as text, so the
        // Long ids are turned into strings first; a null id set throws NullPointerException.
        QFilter billTypeFilter = new QFilter("fbilltype", "=", billType);
        QFilter billIdFilter = new QFilter("finterid", "in", ids.stream().map(x -> x.toString()).collect(Collectors.toSet()));
        QFilter[] filters = new QFilter[]{billTypeFilter, billIdFilter};
        // The DataSet is returned open and unsorted, so the caller owns it and must close it.
        DataSet attaches = QueryServiceHelper.queryDataSet("getAttacheDynamicObjects", "bos_attachment", "finterid,fattachmentname,ffileid,fextname", filters, null);
        return attaches;
    }


    /**
     * 根据ftp归档保存档案记录
     *
     * @param dynamicObjects 归档日志
     * @param filePaths      文件路径
     */
    public static void saveAefAcelreByFtp(ArrayList<DynamicObject> dynamicObjects, ArrayList<DynamicObject> filePaths) {
        // Archive logs are saved before file path records, in two separate save calls; an empty
        // list becomes an empty array.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
        SaveServiceHelper.save(filePaths.toArray(new DynamicObject[]{}));
    }

    /**
     * @param tenantId 租户id
     * @param pdfData  pdf二进制
     * @param billType 归档方案名称
     * @param map      报表归档参数
     * @return 文件流
     */
    public static FileItem getReportFileItem(String tenantId, String accountId, byte[] pdfData, String billType, Map<String, Object> map) {
        // As in getFileItem, the stream reads the caller's byte array without copying it.
        InputStream in = new ByteArrayInputStream(pdfData);
        String periodStr = "";
        // Both period values come through String.valueOf, so a missing key yields the text "null";
        // equal periods give one value, e.g. 5 and 5 give "5", while 5 and 7 give "5-7".
        String startperiod = String.valueOf(map.get("startperiod"));
        String endperiod = String.valueOf(map.get("endperiod"));
        if (startperiod.equals(endperiod)) {
            periodStr = startperiod;
        } else {
            periodStr = startperiod + "-" + endperiod;
        }
        // Name format is billType-org-period.pdf, e.g. "xx-100-5-7.pdf"; org is also converted as
        // text, so a missing org appears as "null".
        String fileName = billType + "-" + map.get("org") + "-" + periodStr + ".pdf";
        FileItem fileItem = new FileItem(fileName, FileNameUtils.getRptImageFileName(tenantId, accountId, billType, fileName), in);
        return fileItem;
    }

    /**
     * 获取财务报表归档record动态对象
     *
     * @param billType 单据归档名称
     * @param appId    应用id
     * @param schemeId 归档方案id
     * @param map      入参
     * @param date     归档时间
     * @param uploadway
     * @param billId
     * @param userId
     * @param optype
     * @param reason
     * @param billbizdate
     * @param uniquekey
     * @param batchcode
     * @return
     */
    public static DynamicObject getArhieveRecordRptDynamicObject(String billType, String appId, String schemeId, Map<String, Object> map, Date date, String uploadway, Long billId, Long userId, String optype, String reason, Date billbizdate, String uniquekey, String batchcode, Long booktypeId) {
        // Org and filing period are taken unconverted from the map, with endperiod as the filing
        // period, so their types must already match the entity fields.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype", billType);
        temp.set("application", appId);
        temp.set("wayid", Long.valueOf(schemeId));
        temp.set("org", map.get("org"));
        temp.set("filingperiod", map.get("endperiod"));
        // The bill number field holds the description that BillType gives for the bill type, since
        // a report has no real bill number.
        temp.set("billno", BillType.getBillTypeDesc(billType));
        temp.set("billid", billId);
        temp.set("uploadway", uploadway);
        temp.set("type", optype);
        temp.set("reason", reason);
        temp.set("billbizdate", billbizdate);
        temp.set("uniquekey", uniquekey);
        temp.set("batchcode", batchcode);
        // booktypeId may be null, in which case the book type stays empty.
        temp.set("booktype", booktypeId);
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }


    /**
     * 获取核算数据归档record动态对象
     *
     * @param billType    单据归档名称
     * @param appId       应用id
     * @param schemeId    归档方案id
     * @param map         入参
     * @param date        归档时间
     * @param uploadway
     * @param billId
     * @param userId
     * @param optype
     * @param reason
     * @param billbizdate
     * @param uniquekey
     * @param batchcode
     * @return
     */
    public static DynamicObject getArhieveSubledDynamicObject(String billType, String accountNumber, String appId, String schemeId, Map<String, Object> map, Date date, String uploadway, Long billId, Long userId, String optype, String reason, Date billbizdate, String uniquekey, String batchcode, Long booktypeId) {
        // Same fields as getArhieveRecordRptDynamicObject, except that the bill number column
        // holds the given account number instead of a bill type description.
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
        DynamicObject temp = (DynamicObject) type.createInstance();
        temp.set("billtype", billType);
        temp.set("application", appId);
        temp.set("wayid", Long.valueOf(schemeId));
        temp.set("org", map.get("org"));
        temp.set("filingperiod", map.get("endperiod"));
        // Each subledger record is thus told apart by the account number stored in billno.
        temp.set("billno", accountNumber);
        temp.set("billid", billId);
        temp.set("uploadway", uploadway);
        temp.set("type", optype);
        temp.set("reason", reason);
        temp.set("billbizdate", billbizdate);
        temp.set("uniquekey", uniquekey);
        temp.set("batchcode", batchcode);
        temp.set("booktype", booktypeId);
        temp.set("billstatus", "C");
        temp.set("filingid", userId);
        temp.set("creator", userId);
        temp.set("auditor", userId);
        temp.set("modifier", userId);
        temp.set("fexetime", date);
        temp.set("createtime", date);
        temp.set("modifytime", date);
        return temp;
    }

    /**
     * 获取附件信息
     *
     * @param billType
     * @param ids
     * @return
     */
    public static Map<Long, ArrayList<Map<String, String>>> getAttachFile(String billType, Set<Long> ids) {
        // Result maps each bill id to a list of {fileName, url} maps, where url holds the
        // attachment's file id; bills with no supported attachment get no key.
        Map<Long, ArrayList<Map<String, String>>> map = new HashMap<>(16);
        QFilter billTypeFilter = new QFilter("fbilltype", "=", billType);
        // The parallel stream only converts ids to strings; the result is a set, so order does not
        // matter.
        QFilter billIdFilter = new QFilter("finterid", "in", ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet()));
        QFilter[] filters = new QFilter[]{billTypeFilter, billIdFilter};
        // try-with-resources closes the DataSet after the loop; rows are ordered by finterid, so
        // each bill's attachments are appended in query order.
        try (DataSet set = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SingleArchiveUtil.getAttachFile",
                "bos_attachment",
                "finterid,fattachmentname,ffileid,fextname",
                filters, "finterid")) {
            for (Row row : set) {
                String type = row.getString("fextname");
                // Only attachments whose extension matches an entry of aviliableFormat, ignoring
                // case, are kept; e.g. "PDF" and "Jpg" pass, "zip" is skipped, and a null
                // extension fails every equalsIgnoreCase and is skipped.
                if (Arrays.stream(aviliableFormat).anyMatch(h -> h.equalsIgnoreCase(type))) {
                    String fileName = row.getString("fattachmentname");
                    String url = row.getString("ffileid");
                    Long billId = row.getLong("finterid");
                    Map<String, String> filedMap = new HashMap<>();
                    filedMap.put("fileName", fileName);
                    filedMap.put("url", url);
                    ArrayList<Map<String, String>> maplist = map.get(billId);
                    // The first kept attachment of a bill creates its list and later ones append
                    // to it; the put in the else branch stores the same list again.
                    if (maplist == null || maplist.isEmpty()) {
                        ArrayList<Map<String, String>> mapList = new ArrayList<>();
                        mapList.add(filedMap);
                        map.put(billId, mapList);
                    } else {
                        maplist.add(filedMap);
                        map.put(billId, maplist);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取id和附件信息对应关系
     *
     * @param billType 单据标识
     * @param ids      数据包id
     * @return 附件DTO
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids) {
        // Unlike getAttachFile, every attachment is kept whatever its extension, and each becomes
        // an Attach object carrying its extension.
        Map<Long, List<Attach>> map = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("fbilltype", "=", billType));
        qfilters.add(new QFilter("finterid", "in", ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "fextname,fbilltype,ffileid,finterid,fattachmentname",
                qfilters.toArray(new QFilter[0]), "finterid")) {

            for (Row row : dataSet) {
                Long id = row.getLong("finterid");
                Attach attach = new Attach();
                // The Attach stores the bill id as a string, while the map key is the Long form of
                // the same column.
                attach.setBillId(row.getString("finterid"));
                attach.setBillType(billType);
                attach.setExtName(row.getString("fextname"));
                attach.setFileName(row.getString("fattachmentname"));
                attach.setUrl(row.getString("ffileid"));
                // computeIfAbsent creates the list on a bill's first row, so each bill id maps to
                // all its attachments in finterid order.
                map.computeIfAbsent(id, value -> new ArrayList<>()).add(attach);
            }
        }
        return map;
    }


    /**
     * 获取影像编号和单据关系
     *
     * @param billType 单据标识
     * @param ids      数据包id
     */
    public static Map<String, Map<Long, List<String>>> getImageNumberMap(String billType, Set<Long> ids) {
        // The outer key is the billtype column of each row and the inner key the bill id, with
        // image numbers collected per bill in row order.
        Map<String, Map<Long, List<String>>> map = new HashMap<>(16);
        List<QFilter> qfilters = new ArrayList<>(16);
        qfilters.add(new QFilter("billtype", "=", billType));
        // task_billimagemap is filtered on billid as text, so the Long ids are converted to
        // strings as in the attachment queries.
        qfilters.add(new QFilter("billid", "in", ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getImageNumberMap";

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "task_billimagemap",
                "billid,billtype,imagenumber",
                qfilters.toArray(new QFilter[0]), "billid")) {
            for (Row row : dataSet) {
                Long id = row.getLong("billid");
                String billtype = row.getString("billtype");
                Map<Long, List<String>> imageNumberMap =
                        map.computeIfAbsent(billtype, value -> new HashMap<>());
                List<String> imageNumbers = imageNumberMap.computeIfAbsent(id, value -> new ArrayList<>());
                imageNumbers.add(row.getString("imagenumber"));
            }
        }
        return map;
    }

    /**
     * 批量删除对账单
     *
     * @param needArchiveIds 归档单据 ID
     */
    public static void deleteBkrs(Set<Long> needArchiveIds) {
        // First collects the ids of aef_bkrs records whose billid is one of the archived bill ids,
        // then deletes them by those ids through the standard "delete" operation.
        Set<Long> idSet = new HashSet<>(needArchiveIds.size());
        QFilter idFilter = new QFilter("billid", "in", needArchiveIds);
        // A plain dataset query returns only the record ids needed for the delete, with no
        // ordering.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteBkrs", "aef_bkrs", "id", idFilter.toArray(), null)) {
            for (Row row : dataSet) {
                idSet.add(row.getLong("id"));
            }
        }
        // The delete runs as an entity operation with default options, so whatever the operation's
        // own processing on aef_bkrs does also runs.
        OperationServiceHelper.executeOperate("delete", "aef_bkrs", idSet.toArray(),
                OperateOption.create());
    }

    /**
     * 插入电子凭证池子表
     *
     * @param vatInvoiceMap 电子发票信息
     * @param json          发票信息
     * @param tickettype    电子发票类型
     * @param vid           凭证id
     * @param voucherJson   凭证json
     * @param refbillType   来源单据类型
     * @param refbillId     来源单据id
     */
    public static void insertInvoicePool(Map<String, Set<DynamicObject>> vatInvoiceMap, JSONObject json,
                                         String tickettype, Long vid, Map<Long, JSONObject> voucherJson, String refbillType,
                                         Long refbillId) {
        // Maps the ticket type to its pool entity, e.g. "bkrs" to "aef_bkrs" and "efi" to
        // "aef_efi"; a value matching no case leaves billType empty, and a null ticket type makes
        // the switch throw NullPointerException.
        String billType = "";
        switch (tickettype) {
            case "atr_receiver":
                billType = "aef_atrreceiver";
                break;
            case "rai_receiver":
                billType = "aef_raireceiver";
                break;
            case "bkrs":
                billType = "aef_bkrs";
                break;
            case "bker_receiver":
                billType = "aef_bkerreceiver";
                break;
            case "inv_ord_receiver":
                billType = "aef_invordreceiver";
                break;
            case "inv_spcl_receiver":
                billType = "aef_invspclreceiver";
                break;
            case "inv_tlf_receiver":
                billType = "aef_invtlfreceiver";
                break;
            case "ntrev_gpm_receiver":
                billType = "aef_ntrevgpmreceiver";
                break;
            case "einv_ord_receiver":
                billType = "aef_einvordreceiver";
                break;
            case "einv_spcl_receiver":
                billType = "aef_einvspclreceiver";
                break;
            case "efi":
                billType = "aef_efi";
                break;
        }
        // 删除分录
        json.remove("InformationOfAccountingDocumentsTuple");
        // The pool object is grouped into a set keyed by the pool entity name, created on the
        // first use of each name, so callers can save each entity type as a batch.
        DynamicObject dyn = getArhievePoolDynamicObject(json, billType, vid, voucherJson, refbillType, refbillId);
        vatInvoiceMap.computeIfAbsent(billType, value -> new HashSet<>()).add(dyn);
    }

    /**
     * 组装归档池子表
     *
     * @param json        original map
     * @param billType    单据标识
     * @param vId         凭证id
     * @param voucherJson 单据
     * @param refbillType 来源单据标识
     * @param refbillId   来源单据id
     * @return DynamicObject
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject getArhievePoolDynamicObject(JSONObject json, String billType, Long vId, Map<Long, JSONObject> voucherJson, String refbillType, Long refbillId) {
        // billType must name an existing entity, since the record is created from that entity's
        // metadata.
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        DynamicObject temp = (DynamicObject) type.createInstance();
        // Org is first copied from the invoice JSON; for all types except aef_bkrs it is then
        // replaced by the org of the voucher JSON for vId.
        temp.set("org", json.get("org"));
        temp.set("sourcebillno", json.get("sourcebillno"));
        // Non-statement pools link to the source bill and to the voucher; voucherJson must hold an
        // entry for vId, or get("org") on the missing object throws NullPointerException.
        if (!"aef_bkrs".equals(billType)) {
            temp.set("org", voucherJson.get(vId).get("org"));
            temp.set("billtype", refbillType);
            temp.set("billid", refbillId);
            temp.set("directvoucherid", vId);
        } else {
            temp.set("billid", json.get("billid"));
            temp.set("billtype", "bei_elecstatement");
        }
        // The archive date is the current time at build, not a date passed by the caller.
        temp.set("archivedate", new Date());
        temp.set("xbrlurl", json.get("xbrlUrl"));
        temp.set("largejson_tag", json.toString());
        // Each case copies type-specific JSON keys into fields; all cases except aef_bkrs add one
        // voucher entry through setEntry, and a billType matching no case keeps only the common
        // fields set above.
        switch (billType) {
            case "aef_invordreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
                temp.set("nameofseller", json.get("NameOfSeller"));
                temp.set("taxsocialcreditcode", json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
                temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
                temp.set("totaltaxamount", json.get("TotalTaxAmount"));
                temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
                // Dates are parsed from "yyyy-MM-dd" text via DateUtil; the same pattern is used
                // for every date in this method and in setEntry.
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
                temp.set("contractnumber", json.get("ContractNumber"));
                temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
                temp.set("amortizationmethod", json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
                // Yes/no JSON values are stored as 0 or 1 through getBooleanValue, so a missing
                // key stores 0.
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
                temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
                temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
                temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("hasbeencompleted", getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
                temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_invspclreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
                temp.set("nameofseller", json.get("NameOfSeller"));
                temp.set("taxsocialcreditcode", json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
                temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
                temp.set("totaltaxamount", json.get("TotalTaxAmount"));
                temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
                temp.set("contractnumber", json.get("ContractNumber"));
                temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
                temp.set("amortizationmethod", json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
                temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
                temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("hasbeencompleted", getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
                temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
                // The special invoice type adds usage confirmation and input VAT transfer-out
                // fields on top of the ordinary invoice fields.
                temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherInvoiceUsageHasBeenConfirmed")));
                temp.set("usageconfirmation", json.get("UsageConfirmation"));
                temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
                temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
                temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_invtlfreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
                temp.set("nameofseller", json.get("NameOfSeller"));
                temp.set("taxsocialcreditcode", json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
                temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
                temp.set("totaltaxamount", json.get("TotalTaxAmount"));
                temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
                temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
                temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("hasbeencompleted", getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
                temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherInvoiceUsageHasBeenConfirmed")));
                temp.set("usageconfirmation", json.get("UsageConfirmation"));
                temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
                temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
                temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_ntrevgpmreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("einvoiceid", json.get("EINVOICE_ID"));
                // This type reads upper-case keys such as EINVOICE_ID, BILL_DATE and PAID_AMT
                // rather than the long descriptive keys of the other types.
                temp.set("billdate", DateUtil.stringToDate(json.getString("BILL_DATE"), "yyyy-MM-dd"));
                temp.set("paidamt", json.get("PAID_AMT"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_raireceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("travelnumber", json.get("ElectronicInvoiceRailwayETicketNumber"));
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
                temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
                temp.set("taxrate", json.get("TaxRate"));
                temp.set("taxamount", json.get("TaxAmount"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                temp.set("hasbeendeducted", getBooleanValue(json.get("WhetherInvoiceHasBeenDeducted")));
                temp.set("deductiontaxperiod", json.get("TaxPeriodOfInvoiceDeduction"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_atrreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("travelnumber", json.get("ElectronicInvoiceAirTransportReceiptNumber"));
                temp.set("fare", json.get("Fare"));
                temp.set("issueparty", json.get("IssueParty"));
                temp.set("issuedate", DateUtil.stringToDate(json.getString("IssueDate"), "yyyy-MM-dd"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                temp.set("hasbeendeducted", getBooleanValue(json.get("WhetherInvoiceHasBeenDeducted")));
                temp.set("deductiontaxperiod", json.get("TaxPeriodOfInvoiceDeduction"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_bkerreceiver":
                // Only the bank receipt and bank statement types assign an id here, taken from
                // genGlobalLongId; other types leave id unset in this method.
                temp.set("id", DBServiceHelper.genGlobalLongId());
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("identifyingcode", json.get("IdentifyingCode"));
                temp.set("currency", json.get("Currency"));
                temp.set("transactionamountinfigure", json.get("TransactionAmountInFigures"));
                temp.set("contractnumber", json.get("ContractNumber"));
                temp.set("typeofinvoice", json.get("TypeOfInvoice"));
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
                temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
                temp.set("payandrevamount", json.get("AmountPayableAndReceivable"));
                temp.set("hasbeenclaimed", getBooleanValue(json.get("WhetherInvoiceHasBeenClaimed")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherReceiptHasBeenBooked")));
                temp.set("hasbeenreconciled", getBooleanValue(json.get("WhetherReceiptHasBeenReconciled")));
                temp.set("hasbeentransfer", getBooleanValue(json.get("WhetherReceiptHasBeenTransferredToBank")));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_bkrs":
                temp.set("id", DBServiceHelper.genGlobalLongId());
                // Overrides the billid set before the switch with the statement's seqNo.
                temp.set("billid", json.get("seqNo"));
                temp.set("identificationorg", json.get("IdentificationCodeOfIssuer"));
                temp.set("bankbranchnumber", json.get("NumberOfBankBranch"));
                temp.set("currency", json.get("Currency"));
                temp.set("settlementaccount", json.get("CustomerSettlementBankAccount"));
                temp.set("accountname", json.get("NameOfCustomerAccount"));
                temp.set("bankcustomernumber", json.get("CodeOfBankCustomer"));
                temp.set("reconyear", json.get("YearOfBankReconciliationStatement"));
                temp.set("reconmonth", json.get("MonthOfBankReconciliationStatement"));
                temp.set("printtimes", json.get("PrintTimes"));
                temp.set("printdate", DateUtil.stringToDate(json.getString("PrintDate"), "yyyy-MM-dd"));
                temp.set("accountbal", json.get("AccountBalanceAtTheEndOfReconciliationCycleAmount"));
                temp.set("reservebal", json.get("ReserveBalanceAtTheEndOfReconciliationCycle"));
                temp.set("frozenbal", json.get("FrozenBalanceAtTheEndOfReconciliationCycle"));
                temp.set("overdraftbal", json.get("OverdraftBalanceAtEndOfReconciliationCycle"));
                temp.set("availablebal", json.get("AvailableBalanceAtTheEndOfReconciliationCycleAmount"));
                // One entry row is added per element of InformationOfReconcileDetailsTuple; the
                // cast is unchecked, and a missing key gives a null list that throws
                // NullPointerException in the loop.
                DynamicObjectCollection dyns = (DynamicObjectCollection) temp.get("entryentity");
                List<JSONObject> entrys = (List<JSONObject>) json.get("InformationOfReconcileDetailsTuple");
                for (JSONObject jsonObject : entrys) {
                    DynamicObject entry = dyns.addNew();
                    // Each detail's bookkeeping date uses the same "yyyy-MM-dd" parsing; other
                    // detail values are copied unconverted.
                    entry.set("bookdate", DateUtil.stringToDate(jsonObject.getString("DateOfBookkeeping"), "yyyy-MM-dd"));
                    entry.set("businessproductstype", jsonObject.get("TypesOfBusinessProducts"));
                    entry.set("businessserialnumber", jsonObject.get("BusinessSerialNumber"));
                    entry.set("sourcevouchertype", jsonObject.get("TypeOfSourceDocument"));
                    entry.set("sourcevouchernumber", jsonObject.get("NumberOfSourceDocument"));
                    entry.set("electronicreceiptinfo", jsonObject.get("NotesOfBankElectronicReceipt"));
                    entry.set("creditordebit", jsonObject.get("IdentificationOfCreditOrDebit"));
                    entry.set("transactionamount", jsonObject.get("TransactionAmount"));
                    entry.set("balancedirect", jsonObject.get("DebitOrCreditOfBalance"));
                    entry.set("accountbalance", jsonObject.get("AccountBalance"));
                    entry.set("transactioncode", jsonObject.get("TransactionCode"));
                    entry.set("counterpartyaccount", jsonObject.get("AccountOfCounterparty"));
                    entry.set("counterpartyname", jsonObject.get("NameOfCounterparty"));
                    entry.set("depositorybank", jsonObject.get("DepositoryBankOfCounterparty"));
                    entry.set("bookkeeper", jsonObject.get("Bookkeeper"));
                    entry.set("accountjournal", jsonObject.get("JournalAccountOfBookkeeping"));
                    entry.set("otherinfo", jsonObject.get("OtherAccountingInformation"));
                    entry.set("electronicreceiptnumber", jsonObject.get("NumberOfBankElectronicReceipt"));
                }
                break;
            case "aef_efi":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("einvoiceid", json.get("EInvoiceID"));
                // For aef_efi the issue date is read from the IssueDate key, while most invoice
                // types use DateOfIssue.
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("IssueDate"), "yyyy-MM-dd"));
                temp.set("totalamount", json.get("TotalAmount"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_einvordreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                // The e-invoice types read different keys from the VAT receiver types, e.g.
                // InvoiceNumber, SellerName, SellerIdNum and TotalAmWithoutTax, and their flags
                // use the "Einvoice" spelling.
                temp.set("invoicenumber", json.get("InvoiceNumber"));
                temp.set("nameofseller", json.get("SellerName"));
                temp.set("taxsocialcreditcode", json.get("SellerIdNum"));
                temp.set("totalamountexcludingtax", json.get("TotalAmWithoutTax"));
                temp.set("totaltaxamount", json.get("TotalTaxAmount"));
                temp.set("taxincludedamountinfigure", json.get("TotalTax-includedAmount"));
                //发票请求时间
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("RequestTime"), "yyyy-MM-dd"));
                temp.set("contractnumber", json.get("ContractNumber"));
                temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
                temp.set("amortizationmethod", json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
                // Red invoice and check flags come from WhetherEinvoice... keys, so JSON using the
                // WhetherInvoice... names would store 0 here.
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherEinvoiceIsRedEinvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherEinvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherEinvoiceHasBeenBooked")));
                temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherEinvoiceHasBeenFactoredSoldOrSecuritized")));
                temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherEinvoiceHasBeenPaid")));
                temp.set("hasbeencompleted", getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
                temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
                temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
            case "aef_einvspclreceiver":
                temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
                temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
                temp.set("invoicenumber", json.get("InvoiceNumber"));
                temp.set("nameofseller", json.get("SellerName"));
                temp.set("taxsocialcreditcode", json.get("SellerIdNum"));
                temp.set("totalamountexcludingtax", json.get("TotalAmWithoutTax"));
                temp.set("totaltaxamount", json.get("TotalTaxAmount"));
                temp.set("taxincludedamountinfigure", json.get("TotalTax-includedAmount"));
                //发票请求时间
                temp.set("dateofissue", DateUtil.stringToDate(json.getString("RequestTime"), "yyyy-MM-dd"));
                temp.set("contractnumber", json.get("ContractNumber"));
                temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
                temp.set("amortizationmethod",
                        json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
                temp.set("isredinvoice", getBooleanValue(json.get("WhetherEinvoiceIsRedEinvoice")));
                temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherEinvoiceHasBeenChecked")));
                temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherEinvoiceHasBeenBooked")));
                temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherEinvoiceHasBeenFactoredSoldOrSecuritized")));
                temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherEinvoiceHasBeenPaid")));
                temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
                temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
                temp.set("hasbeencompleted", getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
                temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
                temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
                // As with aef_invspclreceiver, usage confirmation and transfer-out fields are
                // added for the special e-invoice type.
                temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherEinvoiceUsageHasBeenConfirmed")));
                temp.set("usageconfirmation", json.get("UsageConfirmation"));
                temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
                temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
                temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
                setEntry(temp, voucherJson.get(vId), vId);
                break;
        }
        return temp;
    }

    /**
     * 新增凭证分录并赋值
     *
     * @param temp 数据包体动态对象
     * @param json 凭证信息
     * @param vId  凭证id
     */
    private static void setEntry(DynamicObject temp, JSONObject json, Long vId) {
        // Adds exactly one row to entryentity per call, filled from the voucher JSON for vId; a
        // null json throws NullPointerException on the first get.
        DynamicObjectCollection dyns = (DynamicObjectCollection) temp.get("entryentity");
        DynamicObject entry = dyns.addNew();
        // Voucher number, period and summary are copied unconverted from the voucher JSON keys.
        entry.set("vouchernumber", json.get("NumberOfAccountingDocuments"));
        // PostingDate text is parsed with the "yyyy-MM-dd" pattern used throughout this class.
        entry.set("bookdate", DateUtil.stringToDate(json.getString("PostingDate"), "yyyy-MM-dd"));
        entry.set("period", json.get("AccountingPeriod"));
        entry.set("vdescription", json.get("SummaryOfAccountingDocuments"));
        // The entry keeps the voucher id itself, linking the pool row back to its voucher.
        entry.set("voucherid", vId);
    }

    /**
     * 转换出是否税务组件字段值
     *
     * @param object 投入是否类型字符串
     * @return 转换完是否字段值
     */
    private static int getBooleanValue(Object object) {
        // Null or blank input gives 0, so a missing JSON key counts as no.
        if (StringUtils.isBlank(object)) {
            return 0;
        }
        // A real Boolean maps directly: true gives 1, false gives 0.
        if (object instanceof Boolean) {
            return ((Boolean) object) ? 1 : 0;
        }
        // Any other value counts as yes only when its text is exactly "true"; e.g. "true" gives 1,
        // while "TRUE", "1" and "yes" give 0.
        return "true".equals(object.toString()) ? 1 : 0;
    }

    /**
     * 获取归档过滤id
     *
     * @param billType 单据标识
     * @param ids      单据id
     * @return 归档过滤id
     */
    public static Set<Long> getFilingIds(String billType, Set<Long> ids) {
        // Returns the subset of the given bill ids that have a gl_filingdata row for this bill
        // type with filingstatus "1"; ids without such a row are left out.
        List<QFilter> qfilters = new ArrayList<>(3);
        qfilters.add(new QFilter("billtype", "=", billType));
        qfilters.add(new QFilter("billid", "in", ids));
        qfilters.add(new QFilter("filingstatus", "=", "1"));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getFilingIds";
        Set<Long> idSet = new HashSet<>();
        // The DataSet is closed by try-with-resources; duplicate billid rows collapse in the
        // result set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                "gl_filingdata", "billid", qfilters.toArray(new QFilter[0]), null);) {
            for (Row row : dataSet) {
                idSet.add(row.getLong("billid"));
            }
        }
        return idSet;
    }

    /**
     * 通过参数map获取科目下子级对应的科目id
     *
     * @param map 归档参数集合
     * @return 科目id
     */
    public static Set<Long> getAllDetailAccountId(Map<String, Object> map) {
        // The map values must be boxed Long: a missing key throws NullPointerException on
        // unboxing, and an Integer value throws ClassCastException.
        long startperiod = (long) map.get("startperiod");
        long org = (long) map.get("org");
        long booktype = (long) map.get("bookType");
        // The account table in force for this org, book type and start period decides which
        // account set is searched.
        Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        // The start period is loaded from cache to get its end date, so the accounts are those
        // valid as of the last day of that period.
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", "=", startperiod).toArray());
        Date date = curPeriodDyn.getDate("enddate");
        // getLeafAccountIds returns leaf accounts only; the list is copied into a HashSet, so
        // order is lost and duplicates collapse.
        List<Long> accountIds = AccountUtils.getLeafAccountIds(org, acctTableId, date);
        return new HashSet<>(accountIds);
    }

    /**
     * 通过参数map获取筛选一级科目id
     *
     * @param map 归档参数集合
     * @return 科目id
     */
    public static Set<Long> getAllFirstLevelAccountId(Map<String, Object> map) {
        // Same period, org and book type lookup as getAllDetailAccountId, with the same rules for
        // boxed Long values in the map.
        long startperiod = (long) map.get("startperiod");
        long org = (long) map.get("org");
        long booktype = (long) map.get("bookType");
        long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", "=", startperiod).toArray());
        Date date = curPeriodDyn.getDate("enddate");
        // The level = 1 filter limits the result to top-level accounts of the account table as of
        // the period's end date.
        List<Long> accountIds = AccountUtils.getAccountIds(org, acctTableId, date, new QFilter("level", "=", 1));
        return new HashSet<>(accountIds);
    }


}
