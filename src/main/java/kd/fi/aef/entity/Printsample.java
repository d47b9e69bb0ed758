package kd.fi.aef.entity;

/**
 * Print settings of one referenced bill type in a voucher scheme, read from JSON.
 */
public class Printsample {
    private String billType;
    /**
     * Kept as a string, like the other members of this class, with no default value.
     */
    private String refbillsampleid;
    // JSON list of PrintTemplate
    private String printTemplateJson;
    // "1" = archive the referenced bill's attachments
    private String isNeedRefAttachFile;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRefbillsampleid() {
        return refbillsampleid;
    }

    public void setRefbillsampleid(String refbillsampleid) {
        this.refbillsampleid = refbillsampleid;
    }

    public String getPrintTemplateJson() {
        return printTemplateJson;
    }

    public void setPrintTemplateJson(String printTemplateJson) {
        this.printTemplateJson = printTemplateJson;
    }

    public String getIsNeedRefAttachFile() {
        return isNeedRefAttachFile;
    }

    public void setIsNeedRefAttachFile(String isNeedRefAttachFile) {
        this.isNeedRefAttachFile = isNeedRefAttachFile;
    }
}
