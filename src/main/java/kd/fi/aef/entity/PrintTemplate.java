package kd.fi.aef.entity;

/**
 * A scheme's print-template entry, read from JSON. condition is a JSON filter on the bill (empty = every bill).
 */
public class PrintTemplate {
    private String templateNumber;
    /**
     * Defaults to 0. ArchiveSchemeHelper.queryPrintId treats every value except 1 as print
     * metadata.
     */
    private int printType;
    private String condition;
    /**
     * ArchiveSchemeHelper.getTemplateStatusMap counts null and anything except "0" or "false" as
     * enabled.
     */
    private String status;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
