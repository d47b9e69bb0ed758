/*
 * Runs one archive scheme as a Callable. The constructor copies run options from the OperateOption
 * into a new ArchiveContext. call then picks a logic unit by archive type and bill type, runs it,
 * and updates shared cache counters and bill write-back. Outcomes go into an ArchiveResult that
 * call returns instead of throwing: failures mark it unsuccessful, and a KDBizException carrying
 * error maps gives per-id partial success. Cache keys are prefixed with the scheme's page id, so
 * engines for one page share its archived count, error message and success flag.
 */
package kd.fi.aef.logic.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCasReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCommonBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFacardfinLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnitNew;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logic.unit.ArchiveSubledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveTaxBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;
import kd.fi.aef.logic.unit.ElecstatementWithVATinvoice;

public class ArchiveEngineImpl implements Callable<ArchiveResult> {
    private static final Log logger = LogFactory.getLog(ArchiveEngineImpl.class);
    /**
     * Shared cache for the archive module; call writes the "hasarchievecount", "errorMsg" and
     * "isSuccess" entries here, each keyed by page id plus that suffix.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    /**
     * 归档方案
     */
    private SchemeEntry scheme;

    /**
     * Source of every run variable, read both in the constructor and again in call for isReverse,
     * traceId and archivetype.
     */
    private OperateOption option;

    /**
     * One result per engine, filled in by call and returned from it whether the run succeeds or
     * fails.
     */
    private ArchiveResult archiveResult = new ArchiveResult();

    /**
     * Protected so subclasses that override runPageUnit can work on the same context the
     * constructor built.
     */
    protected ArchiveContext context;

    public ArchiveEngineImpl(SchemeEntry scheme, OperateOption option) {
        super();
        this.scheme = scheme;
        this.option = option;
        this.context = new ArchiveContext(scheme);
        if (option.containsVariable("isMergeRptArchiveCheckAuth")){
            context.setMergeRptArchiveCheckAuth(Boolean.parseBoolean(option.getVariableValue("isMergeRptArchiveCheckAuth")));
        }
        if(option.containsVariable("serviceip")){
            context.setServiceIp(option.getVariableValue("serviceip"));
        }
        if (option.containsVariable("serviceport")){
            context.setPort(option.getVariableValue("serviceport"));
        }
        if(option.containsVariable("issplitbook")){
            context.setSplitBook(Boolean.parseBoolean(option.getVariableValue("issplitbook")));
        }

        if (option.containsVariable("support_gl_rpt_generalledger_new")){
            context.setSupportGeneralledgerNew(Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new")));
        }

        context.setUploadWay(option.getVariableValue("uploadway"));

        //未开启archivetoxinghan参数且上传方式为3时，启用AWS上传
        if (!SysParamConfig.getBoolean("archivetoxinghan", false) && "3".equals(option.getVariableValue("uploadway"))){
            context.setAws(Boolean.TRUE);
        }

        //报表归档时获取回写BCM的信息
        if (option.containsVariable("archivetype") && "reportform".equals(option.getVariableValue("archivetype"))) {
            // For report-form archiving, bcmscene and bcmfy must be present and numeric; otherwise
            // Long.parseLong throws and the engine cannot be built.
            context.setBcmscene(Long.parseLong(option.getVariableValue("bcmscene")));
            context.setBcmfy(Long.parseLong(option.getVariableValue("bcmfy")));
            context.setBcmperiodJson(option.getVariableValue("bcmperiod"));
            context.setBcmsceneType(option.getVariableValue("bcmsceneType"));
            context.setBcmfyName(option.getVariableValue("bcmfyName"));
            context.setClientFullContextPath(RequestContext.get().getClientFullContextPath());
        }

        //扩展档案标识Code
        context.setArchivesCode(option.getVariableValue("archivesCode"));
        //密码
        context.setPassword(option.getVariableValue("password"));
        //服务地址
        context.setServiceIp(option.getVariableValue("serviceip"));
        //服务端口
        context.setPort(option.getVariableValue("serviceport"));

        context.setIsReverse(option.getVariableValue("isReverse"));

        // A fresh random UUID per engine, so every scheme run gets its own batch code.
        context.setBatchcode(UUID.randomUUID().toString());

        // The reversal reason is recorded only when isReverse is "2" and a reason variable was
        // supplied.
        if("2".equals(option.getVariableValue("isReverse")) && option.containsVariable("reason")){
            context.setReverseReason(option.getVariableValue("reason"));
        }

        //凭证参考单据信息
        if ("gl_voucher".equals(scheme.getBillType())){
            context.setRefBillTempInfo(scheme.getRefBillTempInfo());
            context.setRefBillAllInfo(scheme.getRefBillAllInfo());
        }

        //账簿类型
        if (JudgeBillType.isFinaceRpt(scheme.getBillType())) {
            // A booktype option overrides the scheme's own book type id for finance reports.
            if (option.containsVariable("booktype")) {
                context.setBooktypeId(Long.parseLong(option.getVariableValue("booktype")));
            }else {
                context.setBooktypeId(scheme.getBookTypeId());
            }
        }

        /* xbrl试点标识 */
        if (!option.containsVariable("isxbrlpilot") && !"true".equals(scheme.getIsxbrlpilot())) {
            context.setIsxbrlpilot(false);
        } else {
            context.setIsxbrlpilot(true);
        }

    }

    @Override
    public ArchiveResult call() throws Exception {
        /* 获取 单据归档方案和逻辑单元 */
        AbstractArchiveLogicUnit logicUnit = getLogicUnit();
        // Only isReverse "1" counts as an archive run; every other value, including null, skips
        // the counter and error-cache updates.
        boolean archieve = "1".equals(option.getVariableValue("isReverse"));
        TraceIdUtil.setCurrentTraceId(option.getVariableValue("traceId"));
        ArrayList<String> list = new ArrayList<>(1);
        list.add(context.getBillType());

        logger.info("billType : {}", context.getBillType());

        archiveResult.setBillTypes(list);

        try {

            /* 执行归档方案和逻辑单元 */
            if(!runPageUnit() && logicUnit != null){
                logicUnit.doAction(context);
            }

            //统计已归档数量
            if(archieve){
                // Counting rules: a finance report adds 1 per engine, other types except report
                // forms add the number of ids to archive (stored "5" plus 3 ids gives "8"), and
                // report forms leave the count unchanged.
                String key = scheme.getPageId()+"hasarchievecount";
                // The read and put are one step under the cache's lock, so concurrent engines on
                // the same page do not overwrite each other's increment.
                synchronized (cache) {
                    String countString = cache.get(scheme.getPageId() + "hasarchievecount");
                    int count =  countString == null ? 0 : Integer.parseInt(countString);
                    if (JudgeBillType.isFinaceRpt(scheme.getBillType())) {
                        cache.put(key, (count + 1) + "");
                    } else if (!JudgeBillType.isRptFrom(scheme.getBillType())) {
                        // 财务报表排除
                        logger.info("scheme.getBillType() : {} size: {} ", scheme.getBillType(), context.getNeedArchiveIds().size());
                        cache.put(key,(count+context.getNeedArchiveIds().size())+"");
                    }
                }
            }
            // Write-back runs only for bill types with at least one id, passing "1" when archiving
            // and "0" otherwise.
            if (JudgeBillType.isBill(scheme.getBillType())){
                //单据回写业务状态
                if (null != context.getNeedArchiveIds() && !context.getNeedArchiveIds().isEmpty()) {
                    ElecreceiptUtils.callBillWriteBack(archieve ? "1" : "0", context.getBillType(), context.getNeedArchiveIds());
                }
            }
            archiveResult.setIsSuccess(Boolean.TRUE);
            // The success list is a new copy, or empty when the context holds no ids.
            archiveResult.setSuccessPkIds(context.getNeedArchiveIds() != null ? new ArrayList<>(context.getNeedArchiveIds()) : new ArrayList<>());
        } catch (Exception e) {
            // Each argument of the KDBizException is read as a map with "errorId" and
            // "errorMessage" entries; the successful ids are the ids to archive minus the error
            // ids, so {1,2,3} with error id 2 gives [1,3].
            if(e instanceof KDBizException && ((KDBizException)e).getArgs().length>0){
                //记录部分失败的明细结果
                Object[] errorMaps = ((KDBizException)e).getArgs();
                Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap-> Long.valueOf(((Map<?,?>)errorMap).get("errorId").toString())).collect(Collectors.toSet());
                List<String> errorMessages = Arrays.stream(errorMaps).map(errorMap->((Map<?,?>)errorMap).get("errorMessage").toString()).collect(Collectors.toList());
                Set<Long> ids = context.getNeedArchiveIds() != null ? new HashSet<>(context.getNeedArchiveIds()) : new HashSet<>();
                ids.removeAll(errorIds);
                archiveResult.setSuccessPkIds(new ArrayList<>(ids));
                archiveResult.setErrorMessages(errorMessages);

            }
            // The result is marked failed even when some ids succeeded; callers tell partial
            // success apart by the success id list.
            archiveResult.setIsSuccess(Boolean.FALSE);
            String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
            if(archieve){
                if (e instanceof KDBizException) {
                    //如果是KDBizException 则只记录原始异常信息
                    cache.put(scheme.getPageId() + "errorMsg", e.getMessage());
                } else {
                    cache.put(scheme.getPageId() + "errorMsg", ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                // The page's shared flag is set to "false" only on archive runs, next to the
                // stored error message.
                cache.put(scheme.getPageId() + "isSuccess", "false");
            }
            // The exception is logged and swallowed, so call still returns the result instead of
            // throwing.
            logger.error("执行逻辑单元失败:" + errorMsg);

        }
        return archiveResult;
    }

    /** Runs a page unit in place of this engine's own; false when there is none. */
    protected boolean runPageUnit() {
        return false;
    }

    /**
     * Checks run in a fixed order: a tax archive type wins over any bill type, and bill types are
     * then matched one by one. An electronic statement without pilot mode, and any unmatched type,
     * falls through to the common bill unit, so a unit is always returned.
     */
    private AbstractArchiveLogicUnit getLogicUnit() {
        // 税务档案
        String archieveType = option.containsVariable("archivetype") ? option.getVariableValue("archivetype") : null;
        //电子申报
        if ("tax".equals(archieveType)) {
            return new ArchiveTaxBillLogicUnit();
        }
        //  财务档案
        if ("gl_voucher".equals(context.getBillType())) {
            return new ArchiveVoucherLogicUnit();
        }
        if ("gl_rpt_generalledger".equals(context.getBillType())) {
            //支持新版总账时使用新版逻辑单元
            if (context.isSupportGeneralledgerNew()){
                return new ArchiveGeneralledgerLogicUnitNew();
            }
            return new ArchiveGeneralledgerLogicUnit();
        }
        if ("gl_rpt_subledger".equals(context.getBillType())) {
            return new ArchiveSubledgerLogicUnit();
        }
        if ("fa_card_fin".equals(context.getBillType())) {
            return new ArchiveFacardfinLogicUnit();
        }
        /* 财务报表 */
        if ("aef_rpt".equals(context.getBillType())) {
            return new ArchiveReportFormLogicUnit();
        }
        /* 银行日记账和现金日记账 */
        if ("cas_bankjournalformrpt".equals(context.getBillType()) || "cas_cashjournalformrpt".equals(context.getBillType())) {
            return new ArchiveCasReportLogicUnit();
        }
        // 电子对账单
        if ("bei_elecstatement".equals(context.getBillType())) {
            //xbrl试点时挂接增值税发票
            if (option.containsVariable("isxbrlpilot") || "true".equals(scheme.getIsxbrlpilot())) {
                return new ElecstatementWithVATinvoice();
            }
        }
        return new ArchiveCommonBillLogicUnit();
    }

}
