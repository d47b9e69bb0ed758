/*
 * Maintains archive record rows for batches of bills. For each batch it updates the records that
 * already exist for the bill type, inserts the rest, marks records as recalled, builds image-path
 * objects, and saves or deletes generated invoice objects. The save and recall methods each open a
 * new transaction named by className. On any exception they mark the transaction for rollback, log
 * the stack trace and rethrow it as a KDBizException with a localized message. Each existing
 * record is refreshed with the matching incoming values, the current user and the current time,
 * and its status is set to "2" when the needwritebackstatus system parameter is on.
 */
package kd.fi.aef.logic.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * 抽象归档 - 保存归档记录
 */
public class SaveArchiveUtils {
    /**
     * Used only in the catch blocks, to log a failure before it is rethrown as a business
     * exception.
     */
    private static final Log logger = LogFactory.getLog(SaveArchiveUtils.class);

    // 保存归档记录
    public static void saveDynamicObjects(String className, List<DynamicObject> dynamicObjects, String billName, Set<Long> ids, String billType, String tablename) {
        // 保存归档记录
        try (TXHandle tx = TX.requiresNew(className)) {
            // The inner try lets the catch mark the transaction for rollback before the outer
            // try-with-resources closes the handle, so the update and insert saves below stand or
            // fall together.
            try {
                // 获取系统参数 是否回写档案状态
                boolean needWriteBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);

                // 查询已经存在的归档记录
                if(tablename.equals("aef_acelre_tax")) {
                    // Existing records are matched on bill type plus billid in ids. The tax table
                    // carries group instead of booktype, and its wayid and filingid are set
                    // directly rather than through _id columns, so this branch differs from the
                    // else branch.
                    DynamicObject[] records = BusinessDataServiceHelper.load(tablename,
                            "wayid,reason,filingid,fexetime,type,billid,batchcode,group,billno,status",
                            new QFilter[]{new QFilter("billtype", QCP.equals, billType), new QFilter("billid", QCP.in, ids)});

                    // Collects the bill ids that already have a record, so those incoming objects
                    // can be dropped before the insert and no bill gets a second record.
                    List<Long> billids = new ArrayList<>(16);
                    if (records.length > 0) {
                        for (DynamicObject record : records) {
                            // billid comes out boxed, so the filter compares it through
                            // longValue() to compare numbers rather than Long references.
                            Long billid = record.getLong("billid");
                            // Only the first incoming object with the same billid is used. If no
                            // incoming object matches, the values fall back to the first incoming
                            // object, so the list must be non-empty whenever records are found;
                            // otherwise get(0) throws and the whole transaction rolls back.
                            List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> (dynamicObject.getLong("billid") == billid.longValue())).collect(Collectors.toList());
                            // 更新原因
                            record.set("reason", "");
                            // 更新类型
                            record.set("type", '1');
                            // 归档途径
                            record.set("wayid", (dyns != null && dyns.size() > 0) ? dyns.get(0).getLong("wayid") : dynamicObjects.get(0).getLong("wayid"));
                            // 批次
                            record.set("batchcode", (dyns != null && dyns.size() > 0) ? dyns.get(0).getString("batchcode") : dynamicObjects.get(0).getString("batchcode"));
                            // 归档人
                            record.set("filingid", UserServiceHelper.getCurrentUserId());
                            // 归档时间
                            record.set("fexetime", new Date());
                            // billno is overwritten only when a matching incoming object exists,
                            // so a record with no match keeps its stored bill number.
                            record.set("group", (dyns != null && dyns.size() > 0) ? dyns.get(0).getLong("group") : dynamicObjects.get(0).getLong("group"));
                            // 单据编号
                            if (dyns != null && dyns.size() > 0) record.set("billno", dyns.get(0).getString("billno"));
                            // 判断是否回写单据状态
                            if (needWriteBackStatus)
                                record.set("status", "2");
                            billids.add(billid);
                        }

                        // All refreshed records are saved in one batch before any new objects are
                        // inserted, within the same transaction.
                        SaveServiceHelper.save(records);
                    }

                    // 处理未存在的归档记录
                    dynamicObjects = dynamicObjects.stream().filter(item -> !billids.contains(item.getLong("billid"))).collect(Collectors.toList());
                    // Example: ids {1,2,3} with records already stored for bills 1 and 3 gives
                    // billids [1,3], so only the object for bill 2 is inserted. If every bill
                    // already had a record, the list is empty and the save is skipped.
                    if (dynamicObjects.size() > 0)
                        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                } else {
                    // The same update-then-insert flow for every other archive table, which stores
                    // booktype and writes the way and filer references through their _id columns.
                    DynamicObject[] records = BusinessDataServiceHelper.load(tablename,
                            "wayid,reason,filingid,fexetime,type,billid,batchcode,booktype,billno,status",
                            new QFilter[]{new QFilter("billtype", QCP.equals, billType), new QFilter("billid", QCP.in, ids)});

                    List<Long> billids = new ArrayList<>(16);
                    if (records.length > 0) {
                        for (DynamicObject record : records) {
                            Long billid = record.getLong("billid");
                            List<DynamicObject> dyns = dynamicObjects.stream().filter(dynamicObject -> (dynamicObject.getLong("billid") == billid.longValue())).collect(Collectors.toList());
                            // 更新原因
                            record.set("reason", "");
                            // 更新账簿类型
                            record.set("booktype", (dyns != null && dyns.size() > 0) ? dyns.get(0).getLong("booktype") : dynamicObjects.get(0).getLong("booktype"));
                            // 更新类型
                            record.set("type", '1');
                            // 归档途径
                            record.set("wayid_id", (dyns != null && dyns.size() > 0) ? dyns.get(0).getLong("wayid") : dynamicObjects.get(0).getLong("wayid"));
                            // 批次
                            record.set("batchcode", (dyns != null && dyns.size() > 0) ? dyns.get(0).getString("batchcode") : dynamicObjects.get(0).getString("batchcode"));
                            // 归档人
                            record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                            // 归档时间
                            record.set("fexetime", new Date());
                            // 单据编号
                            if (dyns != null && dyns.size() > 0) record.set("billno", dyns.get(0).getString("billno"));
                            // 判断是否回写单据状态
                            if (needWriteBackStatus)
                                record.set("status", "2");
                            // The id read back from the record is the same value used for the
                            // match above; it marks this bill as already archived.
                            billids.add(record.getLong("billid"));
                        }

                        SaveServiceHelper.save(records);
                    }

                    // 处理未存在的归档记录
                    dynamicObjects = dynamicObjects.stream().filter(item -> !billids.contains(item.getLong("billid"))).collect(Collectors.toList());
                    if (dynamicObjects.size() > 0)
                        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // The rollback mark undoes both the update and the insert saves, so a failed
                // insert never leaves half-refreshed records behind.
                tx.markRollback();
                //保存失败，写入归档记录保存失败
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        className,
                        billName,
                        ExceptionUtils.getExceptionStackTraceMessage(e)));
                // Key AbstractArchiveLogicUnit_9 loads the localized template; its three
                // placeholders receive the class name, the bill name and the stack trace.
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    // 根据逻辑单元编号、要回收的单据id列表，更新归档记录为回收状态
    public static void updateRecordToReserve(String className, Set<Long> ids, String billType, String reverseReason, String batchCode) {
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // Only aef_acelre is touched here, matched by bill type and billid. Type '2' marks
                // a recall, against '1' written by the save methods, and the given reason and
                // batch code overwrite the stored ones.
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                        "reason,filingid,fexetime,type,batchcode",
                        new QFilter[]{new QFilter("billtype", QCP.equals, billType), new QFilter("billid", QCP.in, ids)});
                // 更新回收原因
                for (DynamicObject record : records) {
                    // 回收原因
                    record.set("reason", reverseReason);
                    // 类型
                    record.set("type", '2');
                    // 回收人
                    record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                    // 回收时间
                    record.set("fexetime", new Date());
                    // 批次
                    record.set("batchcode", batchCode);
                }
                // If no record matched, an empty array is saved. Any failure rolls back every
                // record in this batch together.
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                //更新失败，写入归档记录更新失败
                logger.error(String.format("[%1$s]%2$s归档记录更新失败{%3$s}", className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录更新失败{%3$s}", "AbstractArchiveLogicUnit_13",
                        "fi-aef-common", new Object[0]), className, null, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    // 构建单据影像路径动态对象
    public static DynamicObject getBillPathDynamicObject(String url, String billType, int imageType, Object billId, Long userId, String filename, Date date) {
        // Creates an unsaved instance from cached entity metadata and only fills its fields;
        // persisting it is left to the caller.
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

    // 保存生成的发票对象
    public static void saveInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap) {
        // Each map value is saved as one batch, and null or empty sets are skipped. This method
        // opens no transaction of its own.
        if (vatInvoiceMap.size() > 0) {
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                // 获取dynamicObjectSet
                Set<DynamicObject> dynamicObjects = entry.getValue();
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    // 批量保存一下
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    // 删除生成的发票对象
    public static void deleteInvoice(Map<String, Set<DynamicObject>> vatInvoiceMap, Set<Long> buildXbrlVoucherIds) {
        if (vatInvoiceMap.size() > 0) {
            for (Map.Entry<String, Set<DynamicObject>> entry : vatInvoiceMap.entrySet()) {
                // The map key serves as the entity name for both the id query and the delete
                // operation.
                String billType = entry.getKey();
                // 获取dynamicObjectSet
                Set<DynamicObject> dynamicObjects = entry.getValue();
                // The set's contents act only as a guard. Deletion targets every row of this
                // entity whose directvoucherid is in buildXbrlVoucherIds, not the objects held in
                // the set.
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    // 先找到待删除的记录id
                    Set<Long> idSet = new HashSet<>(buildXbrlVoucherIds.size());
                    QFilter idFilter = new QFilter("directvoucherid", QCP.in, buildXbrlVoucherIds);
                    // The DataSet is closed by try-with-resources; the first argument is the
                    // query's algorithm key.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteInvoice", billType, "id", idFilter.toArray(), null)) {
                        for (Row row : dataSet) {
                            idSet.add(row.getLong("id"));
                        }
                    }
                    // 批量删除
                    OperationServiceHelper.executeOperate("delete", billType, idSet.toArray(), OperateOption.create());
                }
            }
        }
    }

    // 批量保存子类业务对象的归档记录
    public static void batchSaveSubObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName, List<String> uniqueKeys) {
        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // Collects the unique keys already present in aef_acelre, so the matching incoming
                // objects are excluded from the insert below.
                List<String> hasArchiveuniquekeys = new ArrayList<>(2);
                // 获取系统参数 是否回写档案状态
                boolean needWriteBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
                // Records are matched by uniquekey rather than billid. Every matched record takes
                // its way and batch code from the first incoming object, not from the object with
                // the same key.
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                        "wayid,reason,filingid,fexetime,type,status,batchcode,uniquekey",
                        new QFilter[]{new QFilter("billtype", QCP.equals, billType), new QFilter("uniquekey", QCP.in, uniqueKeys)});

                // The first incoming object is read here, so an empty incoming list with existing
                // records throws and rolls back.
                if (records.length > 0) {
                    for (DynamicObject record : records) {
                        // 更新原因
                        record.set("reason", "");
                        // 更新类型
                        record.set("type", '1');
                        // 归档途径
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        // 批次
                        record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
                        // 归档人
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        // 归档时间
                        record.set("fexetime", new Date());
                        // 判断是否回写单据状态
                        if (needWriteBackStatus)
                            record.set("status", "2");
                        // Keys are read back from the loaded records, which is why uniquekey is in
                        // the selected field list.
                        hasArchiveuniquekeys.add(record.getString("uniquekey"));
                    }

                    SaveServiceHelper.save(records);
                }

                // 差额的部分都是未存在的数据则保存
                List<DynamicObject> saveDyns = new ArrayList<>(2);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    // Example: incoming keys [a,b,c] with stored records for a and c means only b
                    // is inserted. List.contains is a linear scan, so the cost grows with the
                    // number of incoming objects times the number of matched records.
                    if (!hasArchiveuniquekeys.contains(dynamicObject.getString("uniquekey"))) {
                        saveDyns.add(dynamicObject);
                    }
                }
                // Saved even when every key already existed, in which case the array is empty.
                SaveServiceHelper.save(saveDyns.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                //保存失败，写入归档记录保存失败
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        className,
                        billName,
                        ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

    // 批量保存报表数据的归档记录
    public static void batchSaveReportObjects(String className, List<DynamicObject> dynamicObjects, String billType, String billName, List<String> uniqueKeys) {

        try (TXHandle tx = TX.requiresNew(className)) {
            try {
                // 获取系统参数 是否回写档案状态
                boolean needWriteBackStatus = SysParamConfig.getBoolean("needwritebackstatus", false);
                // uniquekey is not selected, so this method cannot tell which incoming objects
                // already have a record.
                DynamicObject[] records = BusinessDataServiceHelper.load("aef_acelre",
                        "wayid,reason,filingid,fexetime,type,status,batchcode",
                        new QFilter[]{new QFilter("billtype", QCP.equals, billType), new QFilter("uniquekey", QCP.in, uniqueKeys)});

                // All-or-nothing choice: if any stored record matches, only the matched records
                // are refreshed and no incoming object is inserted; only when none match are all
                // incoming objects inserted. Example: keys {a,b} with a record for a alone updates
                // a and inserts nothing for b.
                if (records.length > 0) {
                    for (DynamicObject record : records) {
                        // 更新原因
                        record.set("reason", "");
                        // 更新类型
                        record.set("type", '1');
                        // 归档途径
                        record.set("wayid_id", dynamicObjects.get(0).getLong("wayid"));
                        // 批次
                        record.set("batchcode", dynamicObjects.get(0).getString("batchcode"));
                        // 归档人
                        record.set("filingid_id", UserServiceHelper.getCurrentUserId());
                        // 归档时间
                        record.set("fexetime", new Date());
                        // 判断是否回写单据状态
                        if (needWriteBackStatus)
                            record.set("status", "2");
                    }

                    SaveServiceHelper.save(records);
                } else {
                    // The new objects are inserted as given, with their own way, batch and status
                    // values.
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                // The rollback mark discards whichever save ran before the exception.
                tx.markRollback();
                //保存失败，写入归档记录保存失败
                logger.error(String.format("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        className,
                        billName,
                        ExceptionUtils.getExceptionStackTraceMessage(e)));
                throw new KDBizException(String.format(ResManager.loadKDString("[%1$s]%2$s归档记录保存失败{%3$s}。",
                        "AbstractArchiveLogicUnit_9", "fi-aef-common", new Object[0]), className, billName, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }
    }

}
