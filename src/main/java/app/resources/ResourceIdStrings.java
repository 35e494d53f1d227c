package app.resources;

/**
 * Provides string ids as Java constants
 */
public final class ResourceIdStrings {
  /**
   * String resource ids exposed as plain Java constants.
   */
  public static final int firstId = R.string.home_dir;
  public static final int secondId = R.string.srv_key;
}
