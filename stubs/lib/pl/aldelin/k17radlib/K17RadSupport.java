package pl.aldelin.k17radlib;

import android.content.Context;

import java.util.logging.Logger;

import pl.com.galnolix.android.andropos.R;

/**
 * Stand-in for the K17 terminal's remote administration (RAD) library's shared state, which the
 * first commit does not hold (only its menu screen, gui.K17RadMenu, is in the tree). It keeps what
 * the screen reads: the library's logger, the theme and layouts the menu is shown with (the app's
 * k17rad_menu / k17rad_menu_row here; theme 0 = the activity's own) and the context the library
 * currently shows its screens on.
 */
public class K17RadSupport {

    public static Logger logger = Logger.getLogger("K17RadLib");

    public static int theme = 0;

    public static int menuLayout = R.layout.k17rad_menu;

    public static int menuRowLayout = R.layout.k17rad_menu_row;

    private static Context currentContext;

    /** The context the library shows its screens on; reason names the caller (for its log). */
    public static synchronized Context getCurrentContext(String reason) {
        return currentContext;
    }

    public static synchronized void setCurrentContext(Context context) {
        currentContext = context;
    }
}
