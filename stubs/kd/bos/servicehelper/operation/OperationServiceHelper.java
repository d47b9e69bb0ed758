/* Stand-in for the host platform (kd.bos): runs an operation on rows of the entity store by id; "delete" is the one the plug-in uses. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        // Any opKey other than "delete" fails here, while the platform runs whichever operation
        // the entity defines under that key.
        if (!"delete".equals(opKey)) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage("unsupported operation: " + opKey);
            result.addErrorInfo(error);
            result.setSuccess(false);
            return result;
        }
        QFilter[] filter = new QFilter("id", "in", ids).toArray();
        for (DynamicObject o : EntityStore.load(entity, filter)) {
            result.getSuccessPkIds().add(o.get("id"));
        }
        result.setBillCount(EntityStore.delete(entity, filter));
        return result;
    }
}
