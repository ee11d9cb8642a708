/* Stand-in of the host platform API (kd.bos): string helpers. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
