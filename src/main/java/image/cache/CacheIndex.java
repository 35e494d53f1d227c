/*
 * Index of cached ids that is filled by parsing a text description and then queried by id.
 */
package image.cache;

public interface CacheIndex {
    boolean contains(String id);
    void load(String data) throws CacheException;
}
