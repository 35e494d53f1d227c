/*
 * Factory methods for the image cache package: a fresh index parser, and a layered cache over a
 * backing store with a default bitmap returned on misses.
 */
package image.cache;

import android.graphics.Bitmap;

import io.printer.connection.AppLogger;

public class ImageCaches {
    public static CacheIndex createIndex() {
        return new IndexParser();
    }

    public static ResourceCache<String, Bitmap> createImageCache(ItemStore<String, Bitmap> backing, Bitmap fallback, AppLogger logger) {
        return new LayeredCache<>(backing, fallback, logger);
    }
}
