package storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept by key for as long as the billing graph lives; safe across threads.
 */
public abstract class Store {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public final Object get(String key) {
        return this.values.get(key);
    }

    public final void put(String key, Object value) {
        this.values.put(key, value);
    }
}
