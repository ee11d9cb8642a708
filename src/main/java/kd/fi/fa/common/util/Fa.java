/*
 * Joins field names with commas for select lists, or with dots for property paths, delegating to
 * String.join.
 */
package kd.fi.fa.common.util;

/**
 * 字段串拼接工具：逗号分隔的字段列表、点分隔的字段路径。
 */
public class Fa {

    /**
     * "a", "b" -> "a,b"
     */
    public static String comma(String... fields) {
        return join(",", fields);
    }

    /**
     * "entryentity", "realcard" -> "entryentity.realcard"
     */
    public static String dot(String... fields) {
        return join(".", fields);
    }

    /**
     * A null element becomes the text null.
     */
    public static String join(String separator, String... fields) {
        return String.join(separator, fields);
    }
}
