/*
 * Value object for one tax archive record: the constructor fills every field at once, and
 * afterwards only the bill-specific values (number, id, period, business date, skssqq, skssqz,
 * other data) can change through setters.
 */
package kd.fi.aef.entity;

import java.util.Date;

/**
 * One tax archive record (aef_acelre_tax); type is the run kind ("1" archive, "2" reverse).
 */
public class ArchiveLogInfo {
    /**
     * orgId, application, schemeId, userId, uploadway, date, type, batchCode, billtype, reason,
     * groupId and taxarchivedata have no setter, so their constructor values stay for the object's
     * life.
     */
    private Long orgId;
    private String application;
    private Long schemeId;
    private Long userId;
    private String uploadway;
    private Date date;
    private String type;
    private String batchCode;
    private String billtype;
    private String billno;
    private Long billid;
    private String period;
    private String reason;
    private Date billbizdate;
    private Date skssqq;
    private Date skssqz;
    private String otherdata;
    private Long groupId;
    private String taxarchivedata;

    // remark: the callers always pass " "; it is not read back
    public ArchiveLogInfo(Long orgId, String application, Long schemeId, Long userId, String uploadway, Date date, String type,
            String batchCode, String billtype, String billno, Long billid, String period, String reason,
            Date billbizdate, Date skssqq, Date skssqz, String otherdata, Long groupId, String taxarchivedata, String remark) {
        // Each argument but remark is copied unchecked into the field of the same name, so any of
        // them may be null.
        this.orgId = orgId;
        this.application = application;
        this.schemeId = schemeId;
        this.userId = userId;
        this.uploadway = uploadway;
        this.date = date;
        this.type = type;
        this.batchCode = batchCode;
        this.billtype = billtype;
        this.billno = billno;
        this.billid = billid;
        this.period = period;
        this.reason = reason;
        this.billbizdate = billbizdate;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.otherdata = otherdata;
        this.groupId = groupId;
        this.taxarchivedata = taxarchivedata;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getApplication() {
        return application;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getUploadway() {
        return uploadway;
    }

    /**
     * Returns the stored Date object itself; since Date is mutable, changing it through this
     * reference changes the record too.
     */
    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public String getBilltype() {
        return billtype;
    }

    public String getBillno() {
        return billno;
    }

    /**
     * Replacing the bill number does not touch billid, so keeping the two in step is up to the
     * caller.
     */
    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getReason() {
        return reason;
    }

    /**
     * As with getDate, the returned Date is the stored instance, not a copy.
     */
    public Date getBillbizdate() {
        return billbizdate;
    }

    public void setBillbizdate(Date billbizdate) {
        this.billbizdate = billbizdate;
    }

    /**
     * skssqq and skssqz are separate fields, each set and read on its own; nothing here checks
     * their order.
     */
    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getOtherdata() {
        return otherdata;
    }

    public void setOtherdata(String otherdata) {
        this.otherdata = otherdata;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getTaxarchivedata() {
        return taxarchivedata;
    }
}
