/*
 * Holds one discount definition and moves it between a database row and the object. The Struct
 * constructor reads a row, and toParams turns the fields back into named values for the INSERT and
 * UPDATE text built here. toExportStruct repacks a few fields into a rule-shaped Struct. In
 * memory, days are a seven-slot flag array and hours a list of strings; both travel to and from
 * the row as semicolon-separated text. Three nested enums map stored integer codes to constants
 * and throw for unknown codes.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscountDefined
    implements Cloneable, SqlRecord
{
  /**
   * One flag per weekday slot, indexes 0 to 6. The stored Days text numbers them from 1, so slot i
   * is written as i + 1 and read back as n - 1.
   */
  private boolean[] dayFlags;
  private int discountDefinedId;
  private boolean active;
  private DiscountType type;
  private String name;
  private DiscountPurpose purpose;
  private CalendarDate dateFrom;
  private CalendarDate dateTo;
  /**
   * Hour entries are opaque strings. Nothing here parses or checks them; they are only split on,
   * and joined with, semicolons.
   */
  private ArrayList<String> hours;
  private Decimal defaultValue;
  private Decimal maxValue;
  private boolean editable;
  private boolean obligatory;
  private boolean priceModify;
  private RestrictionType restrictionType;
  private Decimal purchaseValueFrom;
  private Decimal purchaseValueTo;
  private int productGroupId;
  private String externalId;
  private CalendarDate creation;

  //---

  public DiscountDefined()
  {
    dayFlags = new boolean[] {false, false, false, false, false, false, false};
    discountDefinedId = 0;

    active = true;
    externalId = "";

    type = DiscountType.DiscountPercent;
    name = "";
    // dateFrom and dateTo both derive from this one now reading, so a new discount starts with the
    // same instant as its start and end.
    CalendarDate init = DateUtils.now();
    dateFrom = init.duplicate();
    dateTo = init.duplicate();
    hours = new ArrayList<>();
    maxValue = defaultValue = Amounts.ZERO;
    editable = false;
    obligatory = false;
    priceModify = false;
    restrictionType = RestrictionType.Warning;
    // This must run after maxValue is set above, so both purchase bounds also start at zero. Moved
    // earlier, it would copy a null maxValue.
    purchaseValueTo = purchaseValueFrom = maxValue;
    productGroupId = 0;
    purpose = DiscountPurpose.Item;
    // Creation is set here so toExportStruct can read it on objects never loaded from the
    // database. toParams does not send it, because the insert fills Creation with GETDATE().
    creation = DateUtils.now();
  }

  //---

  public DiscountDefined(Struct record) throws Exception
  {
    dayFlags = new boolean[] {false, false, false, false, false, false, false};
    // A record without the DiscountDefinedId column gets id 0, the same value the no-argument
    // constructor uses.
    if (record.hasField("DiscountDefinedId"))
      discountDefinedId = record.getInteger("DiscountDefinedId");
    else
      discountDefinedId = 0;
    // Each fromCode call below throws for an unknown code, so one bad Type, Purpose or
    // RestrictionType value makes the whole constructor fail.
    type = DiscountType.fromCode(record.getInteger("Type"));
    name = record.getString("Name");
    purpose = DiscountPurpose.fromCode(record.getInteger("Purpose"));
    // A null DateFrom or DateTo leaves that field null. This differs from the no-argument
    // constructor, which always fills both dates.
    if (record.getDate("DateFrom") != null)
      dateFrom = DateUtils.fromDate(record.getDate("DateFrom"));
    if (record.getDate("DateTo") != null)
      dateTo = DateUtils.fromDate(record.getDate("DateTo"));
    // Days is parsed from the form toParams writes. For "1;3;", split drops the trailing empty
    // piece and gives "1" and "3", which set dayFlags[0] and dayFlags[2].
    String[] tmpArr = record.getString("Days").split(";");
    int dayNum;
    for (String s : tmpArr)
    {
      // Values below 0, such as the -1 default passed to StringUtils.toInt, are skipped. A value
      // of 0 or above 7 throws ArrayIndexOutOfBoundsException, because the pre-decrement turns it
      // into index -1 or past 6.
      dayNum = StringUtils.toInt(s, -1);
      if (dayNum > -1)
        dayFlags[--dayNum] = true;
    }
    hours = new ArrayList<>();
    // Hours are added in text order. As with Days, split drops the trailing empty piece that
    // toParams leaves.
    tmpArr = record.getString("Hours").split(";");
    for (String s : tmpArr)
      hours.add(s);
    defaultValue = Amounts.fromDecimal(record.getBigDecimal("DefaultValue"));
    maxValue = Amounts.fromDecimal(record.getBigDecimal("MaxValue"));
    editable = record.getBoolean("IsEditable");
    obligatory = record.getBoolean("IsObligatory");
    priceModify = record.getBoolean("IsPriceModify");
    restrictionType = RestrictionType.fromCode(record.getInteger("RestrictionType"));
    purchaseValueFrom = Amounts.fromDecimal(record.getBigDecimal("PurchaseValueFrom"));
    purchaseValueTo = Amounts.fromDecimal(record.getBigDecimal("PurchaseValueTo"));
    productGroupId = record.getInteger("ProductGroupId");
    active = record.getBoolean("IsActive");
    externalId = record.getString("ExternalId");
    // Creation must be present, because toExportStruct later calls toDate on it.
    creation = DateUtils.fromDate(record.getDate("Creation"));


  }

  //--

  public static HashMap<String,Struct.FieldType> fieldTypes()
  {
    // Gives the name and type of each of the 20 columns the Struct constructor reads. LastUpdate,
    // which the SQL writes, has no entry.
    HashMap<String,Struct.FieldType> result = new HashMap<String,Struct.FieldType>();
    result.put("DiscountDefinedId", Struct.FieldType.INTEGER);
    result.put("IsActive", Struct.FieldType.BOOLEAN);
    result.put("Type", Struct.FieldType.INTEGER);
    result.put("Name", Struct.FieldType.STRING);
    result.put("Purpose", Struct.FieldType.INTEGER);
    result.put("DateFrom", Struct.FieldType.DATE);
    result.put("DateTo", Struct.FieldType.DATE);
    result.put("Days", Struct.FieldType.STRING);
    result.put("Hours", Struct.FieldType.STRING);
    result.put("DefaultValue", Struct.FieldType.BIGDECIMAL);
    result.put("MaxValue", Struct.FieldType.BIGDECIMAL);
    result.put("IsEditable", Struct.FieldType.BOOLEAN);
    result.put("IsObligatory", Struct.FieldType.BOOLEAN);
    result.put("IsPriceModify", Struct.FieldType.BOOLEAN);
    result.put("RestrictionType", Struct.FieldType.INTEGER);
    result.put("PurchaseValueFrom", Struct.FieldType.BIGDECIMAL);
    result.put("PurchaseValueTo", Struct.FieldType.BIGDECIMAL);
    result.put("ProductGroupId", Struct.FieldType.INTEGER);
    result.put("ExternalId", Struct.FieldType.STRING);
    result.put("Creation", Struct.FieldType.DATE);
    return result;
  }

  //--

  @Override
  public DiscountDefined clone()
  {
    DiscountDefined result = null;
    try
    {
      // Object.clone makes a shallow copy, so the clone shares the dayFlags array, the hours list,
      // and the date and amount objects with the original. The class implements Cloneable, so the
      // catch branch, which would return null, is not reached.
      result = (DiscountDefined)super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
    }
    return result;
  }

  //---

  @Override
  public String buildInsertSql(boolean includeExplicitId)
  {
    // When includeExplicitId is true, both the column and its :DiscountDefinedId placeholder are
    // added, so the id from toParams is stored. When false, the column list starts at IsActive.
    String explicitId = includeExplicitId ? "DiscountDefinedId, " : "";
    String explicitIdRef = includeExplicitId ? ":DiscountDefinedId, " : "";

    // The :Name-style placeholders use the same names as the values built in toParams. Creation
    // and LastUpdate take the server time from GETDATE() instead.
    return "INSERT INTO DiscountDefined (" + explicitId + "IsActive, Type, Name, Purpose, DateFrom, DateTo, Days, Hours, DefaultValue, MaxValue, IsEditable, IsObligatory, IsPriceModify, RestrictionType, PurchaseValueFrom, PurchaseValueTo, ProductGroupId, ExternalId, Creation, LastUpdate) " +
           "VALUES (" + explicitIdRef + ":IsActive, :Type, :Name, :Purpose, :DateFrom, :DateTo, :Days, :Hours, :DefaultValue, :MaxValue, :IsEditable, :IsObligatory, :IsPriceModify, :RestrictionType, :PurchaseValueFrom, :PurchaseValueTo, :ProductGroupId, :ExternalId, GETDATE(), GETDATE())";
  }

  //---

  @Override
  public String buildUpdateSql()
  {
    // Creation is not in the SET list, so an update never changes the stored creation time. The
    // row is picked by the :DiscountDefinedId value.
    return "UPDATE DiscountDefined SET IsActive = :IsActive, Type = :Type, Name = :Name, Purpose = :Purpose, DateFrom = :DateFrom, DateTo = :DateTo, Days = :Days, Hours = :Hours, DefaultValue = :DefaultValue, MaxValue = :MaxValue, IsEditable = :IsEditable, IsObligatory = :IsObligatory, IsPriceModify = :IsPriceModify, RestrictionType = :RestrictionType, PurchaseValueFrom = :PurchaseValueFrom, PurchaseValueTo = :PurchaseValueTo, ProductGroupId = :ProductGroupId, ExternalId = :ExternalId, LastUpdate = GETDATE() " +
           "WHERE DiscountDefinedId = :DiscountDefinedId";
  }

  //---

  /**
   * Metoda zwraca datę utworzenia reguły
   * @return
   */
  public CalendarDate getCreation()
  {
    return creation;
  }

  //---

  /**
   * Metoda zwraca wartość domyślną rabatu
   * @return
   */
  public Decimal getDefaultValue()
  {
    return defaultValue;
  }

  //---

  /**
   * Metoda zwraca identyfikator zewnętrzny rabatu
   * @return
   */
  public String getExternalId()
  {
    return externalId;
  }

  //---

  /**
   * Metoda zwraca nazwę rabatu
   * @return
   */
  public String getName()
  {
    return name;
  }

  //---

  @Override
  public int getId()
  {
    return discountDefinedId;
  }

  //---

  /**
   * Metoda zwraca przeznaczenie rabatu
   * @return
   */
  public DiscountPurpose getPurpose()
  {
    return purpose;
  }

  //---

  /**
   * Metoda zwraca typ rabatu
   * @return
   */
  public DiscountType getType()
  {
    return type;
  }

  //---

  /**
   * Metoda zwraca informację o tym czy rabat jest aktywny
   * @return
   */
  public boolean isActive()
  {
    return active;
  }

  //---

  @Override
  public void setId(int id)
  {
    discountDefinedId = id;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie informacji o tym czy rabat jest aktywny
   * @param active
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  //---

  @Override
  public ArrayList<NamedValue> toParams()
  {
    // Days become the 1-based numbers of the set flags, each followed by a semicolon. Flags at
    // indexes 0 and 2 give "1;3;", and no set flag gives an empty string.
    StringBuilder dayList = new StringBuilder("");
    for (int i = 0; i < dayFlags.length; i++)
      if (dayFlags[i])
      {
        dayList.append(i + 1);
        dayList.append(";");
      }
    // Hours are joined the same way, each entry followed by a semicolon, so ["a", "b"] gives
    // "a;b;".
    StringBuilder hourList = new StringBuilder("");
    for (String s : hours)
    {
      hourList.append(s);
      hourList.append(";");
    }
    ArrayList<NamedValue> result = new ArrayList<>();
    result.add(ValueFactory.createIntValue("DiscountDefinedId", discountDefinedId));
    // Booleans go out as 1 or 0 and the three enums as their integer codes; fromCode turns those
    // codes back into constants when the row is read.
    result.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
    result.add(ValueFactory.createIntValue("Type", type.getCode()));
    result.add(ValueFactory.createString("Name", name));
    result.add(ValueFactory.createIntValue("Purpose", purpose.getCode()));
    result.add(ValueFactory.createTimestamp("DateFrom", dateFrom));
    result.add(ValueFactory.createTimestamp("DateTo", dateTo));
    result.add(ValueFactory.createString("Days", dayList.toString()));
    result.add(ValueFactory.createString("Hours", hourList.toString()));
    result.add(ValueFactory.createNumber("DefaultValue", defaultValue));
    result.add(ValueFactory.createNumber("MaxValue", maxValue));
    result.add(ValueFactory.createIntValue("IsEditable", editable ? 1 : 0));
    result.add(ValueFactory.createIntValue("IsObligatory", obligatory ? 1 : 0));
    result.add(ValueFactory.createIntValue("IsPriceModify", priceModify ? 1 : 0));
    // RestrictionType has no getCode, so its private code field is read directly, which Java
    // allows inside the enclosing class.
    result.add(ValueFactory.createIntValue("RestrictionType", restrictionType.code));
    result.add(ValueFactory.createNumber("PurchaseValueFrom", purchaseValueFrom));
    result.add(ValueFactory.createNumber("PurchaseValueTo", purchaseValueTo));
    result.add(ValueFactory.createIntValue("ProductGroupId", productGroupId));
    result.add(ValueFactory.createString("ExternalId", externalId));
    // No Creation value is added: the insert fills that column with GETDATE(), and the update
    // leaves it unchanged.
    return result;
  }

  //---

  /**
   * Metoda umożliwia ustawienie wartości domyślnej rabatu
   * @param defaultValue
   */
  public void setDefaultValue(Decimal defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  //---

  /**
   * Metoda umożliwia zapisanie identyfikatora zewnętrznego rabatu
   * @param externalId
   */
  public void setExternalId(String externalId)
  {
    this.externalId = externalId;
  }

  //---

  /**
   * Metoda umożliwia ustawienie nazwy dla rabatu
   * @param name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  //---

  /**
   * Metoda odpowiada za zmianę przeznaczenia rabatu
   * @param purpose
   */
  public void setPurpose(DiscountPurpose purpose)
  {
    this.purpose = purpose;
  }

  //---

  /**
   * Metoda odpowiada za zmianę typu rabatu
   * @param type
   */
  public void setType(DiscountType type)
  {
    this.type = type;
  }

  //---

  /**
   * Metoda zwraca rabat zapisany jako struktura reguły
   * @param db
   * @return
   */
  public Struct toExportStruct(PosDatabase db)
  {
    // Only the name, default value, type, purpose, active flag, creation date and external id are
    // carried over. The dates, days, hours, limits and purchase range are not part of the exported
    // struct.
    MapStruct rule = new MapStruct();
    rule.putString("Nazwa", getName());
    // The rule type and priority are fixed constants. Number1 holds the default value, and Int1
    // and Int2 hold the type and purpose codes.
    rule.putInteger("Typ", 4000);
    rule.putDecimal("Number1", getDefaultValue().toBigDecimal());
    rule.putInteger("Int1", getType().getCode());
    rule.putInteger("Int2", getPurpose().getCode());
    rule.putInteger("Aktywny", isActive() ? 1 : 0);
    // The five related tables are always present but empty, each created to hold Struct rows.
    rule.putTable("RegulaTowar", new ArrayTable(Struct.FieldType.STRUCT));
    rule.putTable("RegulaParam", new ArrayTable(Struct.FieldType.STRUCT));
    rule.putTable("RegulaProg", new ArrayTable(Struct.FieldType.STRUCT));
    rule.putTable("RegulaAsort", new ArrayTable(Struct.FieldType.STRUCT));
    rule.putTable("RegulaAsortProg", new ArrayTable(Struct.FieldType.STRUCT));
    rule.putDate("Utworzono", getCreation().toDate());
    rule.putInteger("Priorytet", 0);
    // ExtRegulaId is added only for a non-null, non-empty external id, so a rule without one has
    // no such key at all.
    if (getExternalId() != null && !getExternalId().isEmpty())
      rule.putString("ExtRegulaId", getExternalId());
    return rule;
  }

  //---

  public enum DiscountType
  {
    DiscountPercent(1), DiscountValue(2);

    private int code;

    DiscountType(int code)
    {
      this.code = code;
    }

    //---

    static DiscountType fromCode(int code) throws Exception
    {
      // Linear search over values(). With no match, it throws an Exception carrying the code; for
      // example, fromCode(3) fails with message EDiscountDefinedType(3). It has package access, so
      // only code in app.catalog can call it.
      for (DiscountType val: DiscountType.values())
        if (val.code == code)
          return val;
      throw new Exception(String.format("EDiscountDefinedType(%s)", code));
    }

    //--

    public int getCode()
    {
      return code;
    }
  }

  //---

  public enum DiscountPurpose
  {
    Item(1), Receipt(2);

    private int code;

    DiscountPurpose(int code)
    {
      this.code = code;
    }

    //---

    static DiscountPurpose fromCode(int code) throws Exception
    {
      // Same search as DiscountType.fromCode. An unknown code fails with EDiscountDefinedPurpose
      // and the code.
      for (DiscountPurpose val: DiscountPurpose.values())
        if (val.code == code)
          return val;
      throw new Exception(String.format("EDiscountDefinedPurpose(%s)", code));
    }

    //--

    public int getCode()
    {
      return code;
    }
  }

  //---

  public enum RestrictionType
  {
    Warning(1), Blockade(2);

    private int code;

    RestrictionType(int code)
    {
      this.code = code;
    }

    //---

    static RestrictionType fromCode(int code) throws Exception
    {
      // Unknown codes throw an Exception named after the restriction type, so a row with any value
      // other than 1 or 2 cannot be loaded.
      for (RestrictionType val: RestrictionType.values())
        if (val.code == code)
          return val;
      throw new Exception(String.format("EDiscountDefinedRestrictionType(%s)", code));
    }
  }

}
