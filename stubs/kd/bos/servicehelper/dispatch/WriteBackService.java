package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (a bill app's archive write-back service): sets "archivestatus" = archiveType on the
 * store rows of billType with the given ids; answers {"code": "0000"} when every bill was found, else "1001". */

import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBackService {
    public static String writeBack(String archiveType, String billType, Set<Long> ids) {
        List<DynamicObject> bills = EntityStore.load(billType, new QFilter("id", "in", ids).toArray());
        for (DynamicObject bill : bills) {
            bill.set("archivestatus", archiveType);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        JSONObject result = new JSONObject();
        result.put("code", bills.size() == ids.size() ? "0000" : "1001");
        result.put("message", bills.size() + " of " + ids.size() + " " + billType + " bills written back");
        return result.toJSONString();
    }
}
