/*
 * Sends bill images, print files and XML descriptions to an archive service, and keeps local
 * records of what was filed or withdrawn. A caller passes an ArchiveContext to doAction, which
 * fills the protected fields from it in initAbstractArchiveLogicUnit and then runs the subclass's
 * execute. Subclasses combine those shared fields (addresses, batch code, flags) with the helpers
 * here. The set*RelatedInfo methods fill a FileUploadItem, uploadFile, noticeArchive and reverse
 * call the service, and the save/update/delete methods write the record entities, most of them
 * inside a new transaction of their own. The service calls treat any code other than "0000" (in
 * any case) as failure and raise KDBizException.
 */
package kd.fi.aef.logicunit;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.helper.ArchiveSchemeHelper;

/**
 * Each call to doAction overwrites the context and every field derived from it, so the fields hold
 * the state of the latest action only.
 */
public abstract class AbstractArchiveLogicUnit {

    public static final String NAME = "name";

    public static final String NUMBER = "number";

    /**
     * 数据源，是一个常量。
     */
    public static final String DATASOURCE = "cangqiong";

    /**
     * doAction sets this before initAbstractArchiveLogicUnit reads it; on a fresh instance it is
     * null, so calling the init method directly would throw a NullPointerException.
     */
    protected ArchiveContext context;

    /**
     * Captured when the instance is constructed, from the request of the thread creating it, not
     * when doAction runs.
     */
    protected Long userId = UserServiceHelper.getCurrentUserId();

    /**
     * Like userId, read once at construction from the current request context.
     */
    protected String tenantId = RequestContext.get().getTenantId();

    /**
     * Also fixed at construction time from the current request context.
     */
    protected String accountId = RequestContext.get().getAccountId();

    /**
     * Compared case-insensitively with the errcode of service replies; any other value, including
     * an exception message stored in its place, counts as failure.
     */
    private static final String SUCCESS_CODE = "0000";

    private static final Log logger = LogFactory.getLog(AbstractArchiveLogicUnit.class);

    /**
     * 归档/反归档标识
     */
    protected String isReverse;

    /**
     * 上传/删除标识
     */
    protected String flag;

    /**
     * 单据类型
     */
    protected String billType;

    /**
     * 单据名称
     */
    protected String billName;

    /**
     * 单据主键
     */
    protected Set<Long> ids;

    /**
     * 归档方式
     */
    protected String uploadway;

    /**
     * 归档上传地址
     */
    protected String uploadUrl;

    /**
     * 归档通知地址
     */
    protected String uploadNoticeUrl;

    /**
     * 反归档地址
     */
    protected String uploadDeleteUrl;

    /**
     * 档案编号
     */
    protected String archivesCode;

    /**
     * 批次号
     **/
    protected String batchCode;

    /**
     * 模板参数
     */
    protected String printSample;

    /**
     * 模板页面编号和billid
     */
    protected Map<Long, PrintIdandType> billIdAndPrintIdMap;

    /**
     * 打印类型
     */
    protected int printType;

    /**
     * 打印主键
     */
    protected String printId;

    /**
     * 是否上传附件
     */
    protected String isNeedAttachFile;

    /**
     * 归档配置
     */
    protected String schemeId;

    /**
     * 页面编号
     */
    protected String pageId;

    /**
     * 应用编号
     */
    protected String application;

    /**
     * 会计期间
     */
    protected long periodId;

    /**
     * 组织
     */
    protected long orgId;

    /**
     * 账簿类型
     */
    protected long booktypeId;

    /**
     * 是否分账簿
     */
    protected boolean isSplitbook;

    /**
     * 多次归档参数
     */
    protected boolean multarchive;

    /**
     * 是否XBRL作业试点单位
     */
    protected boolean isxbrlpilot;

    /**
     * 是否不需要上传影像
     */
    protected boolean isNotNeedUploadFile;

    /**
     * 是否按路径上传
     */
    protected boolean archiveByFilePath;

    /**
     * Needs context to be set first, which doAction does. Besides copying values, it resolves the
     * bill display name, picks either one print id or a per-bill print map, works out the upload
     * flags, and for upload ways "3", "5" and "6" replaces the service addresses with ones from
     * initialToken.
     */
    public void initAbstractArchiveLogicUnit() {

        this.isSplitbook = this.context.isSplitBook();

        // 归档/反归档标识
        this.isReverse = this.context.getIsReverse();

        // Only isReverse "2" gives "delete"; any other value, null included, gives "addnew".
        this.flag = "2".equals(this.isReverse) ? "delete" : "addnew";

        // 单据类型
        this.billType = this.context.getBillType();

        // "aef_rpt" gets a fixed localized name; any other bill type is looked up in entity
        // metadata by its number to get the display name.
        if ("aef_rpt".equals(this.billType)) {
            this.billName = ResManager.loadKDString("合并报表", "ArchiveErrorLogListSetData_0", "fi-aef-formplugin");
        } else {
            // Falls back to the entity's display name as the bill name used in every log and error
            // message of this unit.
            this.billName = EntityMetadataCache.getDataEntityType(this.billType).getDisplayName().toString();
        }

        // 单据主键
        this.ids = this.context.getIds();

        // 归档上传方式
        this.uploadway = this.context.getUploadWay();

        // 归档上传地址
        this.uploadUrl = this.context.getFpyUploadUrl();

        // 归档通知地址
        this.uploadNoticeUrl = this.context.getFpyNoticeUrl();

        // 档案编号
        this.archivesCode = this.context.getArchivesCode();

        // 批次号
        this.batchCode = UUID.randomUUID().toString();

        // 模板参数
        this.printSample = this.context.getPrintsampleId();

        // 打印类型
        this.printType = this.context.getPrintType();

        // A configured print sample wins, and one print id then serves all bills. Without one,
        // only isReverse "1" builds billIdAndPrintIdMap, so in the other cases neither printId nor
        // the map is assigned here.
        if (StringUtils.isNotBlank(this.printSample)) {
            this.printId = ArchiveSchemeHelper.queryPrintId(this.printSample, this.printType);
        } else if ("1".equals(this.isReverse)) {
            // Ordinary bills, meaning neither report forms, finance reports nor tax archives, get
            // a per-bill print map, but only when a print template tag is present.
            if (!JudgeBillType.isRptFrom(this.billType) && !JudgeBillType.isFinaceRpt(this.billType) && !"tax".equals(this.context.getArchieveType())) {
                if (StringUtils.isNotBlank(this.context.getPrintTemplatetag())) {
                    // The template list is deserialized from the JSON held in the context's print
                    // template tag.
                    List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(this.context.getPrintTemplatetag(), PrintTemplate.class);
                    // The helper receives a copy, so this.ids itself is not handed over.
                    Set<Long> tempIds = new HashSet<>(this.ids);
                    this.billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, this.billType, tempIds);
                }
            } else {
                // Report and finance-report bills get no map. Tax archives get one only when the
                // range report JSON has taxarchivedata equal to "bill".
                if ("tax".equals(this.context.getArchieveType())) {
                    Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(this.context.getArchiveRangeReport(), Map.class);
                    if ("bill".equals(rangeMap.get("taxarchivedata"))) {
                        List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(this.context.getPrintTemplatetag(), PrintTemplate.class);
                        Set<Long> tempIds = new HashSet<>(this.ids);
                        this.billIdAndPrintIdMap = ArchiveSchemeHelper.getBillIdAndPrintId(templateList, this.billType, tempIds);
                    }
                }
            }
        }

        // 是否上传附件
        this.isNeedAttachFile = this.context.getIsArchieveAttach();

        // 归档配置
        this.schemeId = this.context.getSchemeId() + "";

        // 页面编码
        this.pageId = this.context.getPageId();

        // 应用编号
        this.application = this.context.getApplicationId();

        // 会计期间
        this.periodId = this.context.getPeriodId();

        // 组织
        this.orgId = this.context.getOrgId();

        // 账簿类型
        this.booktypeId = this.context.getBooktypeId();

        this.isxbrlpilot = this.context.getIsxbrlpilot();

        // This flag comes from the system parameters on each run, not from the context.
        this.multarchive = SysParamConfig.getBoolean("multarchive");

        // 反归档时无需上传影像的情形
        this.isNotNeedUploadFile = "3".equals(this.context.getUploadWay()) && "2".equals(this.context.getIsReverse())
                && SysParamConfig.getBoolean("archivetoxinghan");

        // Together the three assignments give true for a reverse filing ("2") when the upload way
        // is "3" and the archivetoxinghan parameter is on, or when the way is "5" or "6" with no
        // parameter needed. && binds tighter than ||, so the parentheses around the way check
        // change nothing. Example: way "5" with reverse "2" gives true; way "5" with reverse "1"
        // gives false.
        this.isNotNeedUploadFile = this.isNotNeedUploadFile
                || ("5".equals(this.context.getUploadWay())) && "2".equals(this.context.getIsReverse());
        // Adds upload way "6" to the no-upload reverse cases on the same terms as "5".
        this.isNotNeedUploadFile = this.isNotNeedUploadFile
                || ("6".equals(this.context.getUploadWay())) && "2".equals(this.context.getIsReverse());

        // 影像是否按路径上传
        this.archiveByFilePath = "5".equals(this.context.getUploadWay()) && SysParamConfig.getBoolean("archivebyfilepath");

        // 部件，获取传参
        if ("3".equals(this.uploadway) || "5".equals(this.uploadway) || "6".equals(this.uploadway)) {
            // Only these three ways read the service configuration. For other ways the addresses
            // and archive code stay as taken from the context, and uploadDeleteUrl is left unset.
            // initialToken can throw KDBizException, which aborts the action before execute runs.
            Map<String, String> tokenMap = AbstractArchiveLogicUnit.initialToken(this.context);
            this.uploadUrl = tokenMap.get("uploadUrl");
            this.uploadNoticeUrl = tokenMap.get("noticeUrl");
            this.uploadDeleteUrl = tokenMap.get("deleteUrl");
            this.archivesCode = tokenMap.get("archivesCode");
        }
    }

    /**
     * The order matters: store the context, initialise the fields from it, record the running unit
     * on the context, then do the subclass work.
     */
    public void doAction(ArchiveContext ctx) {
        this.context = ctx;
        initAbstractArchiveLogicUnit();
        // getClass returns the concrete subclass, so its name, not this abstract class, is stored.
        this.context.setCurUnit(this.getClass().getName());
        this.execute();
    }

    /**
     * Runs with every field already initialised from the current context.
     */
    protected abstract void execute();

    /**
     * Sends one file item to the upload address and throws KDBizException unless the reply's
     * errcode is "0000". For an XML description in a reverse filing that needs no upload, it
     * passes the item to reverse at the delete address instead and returns.
     */
    protected void uploadFile(String uploadUrl, FileUploadItem fpyUploadItem, String billName, String className, boolean isXmlFile) {

        // Only XML items are redirected; image items in the same situation still go through the
        // normal upload below.
        if ("2".equals(this.isReverse) && this.isNotNeedUploadFile && isXmlFile) {
            this.reverse(this.uploadDeleteUrl, fpyUploadItem, billName, className);
            return;
        }
        // An XML description file is never sent by path, nor with the bytes of the file uploaded
        // before it. Clearing both makes the content in the item the only thing that gets uploaded.
        if (isXmlFile) {
            fpyUploadItem.setFilePath(null);
            fpyUploadItem.setFileBytes(null);
        }
        // 响应消息
        String responseContent = "";

        // 响应代码
        String code = "";

        // 描述
        String description = "";

        // 类型的中文名称
        String desc = isXmlFile ? ResManager.loadKDString("XML描述文件", "AbstractArchiveLogicUnit_0", "fi-aef-common") : ResManager.loadKDString("影像", "AbstractArchiveLogicUnit_1", "fi-aef-common");

        // The reply is JSON. errcode and description are turned into strings by concatenation, so
        // a missing key yields "null", which is not a success code.
        try {
            responseContent = FpyOperateUtil.upload(uploadUrl, fpyUploadItem);
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
            code = map.get("errcode") + "";
            description = map.get("description") + "";
            if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
                logger.error(String.format("[uploadFile][%s]%s调用归档上传接口失败", className, billName));
            }
        } catch (Exception e) {
            // Storing the message in code makes the check below fail, so any exception ends as
            // KDBizException after logging. The logged text includes the address followed by
            // whatever reply had arrived.
            code = String.format(ResManager.loadKDString("[uploadFile]%1$s]%2$s%3$s调用归档HTTP URL:%4$s,上传接口异常{%5$s}", "AbstractArchiveLogicUnit_10", "fi-aef-common"),
                    className, billName, desc, uploadUrl + responseContent, ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(code);
        }

        // The thrown message carries the raw reply body, which is empty when the call itself
        // threw.
        if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
            throw new KDBizException(String.format(ResManager.loadKDString("错误码:%s", "AbstractArchiveLogicUnit_15", "fi-aef-common"), responseContent));
        }
    }

    /**
     * Tells the service that uploading is done, first stamping the current user name as archivist
     * and DATASOURCE as data source on the caller's item. It is skipped for reverse filings that
     * need no upload, as in uploadFile.
     */
    protected void noticeArchive(String uploadNoticeUrl, FileUploadItem fpyUploadItem, String billName, String className) {
        if ("2".equals(this.isReverse) && this.isNotNeedUploadFile) {
            return;
        }
        fpyUploadItem.setArchivist(RequestContext.get().getUserName());
        fpyUploadItem.setDataSource(DATASOURCE);
        // 响应代码
        String code = "";
        try {
            // Here the utility returns the code itself rather than a reply body to parse.
            code = FpyOperateUtil.noticeArchive(uploadNoticeUrl, fpyUploadItem);
            if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
                logger.error(String.format("[noticeArchive][%s]%s调用归档通知失败。", className, billName));
            }
        } catch (Exception e) {
            code = String.format(ResManager.loadKDString("[noticeArchive][%1$s]%2$s调用归档通知异常:{%3$s}", "AbstractArchiveLogicUnit_3", "fi-aef-common"), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(code);
        }
        // Exception text is stored in code here too, so the thrown message is either the failing
        // code or the exception trace.
        if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
            throw new KDBizException(code);
        }
    }

    /**
     * Asks the service to withdraw the bills in the item's billidsMap and raises KDBizException
     * with one error entry per failing bill. A null item or an empty or null map makes the call do
     * nothing.
     */
    protected void reverse(String uploadDeleteUrl, FileUploadItem fpyUploadItem, String billName, String className) {
        if (fpyUploadItem == null || fpyUploadItem.getBillidsMap() == null || fpyUploadItem.getBillidsMap().size() == 0) {
            return;
        }
        // Filled only when the service reports failure, and attached to the exception raised at
        // the end.
        List<Object> errorMapList = new ArrayList<>(16);

        // 响应消息
        String responseContent = "";
        // 描述消息
        String description = "";

        // 响应代码
        String code = "";

        // Archivist and data source are set on the caller's item before the call, as in
        // noticeArchive.
        try {
            // 归档时通知时传入当前操作人
            fpyUploadItem.setArchivist(RequestContext.get().getUserName());
            fpyUploadItem.setDataSource(DATASOURCE);
            responseContent = FpyOperateUtil.reverse(uploadDeleteUrl, fpyUploadItem);
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(responseContent, Map.class);
            code = map.get("errcode") + "";
            description = map.get("description") + "";
            if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
                logger.error(String.format("[reverse][%s]%s调用反归档档通知失败。", className, billName));

                Map<String, String> billidsMap = fpyUploadItem.getBillidsMap();
                // Each billidsMap key holds two parts joined by a dot. The map is inverted so the
                // first part can be looked up by the second, which is the billid the service
                // reports. Example: key "12.34" gives idsMap {"34" -> "12"}. A key without a dot,
                // or two keys with the same second part, throws here, and the catch below turns
                // that into the raised failure.
                Map<String, String> idsMap = billidsMap.keySet().stream().collect(Collectors.toMap(billKey -> billKey.split("\\.")[1], billKey -> billKey.split("\\.")[0]));

                // With a data list, only rows whose billid is known produce errors. errorId is the
                // first key part, and the message is the billidsMap value followed by the service
                // message. Continuing the example, row {billid "34", message "m"} gives errorId
                // "12" and the value stored under "12.34" joined with "m".
                if (map.get("data") != null && map.get("data") instanceof List) {
                    List<Map<String, String>> data = (List<Map<String, String>>) map.get("data");
                    for (Map<String, String> row : data) {
                        String key = row.get("billid");
                        String value = row.get("message");
                        if (idsMap.containsKey(key)) {
                            logger.error(String.format("[reverse][%s]%s AbstractArchiveLogicUnit reverse fail:%s-%s", className, billName, key, value));
                            Map<String, Object> errorMap = new HashMap<>(2);
                            errorMap.put("errorId", idsMap.get(key));
                            errorMap.put("errorMessage", String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common"), billidsMap.get(idsMap.get(key) + "." + key), value));
                            errorMapList.add(errorMap);
                        }
                    }
                } else {
                    // Without a data list, every bill in the item is reported as failed with the
                    // reply's overall description.
                    for (Map.Entry<String, String> entry : billidsMap.entrySet()) {
                        Map<String, Object> errorMap = new HashMap<>(2);
                        errorMap.put("errorId", idsMap.get(entry.getKey().split("\\.")[1]));
                        errorMap.put("errorMessage", String.format(ResManager.loadKDString("%1$s：%2$s", "AbstractArchiveLogicUnit_17", "fi-aef-common"), entry.getValue(), description));
                        errorMapList.add(errorMap);
                    }
                }
            }
        } catch (Exception e) {
            // As in uploadFile, the message replaces code so the final check throws; errors
            // collected before the exception are still attached.
            code = String.format(ResManager.loadKDString("[reverse][%1$s]%2$s调用反归档通知异常:{%3$s}", "AbstractArchiveLogicUnit_4", "fi-aef-common"), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e));
            logger.error(code);
        }

        if (!SUCCESS_CODE.equalsIgnoreCase(code)) {
            // ErrorCode carries the code and description, and the collected error maps become the
            // exception's arguments so failures can be matched to bill ids.
            throw new KDBizException(new ErrorCode(code, description), errorMapList.toArray(new Object[0]));
        }

    }

    /**
     * Upserts archive records in aef_acelre for the bill type and ids. Existing records are marked
     * filed (type '1', reason cleared) and refreshed from the incoming object with the same
     * billid. Incoming objects that have no record are inserted. Any failure rolls back and raises
     * KDBizException.
     */
    protected void saveDynamicObjects(String className, List<DynamicObject> dynamicObjects, String billName, Set<Long> ids, String billType) {
        // TX.requiresNew starts a separate transaction. markRollback in the catch and close in
        // finally decide its outcome independently of any caller transaction.
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre",
                    "wayid,reason,filingid,fexetime,type,billid,batchcode,booktype,billno",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
            List<Long> billids = new ArrayList<>(16);
            if (records.length > 0) {
                for (DynamicObject record : records) {
                    Long billid = record.getLong("billid");
                    // When no incoming object has this billid, the first incoming object supplies
                    // booktype, wayid and batchcode, and billno is left unchanged; an empty list
                    // then throws and rolls back. Example: ids {1,2,3}, records exist for 1 and 2,
                    // objects given in order for 2 and 3. Record 1 takes values from object 2,
                    // record 2 from object 2, and object 3 is inserted.
                    List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> dynamicObject.getLong("billid") == billid).collect(Collectors.toList());
                    record.set("reason", "");
                    record.set("booktype", dyns != null && dyns.size() > 0 ? dyns.get(0).getLong("booktype") : dynamicObjects.get(0).getLong("booktype"));
                    record.set("type", '1');
                    record.set("wayid_id", dyns != null && dyns.size() > 0 ? dyns.get(0).getLong("wayid") : dynamicObjects.get(0).getLong("wayid"));
                    record.set("batchcode", dyns != null && dyns.size() > 0 ? dyns.get(0).getString("batchcode") : dynamicObjects.get(0).getString("batchcode"));
                    // Filed-by and execution time are the current user and now, not values from
                    // the incoming object.
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    if (dyns != null && dyns.size() > 0) {
                        record.set("billno", dyns.get(0).getString("billno"));
                    }
                    billids.add(record.getLong("billid"));
                }
                SaveServiceHelper.save(records);
            }
            // Filtering after the update keeps a bill that already has a record from being
            // inserted a second time.
            dynamicObjects = dynamicObjects.stream().filter(dyn -> !billids.contains(dyn.getLong("billid"))).collect(Collectors.toList());
            if (dynamicObjects.size() > 0) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            // Rollback is marked before the exception leaves, and the finally block closes the
            // handle either way.
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。", "AbstractArchiveLogicUnit_9", "fi-aef-common"), className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Same upsert as saveDynamicObjects against aef_acelre_tax. It carries group instead of
     * booktype and sets wayid and filingid directly rather than through their _id fields.
     */
    protected void saveTaxObjects(String className, List<DynamicObject> dynamicObjects, String billName, Set<Long> ids, String billType) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre_tax",
                    "wayid,reason,filingid,fexetime,type,billid,batchcode,group,billno",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
            List<Long> billids = new ArrayList<>(16);
            if (records.length > 0) {
                for (DynamicObject record : records) {
                    Long billid = record.getLong("billid");
                    // If no object matches the billid, the first incoming object supplies wayid,
                    // batchcode and group, so the list must not be empty.
                    List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> dynamicObject.getLong("billid") == billid).collect(Collectors.toList());
                    record.set("reason", "");
                    record.set("type", '1');
                    record.set("wayid", dyns != null && dyns.size() > 0 ? dyns.get(0).getLong("wayid") : dynamicObjects.get(0).getLong("wayid"));
                    record.set("batchcode", dyns != null && dyns.size() > 0 ? dyns.get(0).getString("batchcode") : dynamicObjects.get(0).getString("batchcode"));
                    record.set("filingid", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("group", dyns != null && dyns.size() > 0 ? dyns.get(0).getLong("group") : dynamicObjects.get(0).getLong("group"));
                    if (dyns != null && dyns.size() > 0) {
                        record.set("billno", dyns.get(0).getString("billno"));
                    }
                    billids.add(billid);
                }
                SaveServiceHelper.save(records);
            }
            dynamicObjects = dynamicObjects.stream().filter(dyn -> !billids.contains(dyn.getLong("billid"))).collect(Collectors.toList());
            if (dynamicObjects.size() > 0) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。", "AbstractArchiveLogicUnit_9", "fi-aef-common"), className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Keyed by a single uniqueKey rather than bill ids. If any record matches, every match is
     * refreshed from the first incoming object and none of the incoming objects is inserted. Only
     * when nothing matches are all incoming objects saved.
     */
    protected void saveReportObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName, String uniqueKey) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                    "wayid,reason,filingid,fexetime,type, batchcode",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "=", uniqueKey)});
            if (records.length > 0) {
                for (DynamicObject record : records) {
                    record.set("reason", "");
                    record.set("type", '1');
                    // Needs a non-empty dynamicObjects list whenever a record exists; otherwise
                    // this get throws and the transaction rolls back.
                    record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
                }
                SaveServiceHelper.save(records);
            } else {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[]{}));
            }
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。", "AbstractArchiveLogicUnit_9", "fi-aef-common"), className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Upserts by a list of unique keys. Matching records are refreshed from the first incoming
     * object, and incoming objects whose uniquekey has no record yet are inserted.
     */
    protected void saveSubObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName, List<String> uniqueKeys) {
        TXHandle tx = TX.requiresNew(className);
        try {
            List<String> hasArchiveuniquekeys = new ArrayList<>(2);
            DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                    "wayid,reason,filingid,fexetime,type,batchcode,uniquekey",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "in", uniqueKeys)});
            if (records.length > 0) {
                for (DynamicObject record : records) {
                    record.set("reason", "");
                    record.set("type", '1');
                    record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
                    // Collects the keys that already have a record so the loop below skips those
                    // incoming objects.
                    hasArchiveuniquekeys.add(record.getString("uniquekey"));
                }
                SaveServiceHelper.save(records);
            }
            List<DynamicObject> saveDyns = new ArrayList<>(2);
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (!hasArchiveuniquekeys.contains(dynamicObject.getString("uniquekey"))) {
                    saveDyns.add(dynamicObject);
                }
            }
            // Saves even when saveDyns is empty, that is when every key already had a record.
            SaveServiceHelper.save(saveDyns.toArray(new DynamicObject[]{}));
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。", className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。", "AbstractArchiveLogicUnit_9", "fi-aef-common"), className, billName,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Marks every aef_acelre record of the bill type and ids as withdrawn: type '2', the given
     * reason and batch code, the current user and now. No match means an empty save. Failures roll
     * back and throw.
     */
    protected void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason, String batchCode) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre",
                    "reason,filingid,fexetime,type,batchcode",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});

            for (DynamicObject record : records) {
                record.set("reason", reverseReason);
                record.set("type", '2');
                record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                record.set("fexetime", new Date());
                record.set("batchcode", batchCode);
            }
            SaveServiceHelper.save(records);
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className,
                    null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Same withdrawal update as updateRecordToReserve, against aef_acelre_tax, with filingid set
     * directly.
     */
    protected void updateTaxToReserve(String className, Set<Long> ids, String billType, String reverseReason, String batchcode) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre_tax",
                    "reason,filingid,fexetime,type,batchcode",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});

            for (DynamicObject record : records) {
                record.set("reason", reverseReason);
                record.set("type", '2');
                record.set("filingid", UserServiceHelper.getCurrentUserId());
                record.set("fexetime", new Date());
                record.set("batchcode", batchcode);
            }
            SaveServiceHelper.save(records);
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className, null,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Withdrawal update for the records of one unique key; it pairs with saveReportObjects.
     */
    protected void updateRptRecordToReserve(String className, String uniqueKey, String billType, String reverseReason, String batchcode) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre",
                    "reason,filingid,fexetime,type,batchcode",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "=", uniqueKey)});
            for (DynamicObject record : records) {
                record.set("reason", reverseReason);
                record.set("type", '2');
                record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                record.set("fexetime", new Date());
                record.set("batchcode", batchcode);
            }
            SaveServiceHelper.save(records);
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className, null,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    /**
     * Withdrawal update for records whose unique key is in the list; it pairs with saveSubObjects.
     */
    protected void updateSubleToReserve(String className, List<String> uniqueKeys, String billType, String reverseReason, String batchcode) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(
                    "aef_acelre",
                    "reason,filingid,fexetime,type,batchcode",
                    new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "in", uniqueKeys)});
            for (DynamicObject record : records) {
                record.set("reason", reverseReason);
                record.set("type", '2');
                record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                record.set("fexetime", new Date());
                record.set("batchcode", batchcode);
            }
            SaveServiceHelper.save(records);
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className, null,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    /**
     * Removes image path records and archive records for the bills in one new transaction, so a
     * failure in the second delete also undoes the first.
     */
    protected void deleteDynamicObjects(String className, String billType, Set<Long> billIds) {
        TXHandle tx = TX.requiresNew(className);
        try {
            QFilter idFilter = new QFilter("billid", "in", billIds);
            QFilter typeFilter = new QFilter("billtype.id", "=", billType);

            // 删除影像路径记录
            DeleteServiceHelper.delete("aef_archieve_imagepath", new QFilter[]{idFilter, typeFilter});

            // This filter holds bill ids only, so aef_acelre rows with these ids are removed
            // whatever their bill type.
            DeleteServiceHelper.delete("aef_acelre", new QFilter[]{idFilter});
        } catch (Exception ex) {
            tx.markRollback();
            String msg = String.format(ResManager.loadKDString("[%1$s]%2$s反归档删除记录失败{%3$s}", "AbstractArchiveLogicUnit_12", "fi-aef-common"), className, billType,
                    ExceptionUtils.getExceptionStackTraceMessage(ex));
            logger.error(msg);
            throw new KDBizException(msg);
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Null or empty input returns "" instead of an encoded value.
     */
    protected String toBase64(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    /**
     * Upserts into aef_acelre_rpt by unique key. Existing rows are refreshed from the first
     * incoming object, and the rest are inserted only when any are left.
     */
    protected void saveRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre_rpt",
                    "wayid,reason,filingid,fexetime,type,uniquekey,batchcode",
                    new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});
            List<String> uniqueKeys = new ArrayList<>(16);
            if (records.length > 0) {
                for (DynamicObject record : records) {
                    record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                    record.set("reason", "");
                    record.set("type", '1');
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
                    uniqueKeys.add(record.getString("uniquekey"));
                }
                SaveServiceHelper.save(records);
            }
            dynamicObjects = dynamicObjects.stream().filter(dyn -> !uniqueKeys.contains(dyn.getString("uniquekey"))).collect(Collectors.toList());
            if (dynamicObjects.size() > 0) {
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className, null,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }

    }

    /**
     * Marks aef_acelre_rpt records of the keys as withdrawn. The batch code comes from the first
     * incoming object, so the list must not be empty when records exist.
     */
    protected void updateRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey, String reason) {
        TXHandle tx = TX.requiresNew(className);
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre_rpt",
                    "reason,filingid,fexetime,type,batchcode",
                    new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});
            for (DynamicObject record : records) {
                record.set("reason", reason);
                record.set("type", '2');
                record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                record.set("fexetime", new Date());
                record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
            }
            SaveServiceHelper.save(records);
        } catch (Exception ex) {
            tx.markRollback();
            logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}",
                    className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common"), className, null,
                    ExceptionUtils.getExceptionStackTraceMessage(ex)));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Saves each entity's pool objects in a separate save call and skips null or empty sets. It
     * opens no transaction of its own.
     */
    protected void saveInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap) {
        if (vatInvoiceMap.size() > 0) {
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Finds the aef_bkrs rows whose billid is in the set and runs the delete operation on their
     * ids.
     */
    protected void deleteBkrs(Set<Long> needArchiveIds) {
        Set<Long> idSet = new HashSet<>(needArchiveIds.size());
        QFilter idFilter = new QFilter("billid", "in", needArchiveIds);
        // try-with-resources closes the DataSet once the ids have been read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteBkrs", "aef_bkrs", "id", idFilter.toArray(), null)) {
            for (Row row : dataSet) {
                idSet.add(row.getLong("id"));
            }
        }
        OperationServiceHelper.executeOperate("delete", "aef_bkrs", idSet.toArray(), OperateOption.create());
    }

    /**
     * For each entity with a non-empty set, deletes that entity's rows whose directvoucherid is in
     * buildXbrlVoucherIds. The objects in the set serve only as that non-empty check.
     */
    protected void deleteInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap, Set<Long> buildXbrlVoucherIds) {
        if (vatInvoiceMap.size() > 0) {
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                String billType = entry.getKey();
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                    QFilter idFilter = new QFilter("directvoucherid", "in", buildXbrlVoucherIds);
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteInvoice",
                            billType, "id", idFilter.toArray(), null)) {
                        for (Row row : dataSet) {
                            idSet.add(row.getLong("id"));
                        }
                    }
                    // A refused delete stops the reverse filing.
                    if (!OperationServiceHelper.executeOperate("delete", billType, idSet.toArray(), OperateOption.create()).isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s删除失败。", "AbstractArchiveLogicUnit_18", "fi-aef-common"), billType));
                    }
                }
            }
        }
    }

    /**
     * Builds a pool object from the JSON and files it under the entity mapped from tickettype; an
     * unknown tickettype maps to "". Example: "efi" goes to "aef_efi".
     */
    protected void insertInvoicePool(Map<String, Set<DynamicObject>> vatInvoiceMap, JSONObject json, String tickettype, Long vid, Map<Long, JSONObject> voucherJson, String refbillType, Long refbillId) {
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
            default:
                break;
        }
        // Removes this key from the caller's JSON object itself before the object is built from
        // it.
        json.remove("InformationOfAccountingDocumentsTuple");
        DynamicObject dyn = SingleArchiveUtil.getArhievePoolDynamicObject(json, billType, vid, voucherJson, refbillType, refbillId);
        // Groups pool objects per entity, creating the set on first use.
        vatInvoiceMap.computeIfAbsent(billType, value -> new HashSet<>()).add(dyn);
    }

    /**
     * Maps each source bill id of one bill type to its voucher ids from ai_daptracker. Example:
     * rows (voucher 7, bill 1) and (voucher 8, bill 1) give {1 -> [7, 8]}. A bill with no rows is
     * absent from the map rather than mapped to an empty list.
     */
    protected Map<Long, List<Long>> getDapRelation(String billtype, Set<Long> billids) {
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        QFilter qFilter1 = new QFilter("sourcebillid", "in", billids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.logicunit.fpy.getDapRelation"
                , "ai_daptracker", "voucherid,billtype,sourcebillid", new QFilter[]{qFilter, qFilter1}, null)) {
            for (Row row : dataSet) {
                Long vourcherId = row.getLong("voucherid");
                Long sourcebillid = row.getLong("sourcebillid");
                resultMap.computeIfAbsent(sourcebillid, value -> new ArrayList<>()).add(vourcherId);
            }
        }
        return resultMap;
    }

    /**
     * Creates at most one aef_archieveconfig per batch code; if one exists nothing changes, even
     * when the other arguments differ.
     */
    protected void saveArchieveconfig(String billType, String batchCode, String isNeedAttachFile, Map<String, Printsample> refBillAllInfo) {
        MainEntityType type = EntityMetadataCache.getDataEntityType("aef_archieveconfig");
        QFilter qFilter = new QFilter("batchcode", "=", batchCode);
        if (!QueryServiceHelper.exists("aef_archieveconfig", qFilter.toArray())) {
            DynamicObject dyn = (DynamicObject) type.createInstance();
            dyn.set("billtype", billType);
            dyn.set("batchcode", batchCode);
            dyn.set("isneedattachfile", isNeedAttachFile);
            // The print sample map is stored as JSON only when it has entries.
            if (refBillAllInfo != null && !refBillAllInfo.isEmpty()) {
                dyn.set("archiverange_tag", SerializationUtils.toJsonString(refBillAllInfo));
            }
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        }
    }

    /**
     * Deletes the batch's config only when no aef_acelre record of this bill type and batch is
     * still filed (type "1"). A blank batch code does nothing.
     */
    protected void deleteArchieveconfig(String billType, String batchCode) {
        List<QFilter> qFilters = new ArrayList<>(3);
        if (StringUtils.isNotBlank(batchCode)) {
            qFilters.add(new QFilter("billtype", "=", billType));
            qFilters.add(new QFilter("batchcode", "=", batchCode));
            qFilters.add(new QFilter("type", "=", "1"));
            if (!QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0])))
                DeleteServiceHelper.delete("aef_archieveconfig", new QFilter[]{
                        new QFilter("billtype", "=", billType),
                        new QFilter("batchcode", "=", batchCode)
                });
        }
    }

    /**
     * Tax counterpart that checks aef_acelre_tax; it has no blank check on batchCode.
     */
    protected void deleteTaxArchieveconfig(String billType, String batchCode) {
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("billtype", "=", billType));
        qFilters.add(new QFilter("batchcode", "=", batchCode));
        qFilters.add(new QFilter("type", "=", "1"));
        if (!QueryServiceHelper.exists("aef_acelre_tax", qFilters.toArray(new QFilter[0])))
            DeleteServiceHelper.delete("aef_archieveconfig", new QFilter[]{
                    new QFilter("billtype", "=", billType),
                    new QFilter("batchcode", "=", batchCode)
            });
    }

    /**
     * Reads the service configuration, gets an app token and derives the upload, notice and delete
     * addresses from it, with the username serving as archivesCode. It throws KDBizException with
     * code "9999" when no configuration exists or the token is empty.
     */
    public static Map<String, String> initialToken(ArchiveContext context) {
        String uploadUrl = "";
        String noticeUrl = "";
        String deleteUrl = "";
        // With a null filter, whichever configuration row the query returns is the one used.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password," + "uploadway,requestway", null);
        String message = "";
        if (imageConfig == null) {
            message = ResManager.loadKDString("请先配置归档服务器。", "ArchiveOpService_4", "fi-aef-opplugin");
            throw new KDBizException(new ErrorCode("9999", message), new Object[]{});
        }
        String token = FpyOperateUtil.getAppToken(imageConfig);
        if (StringUtils.isEmpty(token)) {
            message = ResManager.loadKDString("请检查归档服务器配置或者网络。", "AbstractArchiveLogicUnit_14", "fi-aef-common");
            throw new KDBizException(new ErrorCode("9999", message), new Object[]{});
        }
        // item1, item2 and item3 are taken as the upload, notice and delete addresses, in that
        // order.
        ThreeTuple<String, String, String> url = FpyOperateUtil.getURL(imageConfig, token);
        uploadUrl = url.item1;
        noticeUrl = url.item2;
        deleteUrl = url.item3;

        Map<String, String> resultMap = new HashMap<>(2);
        resultMap.put("uploadUrl", uploadUrl);
        resultMap.put("noticeUrl", noticeUrl);
        resultMap.put("deleteUrl", deleteUrl);
        resultMap.put("archivesCode", imageConfig.getString("username"));

        return resultMap;
    }

    /**
     * Points the item at an attachment. Unless archiving by path, the file is downloaded, and a
     * non-empty download is sent as content (base64, MD5 and bytes) with the path cleared. An
     * empty url leaves the item untouched.
     */
    protected void setAttachmentsRelatedInfo(FileUploadItem fpyUploadItem, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The path is set first, so it remains as the fallback when the download is skipped or
        // returns nothing.
        fpyUploadItem.setFilePath(url);

        if (!archiveByFilePath) {
            byte[] fileData = FileUtils.downLoadHttpsFile(url);
            // Content fields are set together with clearing the path, so the item ends up carrying
            // either a path or content.
            if(fileData.length > 0) {
                fpyUploadItem.setFilebase64(toBase64(fileData));
                fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(fileData));
                fpyUploadItem.setFileBytes(fileData);
                fpyUploadItem.setFilePath(null);
            }
        }
    }

    /**
     * Creates the item with no content, then lets setPrintFileRelatedInfo attach the print file
     * from url.
     */
    protected FileUploadItem buildPrintFileUploadItem(String archivesCode, String accountBookNo, String accountBookName,
                                                     String period, String batchNumber, int businessType, String
                                                             fileName, String url, String institutionIssuesNo,
                String
            institutionIssuesName) throws IOException {
        FileUploadItem fpyUploadItem = new FileUploadItem(archivesCode, accountBookNo, accountBookName, period,
                batchNumber, businessType, fileName, null, institutionIssuesNo, institutionIssuesName);
        setPrintFileRelatedInfo(fpyUploadItem, url);
        return fpyUploadItem;
    }

    protected void setPrintFileRelatedInfo(FileUploadItem fpyUploadItem, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // A bare config-key query is turned into a download address. Example: "configKey=abc"
        // becomes "tempfile/download.do?configKey=abc".
        if (url.startsWith("configKey=")) {
            url = "tempfile/download.do?" + url;
        }
        fpyUploadItem.setFilePath(url);

        if (!archiveByFilePath) {
            // Downloads from the possibly rewritten address; an empty result keeps the path on the
            // item.
            byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
            if(pdfData.length > 0) {
                fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(pdfData));
                fpyUploadItem.setFileBytes(pdfData);
                fpyUploadItem.setFilebase64(toBase64(pdfData));
                fpyUploadItem.setFilePath(null);
            }
        }

    }

    /**
     * Same as setAttachmentsRelatedInfo, but the download goes through downLoadAnyUrl.
     */
    protected void setAnyFileRelatedInfo(FileUploadItem fpyUploadItem, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        fpyUploadItem.setFilePath(url);

        if (!archiveByFilePath) {
            byte[] pdfData = FileUtils.downLoadAnyUrl(url);
            if(pdfData.length > 0) {
                fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(pdfData));
                fpyUploadItem.setFileBytes(pdfData);
                fpyUploadItem.setFilebase64(toBase64(pdfData));
                fpyUploadItem.setFilePath(null);
            }
        }
    }

    /**
     * Same as setPrintFileRelatedInfo, without the config-key rewrite.
     */
    protected void setTempFileRelatedInfo(FileUploadItem fpyUploadItem, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        fpyUploadItem.setFilePath(url);

        if (!archiveByFilePath) {
            byte[] pdfData = FileUtils.downLoadFileFromUrl(url);
            if(pdfData.length > 0) {
                fpyUploadItem.setFileMD5(FpyOperateUtil.fileMD5(pdfData));
                fpyUploadItem.setFileBytes(pdfData);
                fpyUploadItem.setFilebase64(toBase64(pdfData));
                fpyUploadItem.setFilePath(null);
            }
        }

    }
}
