/*
 * Plain data holder for one bill being archived: its id and number, the organization, period and
 * book it belongs to (ids plus codes and names), a date, a description, the institution issue
 * number and name, and a map of field values. Every field starts null, and each accessor reads or
 * replaces its field directly, with no checks, defaults or copies.
 */
package kd.fi.aef.logic.model;

import java.util.Date;
import java.util.Map;

/**
 * One bill (or voucher) row to archive; billId is the bill's Long id, field2ValueMap its XML field values.
 */
public class Bill {
    /**
     * Typed as Object, so callers must cast it to the id type they expect.
     */
    private Object billId;
    private String billNo;
    /**
     * The three ids are boxed Long and stay null until set, so unboxing an unset one throws
     * NullPointerException.
     */
    private Long orgId;
    private Long periodId;
    private Long bookTypeId;
    /**
     * The Date is stored and returned as the same mutable object, so changing it after setDate
     * also changes this bill.
     */
    private Date date;
    private String desc;
    private String orgNo;
    private String orgName;
    private String periodNumber;
    private String bookName;
    private String bookNumber;
    private String institutionIssuesNo;
    private String institutionIssuesName;
    /**
     * The getter returns the stored map itself, so entries a caller adds or removes change this
     * bill's field values. It is null until set.
     */
    private Map<String, Object> field2ValueMap;

    public Object getBillId() {
        return billId;
    }

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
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

    public Map<String, Object> getField2ValueMap() {
        return field2ValueMap;
    }

    public void setField2ValueMap(Map<String, Object> field2ValueMap) {
        this.field2ValueMap = field2ValueMap;
    }
}
