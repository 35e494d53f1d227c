package app.resources;

import pl.com.galnolix.android.andropos.R;

/** Layout ids as Java constants. */
public final class LayoutIds {

    private LayoutIds() {
    }

    // receipt export screens (receiptexport)
    public static final int nielsenInfo = R.layout.tpk_info;
    public static final int nielsenPreferences = R.layout.tpk_preferences;

    // floating camera scanner widget (TFloatingWidgetService)
    public static final int floatingWidget = R.layout.floating_widget;
}
