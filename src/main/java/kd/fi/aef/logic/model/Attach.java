package kd.fi.aef.logic.model;

/**
 * A bill attachment. url holds the host file-service path of the file, or an http(s) address for an external one.
 */
public class Attach {
    private String billId;
    private String billType;
    private String extName;
    private String fileName;
    private String url;
    // never set: the callers only put it into file names
    private long fileSize;

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** True when the file is kept in the host file service, i.e. url is not an http(s) address. */
    public boolean isInternalFile() {
        // (?is) matches the scheme in any case and lets .* span newlines; a null url is never
        // internal.
        return url != null && !url.matches("(?is)https?://.*");
    }
}
