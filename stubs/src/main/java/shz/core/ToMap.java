/*
 * Stand-in for the maker's library (shz.core), which can't be had: only the members this project calls.
 */
package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map: get(capacity).put(k, v).build() gives the Map its caller needs.
 */
public final class ToMap {
    private final Map<Object, Object> map;

    private ToMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public static ToMap get(int capacity) {
        return new ToMap(capacity);
    }

    public ToMap put(Object key, Object value) {
        map.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> build() {
        return (Map<K, V>) (Map<?, ?>) map;
    }
}
