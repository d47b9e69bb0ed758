package kd.fi.aef.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Kinds of bill types: finance reports (ledgers and cash journals, one record per report), the
 * merged report form (aef_rpt), finance bills (vouchers and fixed-asset cards, per period) and
 * all other business bills.
 */
public class JudgeBillType {
    private static final Set<String> FINANCE_RPT = new HashSet<>(Arrays.asList(
            "gl_rpt_generalledger", "gl_rpt_subledger", "cas_bankjournalformrpt", "cas_cashjournalformrpt"));
    private static final Set<String> FINANCE_BILL = new HashSet<>(Arrays.asList("gl_voucher", "fa_card_fin"));

    /**
     * Accepts null and returns false for it.
     */
    public static boolean isFinaceRpt(String billType) {
        return FINANCE_RPT.contains(billType);
    }

    public static boolean isRptFrom(String billType) {
        return "aef_rpt".equals(billType);
    }

    public static boolean isFinaceBill(String billType) {
        return FINANCE_BILL.contains(billType);
    }

    /** Any other (business) bill type; false for null. */
    public static boolean isBill(String billType) {
        // Null is no bill type at all. The three other sets do not overlap, so every non-null type
        // falls into exactly one of the four kinds.
        return billType != null && !isFinaceBill(billType) && !isFinaceRpt(billType) && !isRptFrom(billType);
    }
}
