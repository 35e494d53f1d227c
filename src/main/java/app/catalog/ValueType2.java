/*
 * Maps the stored integer codes 1 to 9 and 99 to constants, and sends any other code to
 * vt99_NotDefined.
 */
package app.catalog;

public enum ValueType2
{
  vt01_Number(1),
  vt02_NameFirst(2),
  vt03_NameLast(3),
  vt04_Login(4),
  vt05_Password1(5),
  vt06_Password2(6),
  vt07_IdCardCode(7),
  vt08_Description(8),
  vt09_Profile(9),
  vt99_NotDefined(99);

  private final int code;

  //--

  ValueType2(int code)
  {
    this.code = code;
  }

  //--

  public static ValueType2 fromCode(int code)
  {
    for (ValueType2 val: ValueType2.values())
      if (val.code == code)
        return val;
    // Unknown codes, for example 0 or 10, fall back here instead of throwing.
    return vt99_NotDefined;
  }

  //--

  public int getCode()
  {
    return code;
  }
}
