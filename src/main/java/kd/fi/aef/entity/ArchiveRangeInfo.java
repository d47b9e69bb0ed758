/*
 * Bean with five independent fields, each null until its setter runs; nothing here validates or
 * links them.
 */
package kd.fi.aef.entity;

import java.util.List;

/**
 * Archive range of a merged (BCM) report scheme, read from the scheme's JSON; orgJson is a JSON array of {id, scope}.
 */
public class ArchiveRangeInfo {
    private Long modelId;
    /**
     * Kept as raw JSON text and not parsed here, so a malformed value only shows up where it is
     * read.
     */
    private String orgJson;
    private List<Long> reportEntityIds;
    private Long currencyId;
    private String amountUnit;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getOrgJson() {
        return orgJson;
    }

    public void setOrgJson(String orgJson) {
        this.orgJson = orgJson;
    }

    public List<Long> getReportEntityIds() {
        return reportEntityIds;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through
     * getReportEntityIds.
     */
    public void setReportEntityIds(List<Long> reportEntityIds) {
        this.reportEntityIds = reportEntityIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(String amountUnit) {
        this.amountUnit = amountUnit;
    }
}
