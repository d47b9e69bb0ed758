package kd.fi.aef.entity;

/**
 * The print template chosen for a bill; printType 1 = form template, 2 = print metadata.
 */
public class PrintIdandType {
    private String printId;
    /**
     * A primitive int, so it reads 0 (neither type) until setPrintType is called.
     */
    private int printType;

    public String getPrintId() {
        return printId;
    }

    public void setPrintId(String printId) {
        this.printId = printId;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }
}
