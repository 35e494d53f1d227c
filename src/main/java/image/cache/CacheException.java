/*
 * Checked exception for cache store and index failures, built from a message and a cause.
 */
package image.cache;

public class CacheException extends Exception {
    public CacheException(String message, Throwable original) {
        super(message, original);
    }
}
