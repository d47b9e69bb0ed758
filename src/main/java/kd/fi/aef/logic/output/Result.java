/*
 * Carries the outcome of one document-server call in settable fields: a success flag, an error
 * code and message, an untyped data payload and a URL.
 */
package kd.fi.aef.logic.output;

/**
 * Result of a call to a document server; data may carry a List of Map rows.
 */
public class Result {
    /**
     * A new Result counts as unsuccessful until setSucceed(true) is called.
     */
    private boolean succeed;
    private String errorCcode;
    private String errorMessage;
    /**
     * Untyped, so readers must check its type before casting.
     */
    private Object data;
    private String url;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getErrorCcode() {
        return errorCcode;
    }

    public void setErrorCcode(String errorCcode) {
        this.errorCcode = errorCcode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
