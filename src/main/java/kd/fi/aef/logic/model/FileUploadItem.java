/*
 * Carries one file for upload to the archive, together with its metadata: account book,
 * institution, period, batch, business type, bill identity, and the file content as base64 text,
 * raw bytes or a path. Its fields are plain, with matching getters and setters. The two argument
 * constructors fill only the core fields and leave everything else, including archivist, MD5,
 * bytes, path and bill details, for the setters. The class implements Serializable with a fixed
 * version id.
 */
package kd.fi.aef.logic.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileUploadItem implements Serializable {
	
    /**
     * A fixed id stops Java serialization from deriving one from the class shape, so compatible
     * field changes still read older serialized items.
     */
    private static final long serialVersionUID = 2260390137601227976L;

    // 归档档案扩展标识
    private String archivesCode;

    // 账套编码
    private String accountBookNo;

    // 账套名称
    private String accountBookName;

    // 机构编码
    private String institutionIssuesNo;

    // 机构名称
    private String institutionIssuesName;

    // 业务时间
    private String period;

    // 上传批次编码
    private String batchCode;

    // 业务类型
    private int businessType;

    // 文件名称
    private String fileName;

    // 文件base64
    private String filebase64;

    //归档人
    private String archivist;

    private String dataSource;

    private String fileMD5;

    //文件流
    private byte[] fileBytes;

    //文件路径
    private String filePath;

    //自定义字符串
    private String customString;

    //单据类型
    private String billType;

    //单据类型名称
    private String billName;

    //单据单号
    private String billNo;

    //原单主键
    private Long billId;

    //重新上传归档时唯一拼接的id值
    private String billids;

    /**
     * Starts as an empty HashMap, so the getter returns null only if the setter was given null.
     */
    private Map<String,String> billidsMap = new HashMap<>();


    /**
     * Leaves every object field null, businessType at 0 and billidsMap empty.
     */
    public FileUploadItem(){

    }

    /**
     * Institution number and name stay null with this constructor; use the ten-argument one or the
     * setters to fill them.
     */
    public FileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period, String batchCode,
                          int businessType, String fileName, String filebase64) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchCode = batchCode;
        this.businessType = businessType;
        this.fileName = fileName;
        this.filebase64 = filebase64;
    }

    /**
     * Same as the eight-argument constructor, plus the two institution fields.
     */
    public FileUploadItem(String archivesCode, String accountBookNo, String accountBookName, String period, String batchCode,
                          int businessType, String fileName, String filebase64, String institutionIssuesNo, String institutionIssuesName) {
        this.archivesCode = archivesCode;
        this.accountBookNo = accountBookNo;
        this.institutionIssuesNo = institutionIssuesNo;
        this.institutionIssuesName = institutionIssuesName;
        this.accountBookName = accountBookName;
        this.period = period;
        this.batchCode = batchCode;
        this.businessType = businessType;
        this.fileName = fileName;
        this.filebase64 = filebase64;

    }

    public String getInstitutionIssuesNo() {
        return institutionIssuesNo;
    }

    public void setInstitutionIssuesNo(String institutionIssuesNo) {
        this.institutionIssuesNo = institutionIssuesNo;
    }

    public String getInstitutionIssuesName() {
        return institutionIssuesName;
    }

    public void setInstitutionIssuesName(String institutionIssuesName) {
        this.institutionIssuesName = institutionIssuesName;
    }

    public String getArchivesCode() {
        return archivesCode;
    }

    public void setArchivesCode(String archivesCode) {
        this.archivesCode = archivesCode;
    }

    public String getAccountBookNo() {
        return accountBookNo;
    }

    public void setAccountBookNo(String accountBookNo) {
        this.accountBookNo = accountBookNo;
    }

    public String getAccountBookName() {
        return accountBookName;
    }

    public void setAccountBookName(String accountBookName) {
        this.accountBookName = accountBookName;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    /**
     * Returns 0 when no constructor or setter has set a business type.
     */
    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        this.filebase64 = filebase64;
    }

    public String getArchivist() {
        return archivist;
    }

    public void setArchivist(String archivist) {
        this.archivist = archivist;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this item.
     */
    public byte[] getFileBytes() {
        return fileBytes;
    }

    /**
     * Keeps a reference to the caller's array rather than a copy.
     */
    public void setFileBytes(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCustomString() {
        return customString;
    }

    public void setCustomString(String customString) {
        this.customString = customString;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * A boxed Long, so it is null until set.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillids() {
        return billids;
    }

    public void setBillids(String billids) {
        this.billids = billids;
    }

    /**
     * Returns the live map; entries added by the caller go straight into this item.
     */
    public Map<String, String> getBillidsMap() {
        return billidsMap;
    }

    /**
     * Replaces the whole map; passing null makes later getBillidsMap calls return null.
     */
    public void setBillidsMap(Map<String, String> billidsMap) {
        this.billidsMap = billidsMap;
    }
}
