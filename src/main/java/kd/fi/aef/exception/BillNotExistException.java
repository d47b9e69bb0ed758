package kd.fi.aef.exception;

/**
 * The image system does not know the bill.
 */
public class BillNotExistException extends Exception {
    private static final long serialVersionUID = 1L;

    public BillNotExistException(String billType, String billId) {
        // The message is "billType:billId", and a null part shows as "null".
        super(billType + ":" + billId);
    }
}
