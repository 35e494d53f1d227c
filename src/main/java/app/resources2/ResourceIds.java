/*
 * Holds a single integer resource identifier, assigned once during class initialization.
 */
package app.resources2;

public final class ResourceIds {
  public static final int RESOURCE_ID;

  static {
    RESOURCE_ID = 2131364574;
  }
}
