/*
 * Keyed storage contract for cache payloads: size, load, store, remove and listing of ids.
 */
package image.cache;

public interface ItemStore<T, Payload> {
    int getSize(T itemId);
    Payload load(T itemId) throws CacheException;
    T store(T itemId, Payload payload) throws CacheException;
    T[] getIds();

    void remove(T itemId);
}
