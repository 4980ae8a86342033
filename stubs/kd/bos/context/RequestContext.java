/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * The current request: user, organisation, account, tenant, language and trace id. Each thread
 * has its own current context (a new thread starts with a copy of its parent's); a run sets it
 * with set(...) and the fields' setters. Without one, a default context is made (user 1, org 1,
 * account and tenant "stand-in", zh_CN).
 */
public class RequestContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext childValue(RequestContext parent) {
            return parent == null ? null : parent.copy();
        }
    };

    private long currUserId = 1L;
    private long orgId = 1L;
    private String accountId = "stand-in";
    private String tenantCode = "stand-in";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private Lang lang = Lang.zh_CN;

    /** The current thread's context, made with defaults on first use. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Makes the context the current thread's context. */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Makes a copy of the context the current thread's context and returns that copy. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }
}
