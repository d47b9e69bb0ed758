/*
 * Mutable description of one archive task slice, built empty or through the 28-argument
 * constructor and then adjusted with setters. Nine fields (archieveType, attachtabJson,
 * printsampleId, printTemplatetag, printType, uploadWay, applicationId, pageId, intelldateJson)
 * have getters only, so they can be set only through that constructor. Reference fields are stored
 * and returned as given, without copies, so maps and sets passed in stay shared with the caller.
 */
package kd.fi.aef.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One archive task slice of a scheme: what to archive (bill type, org, book, period, ids) and how.
 */
public class SchemeEntry {
    private Long orgId;
    /**
     * A primitive long behind Long accessors: unset it reads 0, and passing null to the
     * constructor or setSchemeId throws NullPointerException on unboxing.
     */
    private long schemeId;
    private String billType;
    private Long bookTypeId;
    private String archieveType;
    private String isArchieveAttach;
    private String attachtabJson;
    private String printsampleId;
    private String printTemplatetag;
    /**
     * No setter, so with the no-argument constructor it stays 0.
     */
    private int printType;
    private Long periodId;
    private String batchcode;
    private String archiverange;
    private String uploadWay;
    private String applicationId;
    private String pageId;
    private Map<String, String> refBillTempInfo;
    private Map<String, Printsample> refBillAllInfo;
    private String dateField;
    /**
     * Starts as an empty set for the no-argument constructor, but the full constructor and setIds
     * replace it with the caller's set, which may be null.
     */
    private Set<Long> ids = new HashSet<>();
    /**
     * bcmscene and bcmfy are primitives, so unset they read 0, never null.
     */
    private long bcmscene;
    private String bcmsceneType;
    private long bcmfy;
    private String bcmfyName;
    // Base64 of Map<Long,String> (period id -> name)
    private String bcmperiod;
    // "true"/"false"
    private String isxbrlpilot;
    // Base64 of Map<Date,Date> (scheduled runs)
    private String intelldateJson;
    private String archiverangeReport;

    /**
     * Leaves every reference field null except ids, and every numeric primitive at 0.
     */
    public SchemeEntry() {
    }

    public SchemeEntry(Long orgId, Long schemeId, String billType, Long bookTypeId, String archieveType,
            String isArchieveAttach, String attachtabJson, String printsampleId, String printTemplatetag, int printType,
            Long periodId, String batchcode, String archiverange, String uploadWay, String applicationId, String pageId,
            Map<String, String> refBillTempInfo, Map<String, Printsample> refBillAllInfo, String dateField, Set<Long> ids,
            long bcmscene, String bcmsceneType, long bcmfy, String bcmfyName, String bcmperiod, String isxbrlpilot,
            String intelldateJson, String archiverangeReport) {
        this.orgId = orgId;
        // The Long argument is unboxed here, so a null schemeId fails the whole construction with
        // NullPointerException.
        this.schemeId = schemeId;
        this.billType = billType;
        this.bookTypeId = bookTypeId;
        this.archieveType = archieveType;
        this.isArchieveAttach = isArchieveAttach;
        this.attachtabJson = attachtabJson;
        this.printsampleId = printsampleId;
        this.printTemplatetag = printTemplatetag;
        this.printType = printType;
        this.periodId = periodId;
        this.batchcode = batchcode;
        this.archiverange = archiverange;
        this.uploadWay = uploadWay;
        this.applicationId = applicationId;
        this.pageId = pageId;
        this.refBillTempInfo = refBillTempInfo;
        this.refBillAllInfo = refBillAllInfo;
        this.dateField = dateField;
        // Keeps the caller's set itself, replacing the default empty one; a null argument makes
        // getIds return null.
        this.ids = ids;
        this.bcmscene = bcmscene;
        this.bcmsceneType = bcmsceneType;
        this.bcmfy = bcmfy;
        this.bcmfyName = bcmfyName;
        this.bcmperiod = bcmperiod;
        this.isxbrlpilot = isxbrlpilot;
        this.intelldateJson = intelldateJson;
        this.archiverangeReport = archiverangeReport;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSchemeId() {
        // Boxes the primitive field, so it never returns null; an entry whose scheme was never set
        // returns 0.
        return schemeId;
    }

    /**
     * Unboxes on assignment, so a null argument throws NullPointerException and leaves the old id
     * in place.
     */
    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getArchieveType() {
        return archieveType;
    }

    /**
     * The same field is written by setIsArchieveAttach and setArchieveAttach, so whichever runs
     * last wins.
     */
    public String getIsArchieveAttach() {
        return isArchieveAttach;
    }

    public void setIsArchieveAttach(String isArchieveAttach) {
        this.isArchieveAttach = isArchieveAttach;
    }

    // same flag as setIsArchieveAttach
    public void setArchieveAttach(String isArchieveAttach) {
        this.isArchieveAttach = isArchieveAttach;
    }

    public String getAttachtabJson() {
        return attachtabJson;
    }

    public String getPrintsampleId() {
        return printsampleId;
    }

    public String getPrintTemplatetag() {
        return printTemplatetag;
    }

    public int getPrintType() {
        return printType;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getBatchcode() {
        return batchcode;
    }

    public void setBatchcode(String batchcode) {
        this.batchcode = batchcode;
    }

    public String getArchiverange() {
        return archiverange;
    }

    public void setArchiverange(String archiverange) {
        this.archiverange = archiverange;
    }

    public String getUploadWay() {
        return uploadWay;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * This getter and getRefBillAllInfo return the stored maps themselves, so changes made through
     * them alter this entry.
     */
    public Map<String, String> getRefBillTempInfo() {
        return refBillTempInfo;
    }

    public void setRefBillTempInfo(Map<String, String> refBillTempInfo) {
        this.refBillTempInfo = refBillTempInfo;
    }

    public Map<String, Printsample> getRefBillAllInfo() {
        return refBillAllInfo;
    }

    public void setRefBillAllInfo(Map<String, Printsample> refBillAllInfo) {
        this.refBillAllInfo = refBillAllInfo;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    /**
     * Returns the live set, so ids added by a caller become part of this entry.
     */
    public Set<Long> getIds() {
        return ids;
    }

    public void setIds(Set<Long> ids) {
        this.ids = ids;
    }

    public long getBcmscene() {
        return bcmscene;
    }

    public void setBcmscene(long bcmscene) {
        this.bcmscene = bcmscene;
    }

    public String getBcmsceneType() {
        return bcmsceneType;
    }

    public void setBcmsceneType(String bcmsceneType) {
        this.bcmsceneType = bcmsceneType;
    }

    public long getBcmfy() {
        return bcmfy;
    }

    public void setBcmfy(long bcmfy) {
        this.bcmfy = bcmfy;
    }

    public String getBcmfyName() {
        return bcmfyName;
    }

    public void setBcmfyName(String bcmfyName) {
        this.bcmfyName = bcmfyName;
    }

    /**
     * Returns the encoded text as stored; nothing here decodes it.
     */
    public String getBcmperiod() {
        return bcmperiod;
    }

    public void setBcmperiod(String bcmperiod) {
        this.bcmperiod = bcmperiod;
    }

    public String getIsxbrlpilot() {
        return isxbrlpilot;
    }

    public void setIsxbrlpilot(String isxbrlpilot) {
        this.isxbrlpilot = isxbrlpilot;
    }

    /**
     * Like bcmperiod, kept encoded and returned unchanged; with no setter, only the full
     * constructor can fill it.
     */
    public String getIntelldateJson() {
        return intelldateJson;
    }

    public String getArchiverangeReport() {
        return archiverangeReport;
    }

    public void setArchiverangeReport(String archiverangeReport) {
        this.archiverangeReport = archiverangeReport;
    }
}
