package app.resources;

import pl.com.galnolix.android.andropos.R;

/** Style ids as Java constants. */
public final class StyleIds {

    private StyleIds() {
    }

    // floating camera scanner widget: values/styles_barcode2.xml
    public static final int floatingWidgetTheme = R.style.FloatingWidgetTheme;
}
