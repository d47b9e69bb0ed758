/*
 * Turns a list of archive scheme ids into parallel archive tasks and one combined OperationResult.
 * archive checks the server configuration and fills default option variables. It then builds one
 * SchemeEntry per bill-type entry through getSchemeEntrys, which uses existingIds to drop and
 * report bills that do not exist. SplitDataUtil splits these entries, each task's bills are
 * locked, and one engine per task is submitted to a pool of four threads. It then waits for every
 * task in submission order, merging successful ids and errors, and releases every lock it took in
 * a finally block, whether the tasks succeeded, failed or threw.
 */
package kd.fi.aef.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.MutexRequireUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.common.OperationResultUtils;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;

/**
 * The archive operation (Archive on the archive page, or the scheduled run): reads the chosen
 * archive schemes, splits them into tasks, locks their bills, runs one engine per task and gathers
 * the results.
 */
public class ArchiveOpService {

    public OperationResult archive(List<Long> schemeIds, OperateOption option) {
        // Any non-empty message from the server-configuration check ends the call before schemes
        // are read or bills are locked.
        String message = ArchiveUtil.getServerConfig(option);
        if (StringUtils.isNotEmpty(message)) {
            return OperationResultUtils.createErrorResult(message);
        }
        if (!option.containsVariable("isReverse")) {
            option.setVariableValue("isReverse", "1");
        }
        // Every engine gets this same option object, so the trace id set here is visible to all of
        // them.
        option.setVariableValue("traceId", TraceIdUtil.getCurrentTraceIdString());
        // pageId is passed into every SchemeEntry and prefixes the cache key pageId + "errorMsg"
        // read for failed tasks. A caller-supplied pageId therefore ties the error lookup to that
        // page; otherwise a fresh id is generated.
        String pageId = option.containsVariable("pageId") ? option.getVariableValue("pageId") : DBServiceHelper.genStringId();
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        List<Future<ArchiveResult>> futures = new ArrayList<>();
        List<SchemeEntry> locked = new ArrayList<>();
        // The pool is a resource of this try block, so it is closed before the catch and finally
        // blocks run.
        try (ThreadPool pool = new ThreadPool("ArchiveOpService", 4)) {
            // getSchemeEntrys may already have marked the result unsuccessful and added errors for
            // missing bills; those stay while the remaining bills are still archived. A parse
            // failure there, such as a non-numeric org or ids value, lands in the catch below.
            for (SchemeEntry scheme : SplitDataUtil.splitData(getSchemeEntrys(schemeIds, option, pageId, result), option)) {
                // Entries with no chosen bills skip locking and go straight to an engine, adding 0
                // to the bill count.
                if (!scheme.getIds().isEmpty()) {
                    Set<Long> lockIds = MutexRequireUtil.requireMutex(scheme.getBillType(), scheme.getIds());
                    // When no bill could be locked, the task is dropped: it gets no engine, adds
                    // nothing to the count and leaves nothing to release.
                    if (lockIds.isEmpty()) {
                        continue;
                    }
                    // Only the bills actually locked are archived and later released. If
                    // requireMutex returns {1,3} for ids {1,2,3}, the task handles just 1 and 3.
                    scheme.setIds(lockIds);
                    locked.add(scheme);
                }
                result.setBillCount(result.getBillCount() + scheme.getIds().size());
                // A scheduled run uses ArchiveEngineImpl and a page run uses ArchivePageEngin.
                futures.add(pool.submit(JudgePageUtil.isFromIntellexec(option) ? new ArchiveEngineImpl(scheme, option) : new ArchivePageEngin(scheme, option)));
            }
            // get blocks until that task ends, so results are merged in submission order. A task
            // that throws sends the whole call to the catch.
            for (Future<ArchiveResult> future : futures) {
                ArchiveResult archiveResult = future.get();
                result.getSuccessPkIds().addAll(archiveResult.getSuccessPkIds());
                if (!archiveResult.getIsSuccess()) {
                    result.setSuccess(false);
                    // The engine leaves the message of a failed task in the page's cache.
                    String pageError = CacheHelper.getDistributeCache(CacheModule.archive).get(pageId + "errorMsg");
                    // Error text falls back in three steps: the engine's own messages, else the
                    // page's cached message, else a generic message naming the task's bill types.
                    List<String> errors = !archiveResult.getErrorMessages().isEmpty() ? archiveResult.getErrorMessages()
                            : Arrays.asList(pageError != null ? pageError : String.format(ResManager.loadKDString("archive failed: %s", "ArchiveOpService_0", "fi-aef-common"), archiveResult.getBillTypes()));
                    for (String error : errors) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(error);
                        result.addErrorInfo(errorInfo);
                    }
                }
            }
        } catch (Exception e) {
            // An exception returns a fresh error result with the stack trace, dropping the errors
            // and ids gathered so far. The finally block still releases the locks.
            return OperationResultUtils.createErrorResult(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Releases use the narrowed ids stored by setIds. Only schemes locked before any
            // exception are in this list.
            for (SchemeEntry scheme : locked) {
                MutexRequireUtil.batchRelease(scheme.getBillType(), scheme.getIds());
            }
        }
        return result;
    }

    /** One SchemeEntry per bill-type entry of each chosen scheme. */
    private List<SchemeEntry> getSchemeEntrys(List<Long> schemeIds, OperateOption option, String pageId, OperationResult result) {
        List<SchemeEntry> entrys = new ArrayList<>();
        // A missing org, booktype or period variable becomes null in every entry; a present one
        // must parse as Long.
        Long orgId = option.containsVariable("org") ? Long.valueOf(option.getVariableValue("org")) : null;
        Long bookTypeId = option.containsVariable("booktype") ? Long.valueOf(option.getVariableValue("booktype")) : null;
        Long periodId = option.containsVariable("period") ? Long.valueOf(option.getVariableValue("period")) : null;
        // A scheduled run brings its own date slices, as the page's date range would give them.
        String intelldate = null;
        if (JudgePageUtil.isFromIntellexec(option) && option.containsVariable("startdate")) {
            // getNextDate makes the end date exclusive. For example, startdate 2023-11-15 and
            // enddate 2024-01-10 give the slices 11-15..12-01, 12-01..01-01 and 01-01..01-11,
            // which are serialized to Base64 into every entry.
            intelldate = SerializationUtils.serializeToBase64(DateUtil.getIntervalTimeByMonth(DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd"),
                    DateUtil.getNextDate(DateUtil.stringToDate(option.getVariableValue("enddate"), "yyyy-MM-dd"))));
        }
        // Bills chosen on the page; the archive types that SplitDataUtil splits query their own.
        Set<Long> ids = new HashSet<>();
        if (option.containsVariable("ids")) {
            // ids is comma-separated, with optional spaces around each id. Duplicates collapse in
            // the set, and an empty piece makes Long.valueOf throw.
            for (String id : option.getVariableValue("ids").split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        for (DynamicObject scheme : BusinessDataServiceHelper.load("aef_archivescheme", "id", new QFilter("id", "in", schemeIds).toArray())) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                Map<String, String> refBillTempInfo = null;
                Map<String, Printsample> refBillAllInfo = null;
                // Both maps stay null when the entry has no print-sample JSON. When several
                // samples share one bill type, the last one wins.
                String sampleJson = entry.getString("largesamplejson_tag");
                if (StringUtils.isNotBlank(sampleJson)) {
                    refBillTempInfo = new HashMap<>(16);
                    refBillAllInfo = new HashMap<>(16);
                    for (Object sample : SerializationUtils.fromJsonStringToList(sampleJson, Printsample.class)) {
                        Printsample printsample = (Printsample) sample;
                        refBillTempInfo.put(printsample.getBillType(), printsample.getRefbillsampleid());
                        refBillAllInfo.put(printsample.getBillType(), printsample);
                    }
                }
                String billType = entry.getString("billtype");
                // The same chosen ids are checked against each entry's own bill type. With ids {7}
                // and entries for two bill types, a bill 7 that exists in only one of them is
                // archived there and reported missing for the other.
                entrys.add(new SchemeEntry(orgId, scheme.getLong("id"), billType, bookTypeId,
                        scheme.getString("archivetype"), entry.getString("isneedattachfile"), entry.getString("attachtab_tag"),
                        entry.getString("printsample"), entry.getString("printtemplate_tag"), entry.getInt("printtype"), periodId,
                        option.getVariableValue("batchCode"), entry.getString("archiverange_tag"), option.getVariableValue("uploadway"),
                        option.getVariableValue("app_id"), pageId, refBillTempInfo, refBillAllInfo, entry.getString("datefield"),
                        existingIds(billType, ids, result), 0L, null, 0L, null, null, scheme.getString("isxbrlpilot"),
                        intelldate, entry.getString("archiverangereport_tag")));
            }
        }
        return entrys;
    }

    /** The chosen bills that exist; each missing one is reported as an error. */
    private Set<Long> existingIds(String billType, Set<Long> ids, OperationResult result) {
        Set<Long> existing = new HashSet<>(ids.size());
        // Returns an empty set without querying when nothing was chosen, which archive treats as
        // an entry that needs no locks.
        if (ids.isEmpty()) {
            return existing;
        }
        try (DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), billType, "id", new QFilter("id", "in", ids).toArray(), null)) {
            for (Row row : set) {
                existing.add(row.getLong("id"));
            }
        }
        // Each missing id adds one error and fails the result, but the existing ids still go on to
        // be archived.
        for (Long id : ids) {
            if (!existing.contains(id)) {
                result.setSuccess(false);
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(String.format(ResManager.loadKDString("%s %s does not exist.", "ArchiveOpService_1", "fi-aef-common"), billType, id));
                result.addErrorInfo(errorInfo);
            }
        }
        return existing;
    }
}
