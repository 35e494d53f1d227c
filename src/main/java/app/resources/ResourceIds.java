/*
 * Exposes ids from the generated R class as named constants, so code outside the resource layer
 * uses these names instead of R. The three numbered entries are drawables, and the entries after
 * them are the port layer's error strings.
 */
package app.resources;

import pl.com.galnolix.android.andropos.R;

/**
 * Provides ids for resource files
 */
public final class ResourceIds {

  public static final int first = R.drawable.full_screen_off;

  public static final int second = R.drawable.password;

  public static final int third = R.drawable.red_x;

  // port layer (pl.com.galnolix.android.serialport), strings_ports.xml
  public static final int errorPortNotFound = R.string.ports_errorPortNotFound;
  public static final int errorPortNotFoundWithList = R.string.ports_errorPortNotFoundWithList;
  public static final int errorPortOpen = R.string.ports_errorPortOpen;
  public static final int errorPortIo = R.string.ports_errorPortIo;
  public static final int errorPortNotOpen = R.string.ports_errorPortNotOpen;
  public static final int errorUsbComNotOpen = R.string.ports_errorUsbComNotOpen;
}
