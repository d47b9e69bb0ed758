package kd.fi.aef.common.util;

/**
 * Business-type codes of files sent to the e-archive collection server: 1/2 voucher and its
 * attachments, 3/4 business bill and its attachments, 7 fixed-asset card, 20 bank statement.
 */
public class BusinessTypeUtils {

    public static int getBusinessType(String billType, boolean isAttachment) {
        // billType must be non-null, because switching on a null string throws.
        switch (billType) {
            case "gl_voucher":
                return isAttachment ? 2 : 1;
            // Cards and statements use one code for the main file and the attachments alike.
            case "fa_card_fin":
                return 7;
            case "bei_elecstatement":
                return 20;
            default:
                return isAttachment ? 4 : 3;
        }
    }
}
