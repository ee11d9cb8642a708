/*
 * Reads the current user's id from the active request context.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前请求上下文的取值。
 */
public class ContextUtil {

    /**
     * 当前用户id。
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
