/*
 * Plain bean whose fields all start null except the attachment list; each setter simply replaces
 * the stored value.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One bill's upload bundle for the image system: bill type, its id there, the printed PDF and the attachments.
 */
public class ArchiveInfo {
    private String bill;
    private Long billid;
    private String billDowsId;
    private FileInfo pdfInfo;
    /**
     * Starts empty, and the getter hands out this same list, so attachments can be added in place;
     * setAttachInfo swaps in the caller's list, which may be null.
     */
    private List<FileInfo> attachInfo = new ArrayList<>();

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public String getBillDowsId() {
        return billDowsId;
    }

    public void setBillDowsId(String billDowsId) {
        this.billDowsId = billDowsId;
    }

    public FileInfo getPdfInfo() {
        return pdfInfo;
    }

    public void setPdfInfo(FileInfo pdfInfo) {
        this.pdfInfo = pdfInfo;
    }

    public List<FileInfo> getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(List<FileInfo> attachInfo) {
        this.attachInfo = attachInfo;
    }
}
