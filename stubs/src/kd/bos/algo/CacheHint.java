/* Stand-in of the host platform API (kd.bos): cache options (none needed here). */
package kd.bos.algo;

public class CacheHint {
    public static CacheHint getDefault() {
        return new CacheHint();
    }
}
