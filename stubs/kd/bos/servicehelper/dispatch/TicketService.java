package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (tmc/bei viewreceipt and ElecBillArchive, and the invoice/receipt ticket services the
 * aef_billconfig rows name): invoices and receipts are rows of the store entity "aef_stub_ticket" (billtype, billid,
 * json = the ticket as JSON text, with receiptId and url for a receipt). */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class TicketService {
    private static final String ENTITY = "aef_stub_ticket";

    /** Bill id to its tickets; the bill type may carry "_pageId=..." after it. */
    public static Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        Map<Long, List<JSONObject>> result = new HashMap<>();
        for (DynamicObject row : tickets(billType.split("_pageId=")[0], billIds)) {
            result.computeIfAbsent(row.getLong("billid"), k -> new ArrayList<>()).add(JSON.parseObject(row.getString("json")));
        }
        return result;
    }

    /** Bill id to the ids of its receipts. */
    public static Map<Long, Set<Long>> findReceiptIdByids(String billType, Set<Long> billIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject row : tickets(billType, billIds)) {
            result.computeIfAbsent(row.getLong("billid"), k -> new HashSet<>()).add(JSON.parseObject(row.getString("json")).getLong("receiptId"));
        }
        return result;
    }

    /** Receipt id to its file URLs. */
    public static Map<Long, List<String>> findReceiptUrlByIds(String billType, Set<Long> billIds) {
        Map<Long, List<String>> result = new HashMap<>();
        for (DynamicObject row : tickets(billType, billIds)) {
            JSONObject json = JSON.parseObject(row.getString("json"));
            result.computeIfAbsent(json.getLong("receiptId"), k -> new ArrayList<>()).add(json.getString("url"));
        }
        return result;
    }

    private static List<DynamicObject> tickets(String billType, Set<Long> billIds) {
        return EntityStore.load(ENTITY, new QFilter[] {new QFilter("billtype", "=", billType), new QFilter("billid", "in", billIds)});
    }
}
