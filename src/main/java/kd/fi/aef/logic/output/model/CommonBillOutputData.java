package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * Output of a common-bill run: the bills, their printed files, attachments and images.
 */
public class CommonBillOutputData {
    private List<Bill> billList = new ArrayList<>();
    private Map<Object, FileDesc> billFileMap = new HashMap<>();
    private Map<Long, List<Attach>> attachMap = new HashMap<>();
    private Map<String, Object> imageMap = new HashMap<>();
    private FileUploadItem fileUploadItem;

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

    public Map<String, Object> getImageMap() {
        return imageMap;
    }

    public void setImageMap(Map<String, Object> imageMap) {
        this.imageMap = imageMap;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }
}
