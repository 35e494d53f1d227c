package app.resources;

import pl.com.galnolix.android.andropos.R;

/**
 * Provides ids for resource files
 */
public final class ResourceIds {

  /**
   * Drawable ids exposed as plain constants for code outside the resource package.
   */
  public static final int first = R.drawable.full_screen_off;

  public static final int second = R.drawable.password;

  public static final int third = R.drawable.red_x;
}
