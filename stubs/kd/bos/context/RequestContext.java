/* Stand-in for the host platform (kd.bos): one request context (tenant, account, user) for the whole process. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private volatile String tenantId;
    private volatile String accountId;
    private volatile long userId;
    private volatile String userName;
    private volatile String clientFullContextPath;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Set by the example and the tests before a run. */
    public static void set(String tenantId, String accountId, long userId, String userName) {
        CURRENT.tenantId = tenantId;
        CURRENT.accountId = accountId;
        CURRENT.userId = userId;
        CURRENT.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        // This stub always returns zh_CN, whatever the user, while the platform's context reports
        // the language of the current request.
        return Lang.zh_CN;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
