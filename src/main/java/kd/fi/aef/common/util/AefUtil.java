package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Links between vouchers and the business bills they were generated from (ai_daptracker rows:
 * voucherid, billtype = bill entity number, sourcebillid).
 */
public class AefUtil {

    /** voucher id → bill type → source bill ids, types in the order they were tracked. */
    public static Map<Long, Map<String, Set<Long>>> getLinkUpBills(Set<Long> voucherIds) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>(16);
        // Null or empty ids return an empty map without running a query.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return result;
        }
        // try-with-resources closes the DataSet even when reading the rows throws.
        try (DataSet rows = QueryServiceHelper.queryDataSet("AefUtil.getLinkUpBills", "ai_daptracker",
                "voucherid,billtype,sourcebillid", new QFilter("voucherid", QCP.in, voucherIds).toArray(), null)) {
            for (Row row : rows) {
                Long billId = row.getLong("sourcebillid");
                // Rows with a null or 0 bill id are skipped, and a voucher having only such rows
                // gets no entry.
                if (billId != null && billId != 0L) {
                    result.computeIfAbsent(row.getLong("voucherid"), k -> new LinkedHashMap<>())
                            .computeIfAbsent(row.getString("billtype"), k -> new LinkedHashSet<>()).add(billId);
                }
            }
        }
        return result;
    }

    /**
     * bill type → ids of the main bills: for each voucher, the bills of the type tracked first, i.e.
     * the bill type the voucher was generated from; the other linked bills are secondary.
     */
    public static Map<String, Set<Long>> getMainBills(Set<Long> voucherIds) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        for (Map<String, Set<Long>> bills : getLinkUpBills(voucherIds).values()) {
            // next() cannot fail, because a voucher gets an inner map only after at least one bill
            // id is added.
            Map.Entry<String, Set<Long>> first = bills.entrySet().iterator().next();
            result.computeIfAbsent(first.getKey(), k -> new LinkedHashSet<>()).addAll(first.getValue());
        }
        return result;
    }

    /** bill type → ids of all bills linked to any of the vouchers. */
    public static Map<String, Set<Long>> getVoucherLinkUpBillsInFast(Set<Long> voucherIds) {
        Map<String, Set<Long>> result = new HashMap<>(16);
        for (Map<String, Set<Long>> bills : getLinkUpBills(voucherIds).values()) {
            // The same bill type across vouchers merges into one set, so a bill linked to several
            // vouchers appears once.
            bills.forEach((type, ids) -> result.computeIfAbsent(type, k -> new LinkedHashSet<>()).addAll(ids));
        }
        return result;
    }
}
