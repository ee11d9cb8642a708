/*
 * Renders a throwable with its full stack trace as text for logging; null gives an empty string.
 */
package kd.fi.fa.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具。
 */
public class ThrowableHelper {

    /**
     * 异常及其堆栈的文本，用于日志。
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
