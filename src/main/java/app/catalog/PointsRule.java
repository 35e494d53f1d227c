/*
 * Represents one points rule as a database row made of generic slots: two dates, five decimals,
 * five integers and two strings, beside the name, type, flags and audit dates. The Struct
 * constructor fills those slots from a row, and toParams returns them as named values for the
 * INSERT and UPDATE text built here. The conditions, rewards, targets and ranges lists and the
 * parent record exist only in memory. No constructor, SQL string or parameter list here reads or
 * writes them, so they are filled through the setters.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.loyalty.ImportRecord;
import app.loyalty.IndexedItem;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.HashMap;

public class PointsRule
    implements Cloneable, SqlRecord
{
  /**
   * This is a primitive int, so an unsaved rule has id 0. setId and setRuleId both write this
   * field.
   */
  private int ruleId;
  private String name;
  private int type;
  private CalendarDate date1;
  private CalendarDate date2;
  /**
   * Decimal slots are objects, so a missing value stays null instead of becoming zero.
   */
  private Decimal number1;
  private Decimal number2;
  private Decimal number3;
  private Decimal number4;
  private Decimal number5;
  /**
   * Integer slots are boxed for the same reason. They are sent with createIntegerValue, while the
   * primitive type and ruleId use createIntValue.
   */
  private Integer int1;
  private Integer int2;
  private Integer int3;
  private Integer int4;
  private Integer int5;
  /**
   * This is true only when the IsActive column equals 1, and it is written back as 1 or 0.
   */
  private boolean active;
  private String externalId;
  /**
   * Creation is sent on update but replaced by GETDATE() on insert. lastUpdate is read from the
   * row but never sent, because both SQL strings set LastUpdate to GETDATE().
   */
  private CalendarDate creation;
  private CalendarDate lastUpdate;
  private Integer branch;
  private Integer priority;
  private Integer cardType;
  private String str1;
  private String str2;

  // --

  private ArrayList<PointsRuleProduct> conditions;
  /**
   * Like conditions above, rewards, targets and ranges start as empty lists in both constructors.
   * The setters replace the whole list, so passing null to one makes the matching getter return
   * null.
   */
  private ArrayList<PointsRuleProductCode> rewards;
  private ArrayList<IndexedItem> targets;


  private ArrayList<PointsRuleParam> ranges;
  /**
   * The parent import record is set only through setParent; both constructors leave it null.
   */
  private ImportRecord parent;

  //--

  public PointsRule()
  {
    // Every scalar starts as null, 0 or false, so a new rule has no name, dates or amounts until
    // the setters run.
    this.ruleId = 0;
    this.name = null;
    this.type = 0;
    this.date1 = null;
    this.date2 = null;
    this.number1 = null;
    this.number2 = null;
    this.number3 = null;
    this.number4 = null;
    this.number5 = null;
    this.int1 = null;
    this.int2 = null;
    this.int3 = null;
    this.int4 = null;
    this.int5 = null;
    this.active = false;
    this.externalId = null;
    this.creation = null;
    this.lastUpdate = null;
    this.branch = null;
    this.priority = null;
    this.cardType = null;
    this.str1 = null;
    this.str2 = null;

    this.conditions = new ArrayList<PointsRuleProduct>();
    this.rewards = new ArrayList<PointsRuleProductCode>();
    this.targets = new ArrayList<IndexedItem>();


    this.ranges = new ArrayList<PointsRuleParam>();
    this.parent = null;
  }

  // --

  public PointsRule(Struct sourceRecord)
  {
    // The same defaults as the no-argument constructor are set first, so every field not read
    // below still has a defined value. The collections stay empty and are not read from the row.
    this.ruleId = 0;
    this.name = null;
    this.type = 0;
    this.date1 = null;
    this.date2 = null;
    this.number1 = null;
    this.number2 = null;
    this.number3 = null;
    this.number4 = null;
    this.number5 = null;
    this.int1 = null;
    this.int2 = null;
    this.int3 = null;
    this.int4 = null;
    this.int5 = null;
    this.active = false;
    this.externalId = null;
    this.creation = null;
    this.lastUpdate = null;
    this.branch = null;
    this.priority = null;
    this.cardType = null;
    this.str1 = null;
    this.str2 = null;

    this.conditions = new ArrayList<PointsRuleProduct>();
    this.rewards = new ArrayList<PointsRuleProductCode>();
    this.targets = new ArrayList<IndexedItem>();

    this.ranges = new ArrayList<PointsRuleParam>();
    this.parent = null;

    // getInteger is compared with null on the next line, so it returns a boxed value. RuleId and
    // Type are unboxed into int fields, so a null in either column throws NullPointerException.
    this.ruleId = sourceRecord.getInteger("RuleId");
    // IsActive is null-checked before the comparison. Null, 0, or any other value besides 1, such
    // as 2, leaves the rule inactive.
    this.active = (sourceRecord.getInteger("IsActive") != null && sourceRecord.getInteger("IsActive") == 1);
    this.name = sourceRecord.getString("Name");
    // Priority, CardType and Branch stay null when their column is null, because these fields are
    // Integer.
    this.priority = sourceRecord.getInteger("Priority");
    this.cardType = sourceRecord.getInteger("CardType");
    this.type = sourceRecord.getInteger("Type");
    this.branch = sourceRecord.getInteger("Branch");

    this.int1 = sourceRecord.getInteger("Int1");
    this.int2 = sourceRecord.getInteger("Int2");
    this.int3 = sourceRecord.getInteger("Int3");
    this.int4 = sourceRecord.getInteger("Int4");
    this.int5 = sourceRecord.getInteger("Int5");

    // Each decimal is converted and passed through roundHalfUp(4) only when present. A null column
    // leaves the slot null, so fromDecimal never receives null here.
    if (sourceRecord.getBigDecimal("Number1") != null)
      this.number1 = Amounts.fromDecimal(sourceRecord.getBigDecimal("Number1")).roundHalfUp(4);
    if (sourceRecord.getBigDecimal("Number2") != null)
      this.number2 = Amounts.fromDecimal(sourceRecord.getBigDecimal("Number2")).roundHalfUp(4);
    if (sourceRecord.getBigDecimal("Number3") != null)
      this.number3 = Amounts.fromDecimal(sourceRecord.getBigDecimal("Number3")).roundHalfUp(4);
    if (sourceRecord.getBigDecimal("Number4") != null)
      this.number4 = Amounts.fromDecimal(sourceRecord.getBigDecimal("Number4")).roundHalfUp(4);
    if (sourceRecord.getBigDecimal("Number5") != null)
      this.number5 = Amounts.fromDecimal(sourceRecord.getBigDecimal("Number5")).roundHalfUp(4);
    this.str1 = sourceRecord.getString("Str1");
    this.str2 = sourceRecord.getString("Str2");

    // Date1 and Date2 are optional and stay null when absent. Creation and LastUpdate below are
    // converted with no such check.
    if (sourceRecord.getDate("Date1") != null)
      this.date1 = DateUtils.fromDate(sourceRecord.getDate("Date1"));
    if (sourceRecord.getDate("Date2") != null)
      this.date2 = DateUtils.fromDate(sourceRecord.getDate("Date2"));
    this.creation = DateUtils.fromDate(sourceRecord.getDate("Creation"));
    this.lastUpdate = DateUtils.fromDate(sourceRecord.getDate("LastUpdate"));
    this.externalId = sourceRecord.getString("ExternalId");
  }

  //--

  public static HashMap<String,Struct.FieldType> fieldTypes()
  {
    // Gives the name and type of each of the 24 columns the Struct constructor reads. IsActive is
    // typed INTEGER, matching the getInteger read and the 1 or 0 written by toParams.
    HashMap<String,Struct.FieldType> result = new HashMap<String,Struct.FieldType>();
    result.put("RuleId", Struct.FieldType.INTEGER);
    result.put("Type", Struct.FieldType.INTEGER);
    result.put("Name", Struct.FieldType.STRING);
    result.put("Date1", Struct.FieldType.DATE);
    result.put("Date2", Struct.FieldType.DATE);
    result.put("Number1", Struct.FieldType.BIGDECIMAL);
    result.put("Number2", Struct.FieldType.BIGDECIMAL);
    result.put("Number3", Struct.FieldType.BIGDECIMAL);
    result.put("Number4", Struct.FieldType.BIGDECIMAL);
    result.put("Number5", Struct.FieldType.BIGDECIMAL);
    result.put("Int1", Struct.FieldType.INTEGER);
    result.put("Int2", Struct.FieldType.INTEGER);
    result.put("Int3", Struct.FieldType.INTEGER);
    result.put("Int4", Struct.FieldType.INTEGER);
    result.put("Int5", Struct.FieldType.INTEGER);
    result.put("IsActive", Struct.FieldType.INTEGER);
    result.put("ExternalId", Struct.FieldType.STRING);
    result.put("Creation", Struct.FieldType.DATE);
    result.put("LastUpdate", Struct.FieldType.DATE);
    result.put("Branch", Struct.FieldType.INTEGER);
    result.put("Priority", Struct.FieldType.INTEGER);
    result.put("CardType", Struct.FieldType.INTEGER);
    result.put("Str1", Struct.FieldType.STRING);
    result.put("Str2", Struct.FieldType.STRING);
    return result;
  }

  //--

  @Override
  public PointsRule clone()
  {
    PointsRule result = null;
    try
    {
      // Object.clone copies fields shallowly. The clone shares the four lists, the parent record,
      // and the date and decimal objects, so adding to a list on one also changes the other. The
      // catch branch, which returns null, is not reached because the class implements Cloneable.
      result = (PointsRule) super.clone();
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
    // RuleId is never in the column list, whatever includeExplicitId says. Creation and LastUpdate
    // take GETDATE(), so the :RuleId and :Creation values from toParams are not used on insert.
    // Columns and placeholders line up by position, so a new column must go at the same place in
    // both lists.
    return "INSERT INTO PointsRule (Name, Type, Date1, Date2, Number1, Number2, Number3, Number4, Int1, Int2, Int3, Int4, Int5, IsActive, ExternalId, Creation, LastUpdate, Branch, Priority, CardType, Str1, Str2, Number5) " +
           "VALUES (:Name, :Type, :Date1, :Date2, :Number1, :Number2, :Number3, :Number4, :Int1, :Int2, :Int3, :Int4, :Int5, :IsActive, :ExternalId, GETDATE(), GETDATE(), :Branch, :Priority, :CardType, :Str1, :Str2, :Number5) ";
  }

  //---

  @Override
  public String buildUpdateSql()
  {
    // Unlike the insert, this writes Creation from the :Creation value, so the stored creation
    // date follows the field. LastUpdate always becomes GETDATE(), and the row is chosen by
    // :RuleId.
    return "UPDATE PointsRule SET Name = :Name, Type = :Type, Date1 = :Date1, Date2 = :Date2, Number1 = :Number1, Number2 = :Number2, Number3 = :Number3, Number4 = :Number4, Int1 = :Int1, Int2 = :Int2, Int3 = :Int3, Int4 = :Int4, Int5 = :Int5, IsActive = :IsActive, ExternalId = :ExternalId, Creation = :Creation, LastUpdate = GETDATE(), Branch = :Branch, Priority = :Priority, CardType = :CardType, Str1 = :Str1, Str2 = :Str2, Number5 = :Number5 " +
           "WHERE RuleId = :RuleId ";
  }

  //--

  public ArrayList<IndexedItem> getTargets()
  {
    // Returns the live list, not a copy. Callers that add or remove targets change this rule and
    // any shallow clone that shares the list.
    return targets;
  }

  //--

  public ArrayList<PointsRuleProductCode> getRewards()
  {
    return rewards;
  }

  //--

  public ArrayList<PointsRuleProduct> getConditions()
  {
    return conditions;
  }

  //--

  public int getRuleId()
  {
    return ruleId;
  }

  //--

  public String getStr1()
  {
    return str1;
  }

  //--

  public String getStr2()
  {
    return str2;
  }

  //--

  public int getType()
  {
    return type;
  }

  //---


  /**
   * Metoda zwraca informację o aktywności reguły
   * @return
   */
  public boolean isActive()
  {
    return active;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie aktywności reguły
   * @param active
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości pola Branch
   * @param branch
   */
  public void setBranch(Integer branch)
  {
    this.branch = branch;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie typu karty
   * @param cardType
   */
  public void setCardType(Integer cardType)
  {
    this.cardType = cardType;
  }

  //---

  /**
   * Metoda odpowiada za zapisanie daty utworzenia reguły
   * @param creation
   */
  public void setCreation(CalendarDate creation)
  {
    this.creation = creation;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie pierwszej daty reguły
   * @param date1
   */
  public void setDate1(CalendarDate date1)
  {
    this.date1 = date1;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie drugiej daty reguły
   * @param date2
   */
  public void setDate2(CalendarDate date2)
  {
    this.date2 = date2;
  }

  //---

  /**
   * Metoda odpowiada za zachowanie identyfikatora zewnętrznego reguły
   * @param externalId
   */
  public void setExternalId(String externalId)
  {
    this.externalId = externalId;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie rekordu nadrzędnego
   * @param parent
   */
  public void setParent(ImportRecord parent)
  {
    this.parent = parent;
  }

  //---

  /**
   * Metoda umożliwia ustawienia wartości pola Int1
   * @param int1
   */
  public void setInt1(Integer int1)
  {
    this.int1 = int1;
  }

  //---

  /**
   * Metoda umożliwia ustawienia wartości pola Int2
   * @param int2
   */
  public void setInt2(Integer int2)
  {
    this.int2 = int2;
  }

  //---

  /**
   * Metoda umożliwia ustawienia wartości pola Int3
   * @param int3
   */
  public void setInt3(Integer int3)
  {
    this.int3 = int3;
  }

  //---

  /**
   * Metoda umożliwia ustawienia wartości pola Int4
   * @param int4
   */
  public void setInt4(Integer int4)
  {
    this.int4 = int4;
  }

  //---

  /**
   * Metoda umożliwia ustawienie wartości pola Int5
   * @param int5
   */
  public void setInt5(Integer int5)
  {
    this.int5 = int5;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie daty ostatniego uaktualnienia
   * @param lastUpdate
   */
  public void setLastUpdate(CalendarDate lastUpdate)
  {
    this.lastUpdate = lastUpdate;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie nazwy reguły
   * @param name
   */
  public void setName(String name)
  {
    this.name = name;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości liczbowej
   * @param number1
   */
  public void setNumber1(Decimal number1)
  {
    // Stores the value as given, without the roundHalfUp(4) that the Struct constructor applies to
    // Number1 through Number5.
    this.number1 = number1;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości liczbowej
   * @param number2
   */
  public void setNumber2(Decimal number2)
  {
    this.number2 = number2;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości liczbowej
   * @param number3
   */
  public void setNumber3(Decimal number3)
  {
    this.number3 = number3;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości liczbowej
   * @param number4
   */
  public void setNumber4(Decimal number4)
  {
    this.number4 = number4;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie wartości liczbowej
   * @param number5
   */
  public void setNumber5(Decimal number5)
  {
    this.number5 = number5;
  }

  //---

  /**
   * Metoda odpowiada za zapisanie zakresu reguły
   * @param ranges
   */
  public void setRanges(ArrayList<PointsRuleParam> ranges)
  {
    // Stores the given list itself. Later changes the caller makes to it show through getRanges,
    // and null is kept as is.
    this.ranges = ranges;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie priorytetu reguły
   * @param priority
   */
  public void setPriority(Integer priority)
  {
    this.priority = priority;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie celów reguły
   * @param targets
   */
  public void setTargets(ArrayList<IndexedItem> targets)
  {
    this.targets = targets;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie nagród reguły
   * @param rewards
   */
  public void setRewards(ArrayList<PointsRuleProductCode> rewards)
  {
    this.rewards = rewards;
  }

  //--

  public void setConditions(ArrayList<PointsRuleProduct> conditions)
  {
    this.conditions = conditions;
  }

  //--

  public void setRuleId(int ruleId)
  {
    // Writes the same field as setId.
    this.ruleId = ruleId;
  }

  //--

  public void setStr1(String str1)
  {
    this.str1 = str1;
  }

  //--

  public void setStr2(String str2)
  {
    this.str2 = str2;
  }

  //---

  /**
   * Metoda odpowiada za ustawienie typu
   * @param type
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * Returns the boxed value, which is null when the Int2 column was null or the value was never
   * set.
   */
  public Integer getInt2()
  {
    return int2;
  }


  //---

  /**
   * Metoda zwraca typ karty
   * @return
   */
  public Integer getCardType()
  {
    return cardType;
  }

  //---

  /**
   * Metoda zwraca daty utworzenia reguły
   * @return
   */
  public CalendarDate getCreation()
  {
    return creation;
  }

  //---

  /**
   * Metoda zwraca pierwszą datę reguły
   * @return
   */
  public CalendarDate getDate1()
  {
    return date1;
  }

  //---

  /**
   * Metoda zwraca drugą datę reguły
   * @return
   */
  public CalendarDate getDate2()
  {
    return date2;
  }

  //---

  /**
   * Metoda zwraca identyfikator zewnętrzny reguły
   * @return
   */
  public String getExternalId()
  {
    return externalId;
  }

  //--

  /**
   * Metoda zwraca rekord nadrzędny
   * @return
   */
  public ImportRecord getParent()
  {
    return parent;
  }

  //---

  /**
   * Metoda zwraca wartość pole Int1
   *
   * @return
   */
  public Integer getInt1()
  {
    return int1;
  }

  //---

  @Override
  public int getId()
  {
    // Same value as getRuleId, exposed through the SqlRecord interface.
    return ruleId;
  }

  //---

  @Override
  public void setId(int id)
  {
    this.ruleId = id;
  }

  //---

  @Override
  public ArrayList<NamedValue> toParams()
  {
    // Builds one named value for each of the 23 placeholders in the UPDATE text. The insert uses
    // all of them except RuleId and Creation, and the collections and parent are never sent.
    ArrayList<NamedValue> result = new ArrayList<>();
    result.add(ValueFactory.createIntValue("RuleId", ruleId));
    result.add(ValueFactory.createString("Name", name));


    result.add(ValueFactory.createIntValue("Type", type));
    result.add(ValueFactory.createTimestamp("Date1", date1));
    result.add(ValueFactory.createTimestamp("Date2", date2));
    result.add(ValueFactory.createNumber("Number1", number1));
    result.add(ValueFactory.createNumber("Number2", number2));
    result.add(ValueFactory.createNumber("Number3", number3));
    result.add(ValueFactory.createNumber("Number4", number4));
    // The Int slots, Branch, Priority and CardType are boxed and may be null, so they use
    // createIntegerValue. The primitive ruleId, type and active use createIntValue.
    result.add(ValueFactory.createIntegerValue("Int1", int1));
    result.add(ValueFactory.createIntegerValue("Int2", int2));
    result.add(ValueFactory.createIntegerValue("Int3", int3));
    result.add(ValueFactory.createIntegerValue("Int4", int4));
    result.add(ValueFactory.createIntegerValue("Int5", int5));
    result.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
    result.add(ValueFactory.createString("ExternalId", externalId));
    result.add(ValueFactory.createTimestamp("Creation", creation));
    result.add(ValueFactory.createIntegerValue("Branch", branch));
    result.add(ValueFactory.createIntegerValue("Priority", priority));
    result.add(ValueFactory.createIntegerValue("CardType", cardType));
    result.add(ValueFactory.createString("Str1", str1));
    result.add(ValueFactory.createString("Str2", str2));
    result.add(ValueFactory.createNumber("Number5", number5));

    return result;
  }
  public Integer getInt3()
  {
    return int3;
  }

  public Integer getInt4()
  {
    return int4;
  }

  public Integer getInt5()
  {
    return int5;
  }

  //---

  /**
   * Metoda zwraca datę ostatniego uaktualnienia
   * @return
   */
  public CalendarDate getLastUpdate()
  {
    return lastUpdate;
  }

  //---

  /**
   * Metoda zwraca nazwę reguły
   * @return
   */
  public String getName()
  {
    return name;
  }

  //---

  /**
   * Metoda zwraca wartość liczbową
   * @return
   */
  public Decimal getNumber1()
  {
    return number1;
  }

  //---

  /**
   * Metoda zwraca wartość liczbową
   * @return
   */
  public Decimal getNumber2()
  {
    return number2;
  }

  //---

  /**
   * Metoda zwraca wartość liczbową
   * @return
   */
  public Decimal getNumber3()
  {
    return number3;
  }

  //---

  /**
   * Metoda zwraca wartość liczbową
   * @return
   */
  public Decimal getNumber4()
  {
    return number4;
  }

  //---

  /**
   * Metoda zwraca zakresy reguły
   * @return
   */
  public ArrayList<PointsRuleParam> getRanges()
  {
    // Returns the live ranges list, or whatever setRanges last stored, including null.
    return ranges;
  }

  //---

  /**
   * Metoda zwraca priorytet reguły
   * @return
   */
  public Integer getPriority()
  {
    return priority;
  }
}
