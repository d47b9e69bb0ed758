/*
 * Holds voucher output as a mutable bean: a Bill list, FileDesc entries keyed by Object,
 * attachment lists keyed by Long and one FileUploadItem. All fields are null until set, and the
 * getters hand back the stored references.
 */
package kd.fi.aef.logic.output.model;

import java.util.List;
import java.util.Map;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class VoucherOutputData {
    List<Bill> billList;
    Map<Object, FileDesc> billFileMap;
    /**
     * Keyed by Long, so attachments must be put and fetched with Long keys; an Integer of the same
     * value finds nothing.
     */
    Map<Long, List<Attach>> attachMap;
    FileUploadItem fileUploadItem;


    public List<Bill> getBillList() {
        return billList;
    }

    public void setBillList(List<Bill> billList) {
        this.billList = billList;
    }

    public Map<Object, FileDesc> getBillFileMap() {
        return billFileMap;
    }

    public void setBillFileMap(Map<Object, FileDesc> billFileMap) {
        this.billFileMap = billFileMap;
    }

    public Map<Long, List<Attach>> getAttachMap() {
        return attachMap;
    }

    public void setAttachMap(Map<Long, List<Attach>> attachMap) {
        this.attachMap = attachMap;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }
}
