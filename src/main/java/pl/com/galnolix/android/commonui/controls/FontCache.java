/*
 * Cache of Typefaces loaded from assets, keyed by asset name and shared through a static map by
 * the custom text controls. A miss loads the font with Typeface.createFromAsset, and only
 * successful loads are stored.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

final class FontCache {
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

    static Typeface getTypeface(Context context, String fontName) {
        Typeface tf = typefaceCache.get(fontName);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontName);
            }
            catch (Exception e) {
                return null;
            }
            if (tf != null) {
                typefaceCache.put(fontName, tf);
            }
        }
        return tf;
    }
}
