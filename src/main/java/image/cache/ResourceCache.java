/*
 * Cache contract keyed by id: lookup with an urgency flag, insert with a priority flag, eviction,
 * and listing of ids and sizes.
 */
package image.cache;

import java.util.Map;

public interface ResourceCache<T, V> {
    Map<T, Integer> getSizes();
    void evict(T id);
    T put(V value, T id, boolean priority);
    V get(T id, boolean urgent);

    T[] getIds();
}
