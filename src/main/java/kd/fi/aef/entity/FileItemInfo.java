package kd.fi.aef.entity;

import kd.bos.fileservice.FileItem;

/**
 * A file to upload together with the id of the bill it belongs to.
 */
public class FileItemInfo {
    private final FileItem fileItem;
    /**
     * The bill id is kept as a string here, unlike the Long ids of the other entities.
     */
    private final String billId;

    public FileItemInfo(FileItem fileItem, String billId) {
        this.fileItem = fileItem;
        this.billId = billId;
    }

    public FileItem getFileItem() {
        return fileItem;
    }

    public String getBillId() {
        return billId;
    }
}
