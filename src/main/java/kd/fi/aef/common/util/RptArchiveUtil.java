/*
 * Writes archive result records to the aef_acelre_rpt entity and resolves names for report keys.
 * saveRptrecords and updateRptrecords each run in a new transaction named after the caller's
 * class. The first marks matching records as archived (type '1') and inserts the remaining ones,
 * the second marks matching records as failed (type '2') with a reason, and both roll back and
 * rethrow as KDBizException on error. The org and template lookups turn key-to-id maps into
 * key-to-name maps, and getHasArchivedKeys returns unique keys already archived for a scene, year
 * and set of periods.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 归档工具类
 */
public class RptArchiveUtil {

    private static final Log logger = LogFactory.getLog(RptArchiveUtil.class);

    /**
     * Null or empty input gives an empty string rather than null.
     */
    public static String toBase64(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return Base64.getEncoder().encodeToString(bytes);
        } else {
            return "";
        }
    }

    /**
     * @return void
     * @description 归档报表记录保存
     */
    public static void saveRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey) {
        // Maps each incoming record's uniquekey to its batchcode; Collectors.toMap throws
        // IllegalStateException when two incoming records share a uniquekey, and this happens
        // before the transaction opens.
        Map<String,String> uniqueKey2NewBatchCodeMap = dynamicObjects.stream().collect(Collectors.toMap(dynamicObject-> dynamicObject.getString("uniquekey"), dynamicObject-> dynamicObject.getString("batchcode")));

        // requiresNew opens a transaction separate from the caller's, so this save commits or
        // rolls back on its own.
        try (TXHandle tx = TX.requiresNew(className)) {
            // 是否需要回写归档状态
            boolean needWriteBackStatus = SysParamConfig.getBoolean(SysParamConfig.NEEDWRITEBACKSTATUS, false);
            try {
                // Existing records with one of the given keys are updated in place rather than
                // inserted a second time.
                DynamicObject[] records = BusinessDataServiceHelper
                        .load("aef_acelre_rpt", "wayid,reason,filingid,fexetime,type,uniquekey,status,batchcode",
                                new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});
                List<String> uniqueKeys = new ArrayList<>(16);
                if (records.length > 0) {
                    for (DynamicObject record : records) {
                        // Every existing record takes the wayid of the first incoming record, so
                        // one way is applied to the whole batch.
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        // 归档成功清空失败原因
                        record.set("reason", "");
                        // Type '1' marks success, the value getHasArchivedKeys filters on.
                        record.set("type", '1');
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        record.set("fexetime", new Date());
                        // Status '2' is written only when the needwritebackstatus parameter is
                        // true; otherwise the stored status is left as is.
                        if (needWriteBackStatus) {
                            record.set("status", "2");
                        }
                        // 将之前失败的数据更新成最新的
                        String uniquekey = record.getString("uniquekey");
                        String newBatchCode = uniqueKey2NewBatchCodeMap.get(uniquekey);
                        // An empty or missing new batch code keeps the record's old one.
                        if(StringUtils.isNotEmpty(newBatchCode))
                            record.set("batchcode", newBatchCode);
                        uniqueKeys.add(record.getString("uniquekey"));
                    }
                    SaveServiceHelper.save(records);
                }
                // Incoming records whose key already existed are dropped so only new keys are
                // inserted; incoming A, B, C with A stored gives an update of A and inserts of B
                // and C.
                dynamicObjects = dynamicObjects.stream().filter(item -> !uniqueKeys.contains(item.getString("uniquekey"))).collect(Collectors.toList());
                if (dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // Rollback undoes both the updates and the inserts; the full stack trace is put
                // into both the log and the thrown message.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]),
                        className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    /**
     * @return void
     * @description 更新归档状态
     */
    public static void updateRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKey, String reason) {
        try (TXHandle tx = TX.requiresNew(className)) {
            // 是否需要回写归档状态
            boolean needWriteBackStatus = SysParamConfig.getBoolean(SysParamConfig.NEEDWRITEBACKSTATUS, false);
            try {
                DynamicObject[] records = BusinessDataServiceHelper
                        .load("aef_acelre_rpt", "reason,filingid,fexetime,type,status",
                                new QFilter[]{new QFilter("uniquekey", "in", uniqueKey)});
                for (DynamicObject record : records) {
                    // Every matched record gets the same failure reason and type '2'; records with
                    // keys not found are neither touched nor created.
                    record.set("reason", reason);
                    record.set("type", '2');
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    if (needWriteBackStatus) {
                        record.set("status", "2");
                    }
                }
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]),
                        className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }
    /**
     * 查询组织名字的方法
     * @param rptOrglMap key到组织pkId的映射
     * @return key到"组织名_组织编码"的映射
     */
    public static Map<String, String> getRptGetOrgMap(Map<String, Long> rptOrglMap) {
        // All ids are resolved with one IN query against bcm_entitymembertree.
        Collection<Long> pkIds = rptOrglMap.values();
        Map<String, String> returnMap = new HashMap<>(16);
        Map<Long, String> orgMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", pkIds);
        String fields = "id, number, name";
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_entitymembertree", fields, new QFilter[]{idFilter}, null);
        // Each org becomes "name_number", so name Head with number 01 gives Head_01.
        for (DynamicObject object : dys) {
            // 拼下组织编码和名称
            orgMap.put(object.getLong("id"), object.getString("name") + "_" + object.getString("number"));
        }
        // Keys whose id was not found are left out of the result rather than mapped to null.
        rptOrglMap.forEach((key, pkId) -> {
            if (orgMap.containsKey(pkId)) {
                // 根据id拿到所需的数据
                returnMap.put(key , orgMap.get(pkId));
            }
        });
        return returnMap;
    }

    /**
     * 查询模板名字的方法
     * @param rptNameMap key到模板pkId的映射
     * @return key到模板名的映射
     */
    public static Map<String, String> getRptGetNameMap(Map<String, Long> rptNameMap) {
        // Same pattern as getRptGetOrgMap but against bcm_templateentity, returning the bare
        // template name.
        Collection<Long> pkIds = rptNameMap.values();
        Map<String, String> returnMap = new HashMap<>(16);
        Map<Long, String> modelMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", pkIds);
        String fields = "id, name";
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_templateentity", fields, new QFilter[]{idFilter}, null);
        for (DynamicObject object : dys) {
            modelMap.put(object.getLong("id"), object.getString("name"));
        }
        // Keys with an unmatched template id are omitted from the result.
        rptNameMap.forEach((key, pkId) -> {
            if (modelMap.containsKey(pkId)) {
                // 根据id拿到所需的数据
                returnMap.put(key , modelMap.get(pkId));
            }
        });
        return returnMap;
    }


    /**
     * 获取已归档成功的uniqueKey
     * @param  uploadWay,bcmscene,bcmfy,periods
     * @return Set<String> uniqueKeys
     */
    public static Set<String> getHasArchivedKeys(String uploadWay, long bcmscene, long bcmfy, Set<Long> periods) {
        Set<String> uniKeys = new HashSet<>(16);
        // All five filters must hold: the given upload way, scene and year, any of the periods,
        // and type '1' (archived).
        QFilter wayFilter = new QFilter("uploadWay", "=", uploadWay);
        // 筛选归档成功的
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter sceneFilter = new QFilter("bcmscene", "=", bcmscene);
        QFilter yearFilter = new QFilter("bcmfy", "=", bcmfy);
        QFilter periodFilter = new QFilter("bcmperiod", "in", periods);
        // The DataSet is closed by try-with-resources; duplicate unique keys across rows collapse
        // in the set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveReportFormByFpyLogicUnit", "aef_acelre_rpt",
                "uniquekey", new QFilter[]{wayFilter, typeFilter, sceneFilter, yearFilter, periodFilter}, null)) {
            for (Row row : dataSet) {
                uniKeys.add(row.getString("uniquekey"));
            }
        }
        return uniKeys;
    }



}
