/*
 * Holds the settings of one archive run: the constructor copies the scheme entry's values once,
 * while the reverse flag, server settings, upload URLs, BCM period, archived ids and current unit
 * start unset and are filled through setters as the run goes on. Org, book type and period ids are
 * never null after construction, because null becomes 0L. The XBRL pilot flag is parsed from the
 * scheme's string. The page engine sets the upload URLs right after construction and later reads
 * the upload way, bill type and flags from here to choose the logic unit.
 */
package kd.fi.aef.common;

import java.util.Map;
import java.util.Set;

import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;

/**
 * Mutable context of one archive task, shared by the engine, the logic units, the data providers and the
 * document-server handlers.
 */
public class ArchiveContext {
    /**
     * No setter, so the value fixed by the constructor, at least 0L and never null, holds for the
     * whole run.
     */
    private Long orgId;
    private Long schemeId;
    private String billType;
    private Long booktypeId;
    private String archieveType;
    private String isArchieveAttach;
    private String attachtabJson;
    private String printsampleId;
    // JSON list of PrintTemplate
    private String printTemplatetag;
    /**
     * Copied as the scheme gives it, with no null check or default.
     */
    private int printType;
    private Long periodId;
    private String batchcode;
    // JSON (reports/tax) or Base64 list of account ids (ledgers)
    private String archiverange;
    // tax range JSON ("taxarchivedata")
    private String archiveRangeReport;
    private String uploadWay;
    private String applicationId;
    private String pageId;
    private String dateField;
    /**
     * The scheme's requested ids; compare needArchiveIds, which holds the ids a unit actually
     * archived.
     */
    private Set<Long> ids;
    // ids actually archived by the unit; null until a unit sets it
    private Set<Long> needArchiveIds;
    private Map<String, String> refBillTempInfo;
    private Map<String, Printsample> refBillAllInfo;
    /**
     * A primitive, so it is 0 rather than null when the scheme gives 0 or a setter is never
     * called.
     */
    private long bcmscene;
    private String bcmsceneType;
    private long bcmfy;
    private String bcmfyName;
    // Base64 of Map<Long,String> (BCM period id -> name)
    private String bcmperiodJson;
    // the BCM period being archived
    private Long bcmperiod;
    /**
     * Parsed once from the scheme's text: only the exact string "true" gives true, so "TRUE",
     * "yes" or null all give false.
     */
    private boolean isxbrlpilot;
    // "1" archive, "2" reverse / re-send
    private String isReverse;
    private String reverseReason;
    private String archivesCode;
    private boolean aws;
    private boolean splitBook;
    private boolean supportGeneralledgerNew;
    private boolean mergeRptArchiveCheckAuth;
    private String fpyUploadUrl;
    private String fpyNoticeUrl;
    private String serviceIp;
    private String port;
    private String password;
    private String clientFullContextPath;
    // class name of the running logic unit
    private String curUnit;

    /**
     * Stores the sets, maps and strings the scheme's getters return without copying them here.
     */
    public ArchiveContext(SchemeEntry scheme) {
        // 0 when the run has no org or period (reports, tax): the page units read them as longs too.
        this.orgId = scheme.getOrgId() == null ? 0L : scheme.getOrgId();
        this.schemeId = scheme.getSchemeId();
        this.billType = scheme.getBillType();
        // 0 when the run has no book type (bills, asset cards): the page units read it as a long.
        this.booktypeId = scheme.getBookTypeId() == null ? 0L : scheme.getBookTypeId();
        this.archieveType = scheme.getArchieveType();
        this.isArchieveAttach = scheme.getIsArchieveAttach();
        this.attachtabJson = scheme.getAttachtabJson();
        this.printsampleId = scheme.getPrintsampleId();
        this.printTemplatetag = scheme.getPrintTemplatetag();
        this.printType = scheme.getPrintType();
        // Null becomes 0L here too, and with no setter periodId stays non-null for the whole run.
        this.periodId = scheme.getPeriodId() == null ? 0L : scheme.getPeriodId();
        this.batchcode = scheme.getBatchcode();
        this.archiverange = scheme.getArchiverange();
        this.uploadWay = scheme.getUploadWay();
        this.applicationId = scheme.getApplicationId();
        this.pageId = scheme.getPageId();
        this.refBillTempInfo = scheme.getRefBillTempInfo();
        this.refBillAllInfo = scheme.getRefBillAllInfo();
        this.dateField = scheme.getDateField();
        this.ids = scheme.getIds();
        this.bcmscene = scheme.getBcmscene();
        this.bcmsceneType = scheme.getBcmsceneType();
        this.bcmfy = scheme.getBcmfy();
        this.bcmfyName = scheme.getBcmfyName();
        // The scheme's Base64 period map goes into bcmperiodJson; the single bcmperiod field stays
        // null until setBcmperiod is called.
        this.bcmperiodJson = scheme.getBcmperiod();
        this.isxbrlpilot = "true".equals(scheme.getIsxbrlpilot());
        this.archiveRangeReport = scheme.getArchiverangeReport();
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public String getBillType() {
        return billType;
    }

    public Long getBooktypeId() {
        return booktypeId;
    }

    /**
     * Keeps the non-null rule of the constructor: setBooktypeId(null) stores 0L, so readers can
     * unbox the value without a null check.
     */
    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId == null ? 0L : booktypeId;
    }

    public String getArchieveType() {
        return archieveType;
    }

    public String getIsArchieveAttach() {
        return isArchieveAttach;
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

    public String getBatchcode() {
        return batchcode;
    }

    /**
     * Overwrites the batch code copied from the scheme; later readers see only the new value.
     */
    public void setBatchcode(String batchcode) {
        this.batchcode = batchcode;
    }

    public String getArchiverange() {
        return archiverange;
    }

    public String getArchiveRangeReport() {
        return archiveRangeReport;
    }

    public String getUploadWay() {
        return uploadWay;
    }

    /**
     * The page engine reads the upload way when it picks a unit, so a change made before
     * runPageUnit changes which unit runs, for example "2" to "3" moves from an FTP unit to an fpy
     * unit.
     */
    public void setUploadWay(String uploadWay) {
        this.uploadWay = uploadWay;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getDateField() {
        return dateField;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Callers must handle null, since nothing in the constructor fills this field.
     */
    public Set<Long> getNeedArchiveIds() {
        return needArchiveIds;
    }

    public void setNeedArchiveIds(Set<Long> needArchiveIds) {
        this.needArchiveIds = needArchiveIds;
    }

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

    public String getBcmperiodJson() {
        return bcmperiodJson;
    }

    public void setBcmperiodJson(String bcmperiodJson) {
        this.bcmperiodJson = bcmperiodJson;
    }

    public Long getBcmperiod() {
        return bcmperiod;
    }

    public void setBcmperiod(Long bcmperiod) {
        this.bcmperiod = bcmperiod;
    }

    /**
     * The page engine reads this flag to send bei_elecstatement under the fpy upload ways to the
     * XBRL statement unit instead of the common bill unit.
     */
    public boolean getIsxbrlpilot() {
        return isxbrlpilot;
    }

    public void setIsxbrlpilot(boolean isxbrlpilot) {
        this.isxbrlpilot = isxbrlpilot;
    }

    /**
     * Null until a setter runs, so neither "1" nor "2" is assumed by default.
     */
    public String getIsReverse() {
        return isReverse;
    }

    public void setIsReverse(String isReverse) {
        this.isReverse = isReverse;
    }

    public String getReverseReason() {
        return reverseReason;
    }

    public void setReverseReason(String reverseReason) {
        this.reverseReason = reverseReason;
    }

    public String getArchivesCode() {
        return archivesCode;
    }

    public void setArchivesCode(String archivesCode) {
        this.archivesCode = archivesCode;
    }

    public boolean isAws() {
        return aws;
    }

    public void setAws(boolean aws) {
        this.aws = aws;
    }

    public boolean isSplitBook() {
        return splitBook;
    }

    public void setSplitBook(boolean splitBook) {
        this.splitBook = splitBook;
    }

    /**
     * False unless set; the page engine chooses between the two fpy general-ledger units with it.
     */
    public boolean isSupportGeneralledgerNew() {
        return supportGeneralledgerNew;
    }

    public void setSupportGeneralledgerNew(boolean supportGeneralledgerNew) {
        this.supportGeneralledgerNew = supportGeneralledgerNew;
    }

    public boolean isMergeRptArchiveCheckAuth() {
        return mergeRptArchiveCheckAuth;
    }

    public void setMergeRptArchiveCheckAuth(boolean mergeRptArchiveCheckAuth) {
        this.mergeRptArchiveCheckAuth = mergeRptArchiveCheckAuth;
    }

    /**
     * Filled by ArchivePageEngin's constructor from the operate option's variables, and null when
     * the option lacks them.
     */
    public String getFpyUploadUrl() {
        return fpyUploadUrl;
    }

    public void setFpyUploadUrl(String fpyUploadUrl) {
        this.fpyUploadUrl = fpyUploadUrl;
    }

    public String getFpyNoticeUrl() {
        return fpyNoticeUrl;
    }

    public void setFpyNoticeUrl(String fpyNoticeUrl) {
        this.fpyNoticeUrl = fpyNoticeUrl;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public void setCurUnit(String curUnit) {
        this.curUnit = curUnit;
    }
}
