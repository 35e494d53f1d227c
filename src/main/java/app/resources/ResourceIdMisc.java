package app.resources;

import pl.com.galnolix.android.andropos.R;

/**
 * Resource identifier provider for miscellaneous resources
 */
public final class ResourceIdMisc {

  /**
   * The id of the XML resource, exposed as a constant.
   */
  public static final int id = R.xml.network_security_config;
}
