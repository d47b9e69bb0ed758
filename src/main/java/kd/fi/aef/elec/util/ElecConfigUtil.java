package kd.fi.aef.elec.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElecConfigUtil {
    /** Bill types that may carry bank electronic receipts (payments, collections, bank transactions). */
    public static final Set<String> ALL_REC_BILL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "cas_paybill", "cas_recbill", "cas_agentpaybill", "bei_transdetail")));

    /**
     * Bill types flagged in aef_billconfig: key "isinvoice" / "isreceipt" → bill types; a key is
     * present only when some row sets that flag, and a type is in both sets when both are set.
     */
    public static Map<String, Set<String>> getVATBillTypes() {
        // A caller must treat a missing key as an empty set, because no key is created for a flag
        // that no row sets.
        Map<String, Set<String>> returnMap = new HashMap<>(16);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet set = QueryServiceHelper.queryDataSet("ElecConfigUtil.getVATBillTypes", "aef_billconfig",
                "billtype.number billtype, isinvoice, isreceipt", null, null)) {
            for (Row row : set) {
                if (row.getBoolean("isinvoice")) {
                    // Types repeated across rows collapse into one entry, and a row with a null
                    // type number adds null.
                    returnMap.computeIfAbsent("isinvoice", k -> new HashSet<>()).add(row.getString("billtype"));
                }
                if (row.getBoolean("isreceipt")) {
                    returnMap.computeIfAbsent("isreceipt", k -> new HashSet<>()).add(row.getString("billtype"));
                }
            }
        }
        return returnMap;
    }
}
