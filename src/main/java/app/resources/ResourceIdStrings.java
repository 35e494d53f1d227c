package app.resources;

import pl.com.galnolix.android.andropos.R;

/**
 * Provides string ids as Java constants
 */
public final class ResourceIdStrings {
  /**
   * String resource ids exposed as plain Java constants.
   */
  public static final int firstId = R.string.home_dir;
  public static final int secondId = R.string.srv_key;
  /** Colour of the line under a message box's title. */
  public static final int titleDivider = R.color.appctx_title_divider;
}
