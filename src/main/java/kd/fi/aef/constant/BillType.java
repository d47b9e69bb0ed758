package kd.fi.aef.constant;

import kd.bos.dataentity.resource.ResManager;

public class BillType {

    /** Display text of a report bill type (stored as the bill number of report archive records); other types as given. */
    public static String getBillTypeDesc(String billType) {
        // A null billType throws NullPointerException at the switch. The four cases are the
        // finance report types listed in JudgeBillType.
        switch (billType) {
            case "gl_rpt_generalledger":
                return ResManager.loadKDString("总账", "BillType_0", "fi-aef-common");
            case "gl_rpt_subledger":
                return ResManager.loadKDString("明细账", "BillType_1", "fi-aef-common");
            case "cas_bankjournalformrpt":
                return ResManager.loadKDString("银行日记账", "BillType_2", "fi-aef-common");
            case "cas_cashjournalformrpt":
                return ResManager.loadKDString("现金日记账", "BillType_3", "fi-aef-common");
            default:
                return billType;
        }
    }
}
