/*
 * Mutable result holder; the error and success-id lists start empty so callers can append through
 * the getters, while the flag and bill types start null.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one archive engine task.
 */
public class ArchiveResult {
    /**
     * Boxed and unset by default, so unboxing it in a condition before setIsSuccess runs throws
     * NullPointerException.
     */
    private Boolean isSuccess;
    private List<String> billTypes;
    private List<String> errorMessages = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(List<String> billTypes) {
        this.billTypes = billTypes;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }
}
