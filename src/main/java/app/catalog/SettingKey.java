/*
 * Maps stored integer setting codes to constants, and sends any unknown code to vt99_NotDefined
 * instead of failing.
 */
package app.catalog;

/**
 * Typ wstępnej konfiguracji
 */
public enum SettingKey
{
  vt01_PosNumber(1),
  vt02_HostIp(2),
  vt03_SyncTime(3),
  vt99_NotDefined(99);

  private final int code;

  //--

  SettingKey(int code)
  {
    this.code = code;
  }

  //--

  public static SettingKey fromCode(int code)
  {
    for (SettingKey val: SettingKey.values())
      if (val.code == code)
        return val;
    // For example, fromCode(4) returns vt99_NotDefined.
    return vt99_NotDefined;
  }

  //--

  public int getCode()
  {
    return code;
  }
}
