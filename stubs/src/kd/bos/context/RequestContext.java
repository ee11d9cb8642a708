/* Stand-in of the host platform API (kd.bos): request context (user, org); the runner and tests set it. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** Internal: set by the runner and tests. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** Internal: set by the runner and tests. */
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
