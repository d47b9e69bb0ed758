/*
 * Acquires and releases distributed archive locks on bill ids through the platform DataMutex, all
 * under group "ArchiveOpService", operation "fi_archive" and a caller-supplied entity key. The
 * main requireMutex sends one batch request and splits the results into granted and refused ids.
 * For each refused id it reads the holder's lock info: locks held longer than the configured
 * locktime minutes are freed through batchRelease and requested once more, while the rest are only
 * logged with the holder's user name and lock time. The Set<Object> overload converts the ids and
 * delegates to it. Callers own the returned locks and release them with batchRelease, using the
 * same ids and entity key.
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MutexRequireUtil {


    private static Log logger = LogFactory.getLog(MutexRequireUtil.class);

    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance for formatting
     * lock times in log messages.
     */
    private static ThreadLocal<SimpleDateFormat> timesdf = ThreadLocal.withInitial(() -> new SimpleDateFormat(TIME_FORMAT));

    /**
     * Keys of each per-id map passed to DataMutex.batchrequire and batchRelease; release maps
     * leave out the strict flag.
     */
    private static final String MUTEX_DATAOBJID = "dataObjId";

    private static final String MUTEX_GROUPID = "groupId";

    private static final String MUTEX_ENTITYKEY = "entityKey";

    private static final String MUTEX_OPERATIONKEY = "operationKey";

    private static final String MUTEX_ISSTRICT = "isStrict";

    /**
     * Operation key put on every lock request and release map built in this class.
     */
    private static final String FIARCHIVE = "fi_archive";



    /**
     * 抽取互斥锁申请
     *
     * @param billids 待申请互斥锁的单据id
     * @return 锁申请成功的单据id
     */
    public static Set<Long> requireMutex(String entityKey, Set<Long> billids) {
        // Minutes a lock may be held before it counts as stale, defaulting to 30 when the
        // parameter is absent; 30 gives a threshold of 30*60*1000 = 1,800,000 ms.
        int locktime = SysParamConfig.getInt(SysParamConfig.LOCKTIME, 30);
        Set<Long> lockIDs = new HashSet<>();
        // Empty input returns an empty set without creating a DataMutex; a null set throws here.
        if (billids.size() == 0) {
            return lockIDs;
        }
        boolean isStrict = true; // 严格锁
        String netGroupId = "ArchiveOpService";
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());
        // One request map per id; the id goes in as a string, which is why the result keys are
        // parsed back with Long.valueOf.
        for (Long billid : billids) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(MUTEX_DATAOBJID, billid.toString());
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, FIARCHIVE);
            requireParam.put(MUTEX_ISSTRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        // The try-with-resources closes the DataMutex on every path, and any exception inside,
        // including number parsing of lock info, lands in the catch below.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            //当前时间
            long now = System.currentTimeMillis();
            // Caches names by user id across both logging passes, so each lock holder is loaded
            // from bos_user at most once per call.
            Map<Long, String> userName = new HashMap<>(2);
            List<Long> failIDs = new ArrayList<>(8);

            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                Long ID = Long.valueOf(objId);
                if (ret) {
                    lockIDs.add(ID);
                } else {
                    failIDs.add(ID);
                }
            }

            //需重新申请资源的ID
            Set<Long> toReleaseSet = new HashSet<>(8);
            for (Long failID : failIDs) {
                // 记录日志
                Map<String, String> lockInfo = dataMutex.getLockInfo(failID.toString(), netGroupId, entityKey);
                StringBuilder sb = new StringBuilder();

                // Lock info may be absent, in which case only a generic locked-by-user message is
                // logged and the id stays refused.
                if (lockInfo != null) {
                    Long userid = Long.valueOf(lockInfo.get("userid"));
                    String timeStr = lockInfo.get("lockedTime");
                    long timeL = 0;
                    if (timeStr != null) {
                        // lockedTime is epoch milliseconds; with locktime 30, a lock taken
                        // 1,860,000 ms ago exceeds 1,800,000, so the id is queued for forced
                        // release instead of being logged as held.
                        timeL = Long.parseLong(timeStr);
                        //申请等待已持有互斥锁的时间
                        if ((now - timeL) > locktime * 60 * 1000) {
                            //锁定时间大于locktime分钟
                            LogUtil.printLog(logger, ResManager.loadKDString("归档锁锁定超过0.5小时{}，自动解锁，单据ID：{}", "MutexRequireUtil_0", "fi-aef-common", new Object[0]), entityKey, failID);
                            toReleaseSet.add(failID);
                            continue;
                        }
                    }

                    sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_10", "fi-ai-mservice", new Object[0]));
                    // A user id with no bos_user record yields an empty name rather than a
                    // failure.
                    String uName = userName.computeIfAbsent(userid, uid -> {
                        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                        if (userObj != null) {
                            return userObj.getString("name");
                        } else {
                            return "";
                        }
                    });
                    sb.append(uName);

                    // timeL stays 0 when lockedTime was missing, so the time part is left out of
                    // the message.
                    if (timeL != 0) {
                        sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0])).append(timesdf.get().format(new Date(timeL)));
                    }
                    sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
                } else {
                    sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-ai-mservice", new Object[0]));
                }
                logger.info(sb.toString());
            }


            // Stale locks are released first and then requested again in one batch; this is the
            // only retry, so an id refused again is just logged.
            if (toReleaseSet.size() > 0) {
                batchRelease(entityKey, toReleaseSet);

                //锁定超过规定时间，重新申请
                mutexRequireList = new ArrayList<>(toReleaseSet.size());
                for (Long billid : toReleaseSet) {
                    Map<String, Object> requireParam = new HashMap<>(8);
                    requireParam.put(MUTEX_DATAOBJID, billid.toString());
                    requireParam.put(MUTEX_GROUPID, netGroupId);
                    requireParam.put(MUTEX_ENTITYKEY, entityKey);
                    requireParam.put(MUTEX_OPERATIONKEY, FIARCHIVE);
                    requireParam.put(MUTEX_ISSTRICT, isStrict);
                    mutexRequireList.add(requireParam);
                }
                // Reuses the same DataMutex, and ids granted here join those granted in the first
                // pass.
                mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    Long ID = Long.valueOf(objId);
                    if (ret) {
                        lockIDs.add(ID);
                    } else {
                        //记录日志
                        Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                        StringBuilder sb = new StringBuilder();

                        // Same message as the first pass but with no staleness check, so a lock is
                        // forcibly released at most once per call.
                        if (lockInfo != null) {
                            Long userid = Long.valueOf(lockInfo.get("userid"));
                            String timeStr = lockInfo.get("lockedTime");
                            long timeL = 0;
                            if (timeStr != null) {
                                timeL = Long.parseLong(timeStr);
                            }
                            sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_10", "fi-aef-common", new Object[0]));
                            String uName = userName.computeIfAbsent(userid, uid -> {
                                DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                                if (userObj != null) {
                                    return userObj.getString("name");
                                } else {
                                    return "";
                                }
                            });
                            sb.append(uName);
                            if (timeL != 0) {
                                sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-aef-common", new Object[0])).append(timesdf.get().format(new Date(timeL)));
                            }
                            sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-aef-common", new Object[0]));
                        } else {
                            sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-aef-common", new Object[0]));
                        }
                        logger.info(sb.toString());
                    }

                }


            }
            // Holds only the ids granted in either pass; refused ids are simply absent, not
            // reported as errors.
            return lockIDs;
        } catch (Exception e) {
            //若有申请成功的互斥锁，释放之
            batchRelease(entityKey, lockIDs);
            // Ids granted before the failure were released just above, so no partial set stays
            // locked; the cause's message is wrapped in a KDException with code
            // MUTEX_REQUIRE_ERROR.
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4", "fi-aef-common", new Object[0]), e.getMessage()));
            throw new KDException(e, ec);
        }


    }

    /**
     * 从业务库申请归档锁
     *
     * @param billids 待申请归档锁的单据id
     * @return 锁申请成功单据id
     */
    public static Set<Object> requireMutex(Set<Object> billids, String entityKey) {
        // Each id goes through toString and Long.valueOf, so a non-numeric id throws
        // NumberFormatException before any lock is requested.
        Set<Long> bills = new HashSet<>(billids.size());
        for (Object o : billids) {
            bills.add(Long.valueOf(o.toString()));
        }
        // Widens the returned Long set to Set<Object> for callers that hold generic primary keys.
        return requireMutex(entityKey, bills).stream().collect(Collectors.toSet());
    }


    /**
     * 批量释放
     *
     * @param lockIDs 待释放互斥锁的单据id
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs) {
        // Must match the group used by requireMutex; an empty set makes no DataMutex call.
        String netGroupId = "ArchiveOpService";
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put(MUTEX_OPERATIONKEY, FIARCHIVE);
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                // A failed release is only logged by object id; the method does not throw for it.
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        LogUtil.printLog(logger, ResManager.loadKDString("释放数据对象{}互斥锁失败", "MutexRequireUtil_11", "fi-aef-common", new Object[0]), objId);
                    }
                }
            } catch (IOException e) {
                // Only IOException from the mutex calls is wrapped into a KDException; runtime
                // exceptions propagate unchanged.
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR", String.format(ResManager.loadKDString("释放数据对象互斥锁出错;err:%s", "MutexRequireUtil_5", "fi-aef-common", new Object[0]), e.getMessage())));
            }
        }
    }
}
