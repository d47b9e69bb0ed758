/*
 * Helpers for reverse filing: they mark filing records as reversed and delete invoices tied to
 * vouchers. Each record updater opens its own new transaction named by className and loads the
 * matching records. It then sets the reason, type '2', the current user, the current time and,
 * where applicable, the batch code, and saves. On any failure it marks rollback, logs the stack
 * trace and rethrows as a business exception. deleteInvoice runs outside those transactions and
 * throws on the first bill type whose delete is refused, so later bill types are not processed.
 */
package kd.fi.aef.logic.common;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * 反归档工具类
 * 
 */
public class ReversalUtils {
    private static final Log logger = LogFactory.getLog(ReversalUtils.class);

    /**
     * 更新流水表归档记录为反归档
     * 
     * @param reverseReason
     *            反归档原因
     * @param batchCode　批次号
     * @param tablename　归档记录表名字
     * 
     */
    public static void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason,
            String batchCode, String tablename) {
        // requiresNew keeps this update apart from the caller's transaction. A rollback here
        // undoes only these records, and a commit here is kept even if the caller later fails.
        try (TXHandle tx = TX.requiresNew(className)) {
            // Read once per call, before loading, so every record in one call gets the same status
            // handling. It defaults to false when the parameter is unset.
            boolean needWriteBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
            try {
                // 更新归档记录反归档
                DynamicObject[] records = BusinessDataServiceHelper.load(tablename,
                        "reason,filingid,fexetime,type,batchcode,status",
                        new QFilter[] {new QFilter("billtype", "=", billType), new QFilter("billid", "in", ids)});
                for (DynamicObject record : records) {
                    record.set("reason", reverseReason);
                    // type is written as the char '2', while the status field below gets the
                    // string "2".
                    record.set("type", '2');
                    // The current user id is set directly on the reference field, without loading
                    // the user object.
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", batchCode);
                    // 需要回写档案状态时，将档案状态字段写为2
                    if (needWriteBackStatus) {
                        record.set("status", "2");
                    }
                }
                // All loaded records are saved in one call inside the transaction, so a failing
                // save rolls back every record of this call.
                SaveServiceHelper.save(records);
            } catch (Exception ex) {
                // Marking rollback makes closing the handle undo the transaction instead of
                // committing it.
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null,
                        ExceptionUtils.getExceptionStackTraceMessage(ex)));
                // The stack trace text is embedded in the message, and the original exception is
                // not passed on as the cause.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}",
                                "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]),
                        className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }
        }

    }

    /**
     * 删除与凭证关联的票据
     * 
     * @param vatInvoiceMap 票据类型与票据的映射
     * @param buildXbrlVoucherIds 凭证ID集合
     */
    public static void deleteInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap, Set<Long> buildXbrlVoucherIds) {
        // 删除与凭证关联的票据
        if (vatInvoiceMap.size() > 0) {
            // Each map key is used as the bill type to query and delete. The values are only
            // checked for being non-empty; the ids to delete come from a fresh query by
            // directvoucherid, not from the set itself.
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                String billType = entry.getKey();
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    // Ids are collected separately for each bill type, so one type's delete never
                    // includes rows of another type.
                    Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                    QFilter idFilter = new QFilter("directvoucherid", "in", buildXbrlVoucherIds);

                    try (DataSet dataSet = QueryServiceHelper
                            .queryDataSet("AbstractArchiveLogicUnit.deleteInvoice", billType, "id",
                                    idFilter.toArray(), null)) {
                        for (Row row : dataSet) {
                            idSet.add(row.getLong("id"));
                        }
                    }

                    // Delete runs through the standard operation for each bill type, so its
                    // plugins and checks run too; a refused delete stops the reverse filing.
                    if (!OperationServiceHelper.executeOperate("delete", billType, idSet.toArray(),
                            OperateOption.create()).isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s删除失败。", "ReversalUtils_0", "fi-aef-common"), billType));
                    }
                }
            }
        }
    }

    /**
     * 更新合并报表归档记录
     * 
     * @param reason 反归档原因
     * 
     */
    public static void updateRptrecords(String className, List<DynamicObject> dynamicObjects, List<String> uniqueKeys,
            String reason) {
        // 更新合并报表归档记录表
        try (TXHandle tx = TX.requiresNew(className)) {
            // This updater filters aef_acelre_rpt only by unique key and writes neither a batch
            // code nor a status.
            try {
                DynamicObject[] rptRecords = BusinessDataServiceHelper.load("aef_acelre_rpt",
                        "reason,filingid,fexetime,type", new QFilter[] {new QFilter("uniquekey", "in", uniqueKeys)});
                for (DynamicObject rptRecord : rptRecords) {
                    rptRecord.set("reason", reason);
                    rptRecord.set("type", '2');
                    rptRecord.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    rptRecord.set("fexetime", new Date());
                }
                SaveServiceHelper.save(rptRecords);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
                throw new KDBizException(String.format(
                        ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}",
                                "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]),
                        className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }
        }
    }

    /**
     * 按唯一标识更新归档记录为反归档
     *
     * @param reverseReason 反归档原因
     * @param batchcode 批次号
     */
    public static void updateRptRecordToReserve(String className, List<String> uniqueKeys, String billType, String reverseReason, String batchcode) {

        // Same flow as updateRecordToReserve, but on aef_acelre rows matched by bill type and
        // unique key instead of bill id, and always on that fixed table.
        try (TXHandle tx = TX.requiresNew(className)) {
            boolean needWriteBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
            try {
                // 更新归档记录反归档
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                        "reason,filingid,fexetime,type,batchcode,status",
                        new QFilter[]{new QFilter("billtype", "=", billType), new QFilter("uniquekey", "in", uniqueKeys)});
                for (DynamicObject record : records) {
                    record.set("reason", reverseReason);
                    record.set("type", '2');
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    record.set("fexetime", new Date());
                    record.set("batchcode", batchcode);
                    // 需要回写档案状态时，将档案状态字段写为2
                    if (needWriteBackStatus) {
                        record.set("status", "2");
                    }
                }
                SaveServiceHelper.save(records);
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null,
                        ExceptionUtils.getExceptionStackTraceMessage(ex)));
                throw new KDBizException(String.format(
                        ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}",
                                "AbstractArchiveLogicUnit_13", "fi-aef-common", new Object[0]),
                        className, null, ExceptionUtils.getExceptionStackTraceMessage(ex)));
            }
        }
    }
}
