package image.cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import io.printer.connection.Loggers;

/**
 * The image caches' lookup: an image looked up before it was stored gets the default, and the
 * image stored afterwards is what later lookups return.
 */
public class LayeredCacheTest {

    @Test
    public void imageStoredAfterAMissIsReturnedInsteadOfTheDefault() {
        LayeredCache<String, String> cache = new LayeredCache<>(new MemoryStore<>(), "default", Loggers.createConsole());
        assertEquals("default", cache.get("logo.png", false));

        cache.put("image", "logo.png", false);

        assertEquals("image", cache.get("logo.png", false));
    }
}
