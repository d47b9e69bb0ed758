package kd.fi.aef.logic.enums;

/**
 * Constants carry no values, so code relying on ordinal() or name() depends on this declaration
 * order and spelling.
 */
public enum DescriptType {

    //通用的单据
    COMMON_BILL,

    //电子凭证
    VOUCHER,

    //电子凭证增加参考摘要
    VOUCHER_REF,

    //票据类型
    RECEIPT_TYPE,

    //固定资产卡片
    FA_CARD,

    //总账
    GENERAL_LEDGER,

    //明细账
    SUBSIDIARY_LEDGER,

    //财务报表
    REPORT_FORM,

    //电子申报
    TAX_DATA,

    //电子对账单
    ELEC_DATA,

    //银行日记账
    CAS_BANKJOURNALFORMRPT,

    //现金日记账
    CAS_CASHJOURNALFORMRPT

}
