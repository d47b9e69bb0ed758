/*
 * Checks that each of JudgeBillType's four bill-type predicates accepts only its own types, and
 * that none of them accepts null.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JudgeBillTypeTest {

    /**
     * Turns the four predicates into one string, a letter when a predicate is true and a dash when
     * it is false. For example, "gl_voucher" giving "--B-" means only isFinaceBill holds.
     */
    private static String kinds(String billType) {
        return "" + (JudgeBillType.isFinaceRpt(billType) ? 'R' : '-') + (JudgeBillType.isRptFrom(billType) ? 'F' : '-')
                + (JudgeBillType.isFinaceBill(billType) ? 'B' : '-') + (JudgeBillType.isBill(billType) ? 'O' : '-');
    }

    @Test
    public void eachTypeHasExactlyItsKind() {
        for (String rpt : new String[] {"gl_rpt_generalledger", "gl_rpt_subledger", "cas_bankjournalformrpt", "cas_cashjournalformrpt"}) {
            assertEquals(rpt, "R---", kinds(rpt));
        }
        assertEquals("-F--", kinds("aef_rpt"));
        assertEquals("--B-", kinds("gl_voucher"));
        assertEquals("--B-", kinds("fa_card_fin"));
        assertEquals("---O", kinds("ap_finapbill"));
        assertEquals("---O", kinds("bei_elecstatement"));
        assertEquals("----", kinds(null));
    }
}
