/* Stand-in of the host platform API (kd.bos): application cache: an in-memory map per app. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String app) {
        return CACHES.computeIfAbsent(app, a -> new IAppCache() {
            private final Map<String, Object> map = new ConcurrentHashMap<>();

            public void put(String key, Object value) {
                if (value == null) {
                    map.remove(key);
                } else {
                    map.put(key, value);
                }
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            public void remove(String key) {
                map.remove(key);
            }
        });
    }

    /** Internal: empties every app's cache (host.H2.reset). */
    public static void clearAll() {
        CACHES.clear();
    }
}
