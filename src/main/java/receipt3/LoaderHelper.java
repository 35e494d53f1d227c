package receipt3;

import java.util.Map;
import java.util.WeakHashMap;

/** Keeps the loader each load callback runs under, for as long as the callback lives. */
public final class LoaderHelper {

    private static final Map<Object, AsyncLoader> loaders = new WeakHashMap<>();

    private LoaderHelper() {
    }

    public static synchronized void attach(Object callback, AsyncLoader loader) {
        loaders.put(callback, loader);
    }
}
