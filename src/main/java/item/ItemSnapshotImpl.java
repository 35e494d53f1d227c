/*
 * Holds one line item's data, mostly fixed at construction, built three ways: from explicit
 * fields, by copying another ItemSnapshot through its getters, or by parsing a Struct of named
 * properties. toProperties writes the fields under the same keys the Struct constructor reads, so
 * the two round-trip a snapshot, with defaults filling any optional key that is absent. duplicate
 * makes a new comments array and carries over the change and partial-done flags, which the field
 * constructors leave false, while the printer-number array is shared. Package-private setters and
 * mark methods let ItemFactory change quantity, storno state, UUIDs and the changed flag
 * afterwards.
 */
package item;

import java.util.UUID;

import item.Item.ItemSnapshot;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Implementierung des ItemSnapshot Interfaces.
 */
class ItemSnapshotImpl implements Item.ItemSnapshot {

  private final boolean formulaItem;
  private final boolean melviLixItem;
  private final boolean firstMelviLixItem;
  /**
   * Null only when a field or copy constructor receives null; the Struct constructor yields an
   * empty array, and toProperties omits the key when this is null.
   */
  private final String[] gastroComments;
  private final String melviLixName;
  private final String itemName;
  private final String abbrevName;
  private final String description1;
  private final String description2;
  private final String description3;
  private final String description4;
  private final String description5;
  private final int itemId;

  /**
   * The field constructor passes the value through Amounts.copyOf, whereas setQuantity and the
   * copy constructor keep the reference they are given.
   */
  private Decimal quantity;
  private boolean storno;
  private final Decimal price;
  private final String commentsToItem;
  /**
   * Null when absent; toProperties writes a null UUID as the text "null", which the Struct
   * constructor turns back into null.
   */
  private UUID uuid;
  /**
   * Each constructor turns "" and "null" into null, but setParentUuid stores its argument
   * unchanged.
   */
  private String parentUuid;
  /**
   * toProperties writes null as the text "null", and the Struct constructor reads that back as the
   * string "null", not as null.
   */
  private String stornoType;
  /**
   * Defaults to 999 when a Struct has no ItemOrder key.
   */
  private int itemOrder;
  private ItemState itemState;
  private boolean finalized;
  private String commentsToMelviLixItem;
  private ItemType itemType;
  /**
   * The field constructors never set this flag and the copy constructor does not copy it; only
   * markChanged, duplicate and the Struct constructor's IsChanged key make it true.
   */
  private boolean changed;
  private boolean changedOnlyGastroComment;
  /**
   * Left false by the field constructors; duplicate, the copy constructor and the IsPartialDone
   * key carry it over.
   */
  private boolean partialDone;
  private boolean dishByWeight;
  private int[] kitchenPrinterNumbers;
  /**
   * Stays null unless a source time exists; every constructor converts a given time through toDate
   * and DateUtils.fromDate rather than storing the object it receives.
   */
  private CalendarDate kitchenTime = null;

  /**
   * Delegates to the constructor below, then sets dishByWeight, which that constructor leaves
   * false.
   */
  ItemSnapshotImpl(
    int itemId,
    boolean formulaItem,
    boolean melviLixItem,
    boolean firstMelviLixItem,
    Decimal quantity,
    String itemName,
    String abbrevName,
    String[] gastroComments,
    boolean storno,
    String stornoType,
    Decimal price,
    String description1,
    String description2,
    String description3,
    String description4,
    String description5,
    String melviLixName,
    UUID uuid,
    String parentUuid,
    int itemOrder,
    String commentsToItem,
    ItemState itemState,
    boolean finalized,
    String commentsToMelviLixItem,
    ItemType itemType,
    boolean dishByWeight,
    int[] kitchenPrinterNumbers,
    CalendarDate kitchenTime) {

    this(
      itemId,
      formulaItem,
      melviLixItem,
      firstMelviLixItem,
      quantity,
      itemName,
      abbrevName,
      gastroComments,
      storno,
      stornoType,
      price,
      description1,
      description2,
      description3,
      description4,
      description5,
      melviLixName,
      uuid,
      parentUuid,
      itemOrder,
      commentsToItem,
      itemState,
      finalized,
      commentsToMelviLixItem,
      itemType,
      kitchenPrinterNumbers,
      kitchenTime);

    this.dishByWeight = dishByWeight;
  }

  /**
   * Leaves dishByWeight, changed, changedOnlyGastroComment and partialDone at false; callers that
   * need them set them afterwards, as duplicate does.
   */
  ItemSnapshotImpl(int itemId,
                   boolean formulaItem,
                   boolean melviLixItem,
                   boolean firstMelviLixItem,
                   Decimal quantity,
                   String itemName,
                   String abbrevName,
                   String[] gastroComments,
                   boolean storno,
                   String stornoType,
                   Decimal price,
                   String description1,
                   String description2,
                   String description3,
                   String description4,
                   String description5,
                   String melviLixName,
                   UUID uuid,
                   String parentUuid,
                   int itemOrder,
                   String commentsToItem,
                   ItemState itemState,
                   boolean finalized,
                   String commentsToMelviLixItem,
                   ItemType itemType,
                   int[] kitchenPrinterNumbers,
                   CalendarDate kitchenTime) {

    this.quantity = Amounts.copyOf(quantity);
    this.itemName = itemName;
    this.abbrevName = abbrevName;
    this.itemId = itemId;
    this.storno = storno;
    this.formulaItem = formulaItem;
    this.melviLixItem = melviLixItem;
    this.firstMelviLixItem = firstMelviLixItem;
    this.gastroComments = gastroComments;
    this.price = price;
    this.description1 = description1;
    this.description2 = description2;
    this.description3 = description3;
    this.description4 = description4;
    this.description5 = description5;
    this.melviLixName = melviLixName;
    this.uuid = uuid;
    this.parentUuid = parentUuid;
    this.stornoType = stornoType;
    this.itemOrder = itemOrder;
    this.commentsToItem = commentsToItem;

    // Both checks test the same value, since the field was just assigned from the parameter; an
    // empty or "null" parent id becomes null.
    if ("".equals(parentUuid) || "null".equals(this.parentUuid)) {
      this.parentUuid = null;
    }

    this.itemState = itemState;
    this.finalized = finalized;
    this.commentsToMelviLixItem = commentsToMelviLixItem;
    this.itemType = itemType;
    this.kitchenPrinterNumbers = kitchenPrinterNumbers;

    if (kitchenTime != null) {
      this.kitchenTime = DateUtils.fromDate(kitchenTime.toDate());
    }
  }


  /**
   * Shares the source's quantity, arrays and strings by reference and leaves changed false, while
   * the partial-done, dish-by-weight and gastro-comment-only flags are copied.
   */
  ItemSnapshotImpl(ItemSnapshot other) {

    this.quantity = other.getQuantity();
    this.itemName = other.getName();
    this.abbrevName = other.getAbbrevName();
    this.itemId = other.getItemId();
    this.storno = other.isStorno();
    this.formulaItem = other.isFormulaItem();
    this.melviLixItem = other.isMelviLixItem();
    this.firstMelviLixItem = other.isFirstMelviLixItem();
    this.gastroComments = other.getGastroComments();
    this.price = other.getPrice();
    this.description1 = other.getDescription1();
    this.description2 = other.getDescription2();
    this.description3 = other.getDescription3();
    this.description4 = other.getDescription4();
    this.description5 = other.getDescription5();
    this.melviLixName = other.getMelviLixName();
    this.uuid = other.getUuid();
    this.parentUuid = other.getParentUuid();
    this.stornoType = other.getStornoType();
    this.changedOnlyGastroComment = other.isChangedOnlyGastroComment();
    this.itemOrder = other.getItemOrder();
    this.commentsToItem = other.getCommentsToItem();

    // Here parentUuid is the field, already set from the source, so this normalizes the copy's own
    // parent id.
    if ("".equals(parentUuid) || "null".equals(parentUuid)) {
      parentUuid = null;
    }

    this.itemState = other.getItemState();
    this.finalized = other.isFinalized();
    this.commentsToMelviLixItem = other.getCommentsToMelviLixItem();
    this.itemType = other.getItemType();

    this.partialDone = other.isPartialDone();
    this.dishByWeight = other.isDishByWeight();
    this.kitchenPrinterNumbers = other.getKitchenPrinterNumbers();

    if (other.getKitchenTime() != null) {
      this.kitchenTime = DateUtils.fromDate(other.getKitchenTime().toDate());
    }
  }

  /**
   * ItemQuantity, ItemName, ItemId and ItemStorno are read without a hasField check and must be
   * present; every other key falls back to a default when missing.
   */
  ItemSnapshotImpl(Struct properties) {

    this.quantity = Amounts.fromDecimal(properties.getBigDecimal("ItemQuantity"));
    this.itemName = properties.getString("ItemName");
    // Without an ItemAbbrevName key the abbreviation repeats the full item name.
    this.abbrevName = properties.hasField("ItemAbbrevName") ? properties.getString("ItemAbbrevName") : itemName;
    this.itemId = properties.getInteger("ItemId");
    this.storno = properties.getBoolean("ItemStorno");

    // The hasField keys here and below start with a lowercase letter while toProperties writes
    // "IsFormulaItem" and "IsMelviLixItem", so whether these flags are read depends on how Struct
    // compares field names.
    if (properties.hasField("isFormulaItem")) {
      this.formulaItem = properties.getBoolean("IsFormulaItem");
    } else {
      this.formulaItem = false;
    }

    if (properties.hasField("isMelviLixItem")) {
      this.melviLixItem = properties.getBoolean("IsMelviLixItem");
    } else {
      this.melviLixItem = false;
    }

    if (properties.hasField("IsFirstMelviLixItem")) {
      this.firstMelviLixItem = properties.getBoolean("IsFirstMelviLixItem");
    } else {
      this.firstMelviLixItem = false;
    }

    if (properties.hasField("MelviLixName")) {
      this.melviLixName = properties.getString("MelviLixName");
    } else {
      this.melviLixName = "";
    }

    if (properties.hasField("GastroComments")) {
      Table gastroCommentsTable = properties.getTable("GastroComments");
      gastroComments = new String[gastroCommentsTable.getCount()];

      for (int i = 0; i < gastroComments.length; i++) {
        // Each row is cast to String, so a table holding other row types throws
        // ClassCastException.
        gastroComments[i] = (String) gastroCommentsTable.getRow(i);
      }
    } else {
      gastroComments = new String[0];
    }

    // A missing Price key reads as Amounts.ZERO.
    this.price = properties.hasField("Price") ? Amounts.fromDecimal(properties.getBigDecimal("Price")) : Amounts.ZERO;

    if (properties.hasField("Description1")) {
      this.description1 = properties.getString("Description1");
    } else {
      this.description1 = "";
    }

    if (properties.hasField("Description2")) {
      this.description2 = properties.getString("Description2");
    } else {
      this.description2 = "";
    }

    if (properties.hasField("Description3")) {
      this.description3 = properties.getString("Description3");
    } else {
      this.description3 = "";
    }

    if (properties.hasField("Description4")) {
      this.description4 = properties.getString("Description4");
    } else {
      this.description4 = "";
    }

    if (properties.hasField("Description5")) {
      this.description5 = properties.getString("Description5");
    } else {
      this.description5 = "";
    }

    // The text "null", as toProperties writes for a missing UUID, means no UUID; any other
    // malformed text makes UUID.fromString throw IllegalArgumentException out of the constructor.
    if (properties.hasField("UUID") && !properties.getString("UUID").equals("null")) {
      this.uuid = UUID.fromString(properties.getString("UUID"));
    } else {
      this.uuid = null;
    }

    if (properties.hasField("ParentUUID")) {
      // Stored verbatim here and normalized further down, so a "null" written by toProperties
      // comes back as null.
      this.parentUuid = properties.getString("ParentUUID");
    } else {
      this.parentUuid = null;
    }

    if (properties.hasField("StornoType")) {
      // Unlike ParentUUID, the text "null" is kept as is.
      this.stornoType = properties.getString("StornoType");
    } else {
      this.stornoType = null;
    }

    this.itemOrder = properties.hasField("ItemOrder") ? properties.getInteger("ItemOrder") : 999;

    if (properties.hasField("CommentsToItem")) {
      commentsToItem = properties.getString("CommentsToItem");
    } else {
      commentsToItem = "";
    }

    if ("".equals(parentUuid) || "null".equals(parentUuid)) {
      parentUuid = null;
    }

    this.itemState = ItemState.NONE;

    // An unknown or unparsable name falls back to NONE; for example, a stored value that matches
    // no constant makes valueOf throw IllegalArgumentException, which is caught.
    if (properties.hasField("ItemState")) {

      try {
        itemState = ItemState.valueOf(properties.getString("ItemState"));
      } catch (Exception e) {
        itemState = ItemState.NONE;
      }
    }

    if (properties.hasField("IsFinalized")) {
      finalized = properties.getBoolean("IsFinalized");
    } else {
      finalized = false;
    }

    if (properties.hasField("CommentsToMelviLixItem")) {
      commentsToMelviLixItem = properties.getString("CommentsToMelviLixItem");
    } else {
      commentsToMelviLixItem = "";
    }

    // Same fallback scheme as ItemState, ending at None for missing or unknown names.
    itemType = ItemType.None;

    if (properties.hasField("ItemType")) {

      try {
        itemType = ItemType.valueOf(properties.getString("ItemType"));
      } catch (Exception e) {
        itemType = ItemType.None;
      }
    }

    // ItemFactory.withComments relies on this key to carry its flag into the rebuilt snapshot.
    if (properties.hasField("IsChanged")) {
      changed = properties.getBoolean("IsChanged");
    } else {
      changed = false;
    }

    if (properties.hasField("IsChangedOnlyGastroComment")) {
      changedOnlyGastroComment = properties.getBoolean("IsChangedOnlyGastroComment");
    } else {
      changedOnlyGastroComment = false;
    }

    if (properties.hasField("IsPartialDone")) {
      partialDone = properties.getBoolean("IsPartialDone");
    } else {
      partialDone = false;
    }

    if (properties.hasField("IsDishByWeight")) {
      dishByWeight = properties.getBoolean("IsDishByWeight");
    } else {
      dishByWeight = false;
    }

    if (properties.hasField("KitchenPrinterNumberTab")) {
      Table printerNumberTable = properties.getTable("KitchenPrinterNumberTab");
      kitchenPrinterNumbers = new int[printerNumberTable.getCount()];

      for (int i = 0; i < kitchenPrinterNumbers.length; i++) {
        // Each row is cast to Integer and unboxed, so a null row throws NullPointerException and a
        // non-integer row ClassCastException.
        kitchenPrinterNumbers[i] = (Integer) printerNumberTable.getRow(i);
      }
    } else {
      kitchenPrinterNumbers = new int[0];
    }

    if (properties.hasField("ItemKitchenTime")) {

      // Any failure, Errors included, is swallowed and leaves kitchenTime null from its
      // initializer.
      try {
        kitchenTime = DateUtils.fromDate(properties.getDate("ItemKitchenTime"));
      } catch (Throwable e) {
        // do nothing
      }

    } else {
      kitchenTime = null;
    }
  }

  /**
   * One-way flag: nothing in this class clears it again; ItemFactory.copyWithQuantity calls it on
   * the copy.
   */
  void markChanged() {
    changed = true;
  }

  /**
   * One-way, like markChanged.
   */
  void markChangedOnlyGastroComment() {
    changedOnlyGastroComment = true;
  }

  @Override
  public boolean isChangedOnlyGastroComment() {
    return changedOnlyGastroComment;
  }

  @Override
  public Decimal getPrice() {
    return price;
  }

  @Override
  public int getItemId() {
    return itemId;
  }

  /**
   * Used by ItemFactory.setUuidFromString after it parses the text.
   */
  void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  void setParentUuid(String parentUuid) {
    this.parentUuid = parentUuid;
  }

  @Override
  public String getMelviLixName() {
    return melviLixName;
  }

  /**
   * Stores the reference directly, without the Amounts.copyOf the field constructor applies.
   */
  public void setQuantity(Decimal quantity) {
    this.quantity = quantity;
  }

  public void setStorno(boolean storno) {
    this.storno = storno;
  }

  @Override
  public ItemType getItemType() {
    return itemType;
  }

  @Override
  public int[] getKitchenPrinterNumbers() {
    // Returns the internal array itself, so changes made by a caller alter this snapshot and any
    // duplicate sharing it.
    return kitchenPrinterNumbers;
  }

  void setStornoType(String stornoType) {
    this.stornoType = stornoType;
  }

  @Override
  public boolean isStorno() {
    return storno;
  }

  @Override
  public String getStornoType() {
    return stornoType;
  }

  @Override
  public int getItemOrder() {
    return itemOrder;
  }

  @Override
  public boolean isFinalized() {
    return finalized;
  }

  @Override
  public String getCommentsToItem() {
    return commentsToItem;
  }

  @Override
  public boolean isChanged() {
    return changed;
  }

  @Override
  public String getName() {
    return itemName;
  }

  @Override
  public String getAbbrevName() {
    return abbrevName;
  }

  @Override
  public boolean isMelviLixItem() {
    return melviLixItem;
  }

  @Override
  public String[] getGastroComments() {
    // Returns the internal array; duplicate is the way to obtain a separate one.
    return gastroComments;
  }

  @Override
  public Decimal getQuantity() {
    return quantity;
  }

  /**
   * Writes every field under the keys the Struct constructor reads; quantity, price, itemState and
   * itemType are dereferenced, so they must be non-null here.
   */
  @Override
  public Struct toProperties() {
    MapStruct properties = new MapStruct();
    properties.putDecimal("ItemQuantity", quantity.toBigDecimal());
    properties.putString("ItemName", itemName);
    properties.putString("ItemAbbrevName", abbrevName);
    properties.putInteger("ItemId", itemId);
    properties.putBoolean("ItemStorno", storno);
    properties.putBoolean("IsFormulaItem", formulaItem);
    properties.putBoolean("IsMelviLixItem", melviLixItem);
    properties.putBoolean("IsFirstMelviLixItem", firstMelviLixItem);

    // A null array is left out entirely, which the Struct constructor reads back as an empty
    // array.
    if (gastroComments != null) {

      ArrayTable gastroCommentsTable = new ArrayTable(Struct.FieldType.STRING);

      for (int i = 0; i < gastroComments.length; i++) {

        // A failed add is printed and skipped, so the stored table can hold fewer rows than the
        // array.
        try {
          gastroCommentsTable.add(gastroComments[i]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      properties.putTable("GastroComments", gastroCommentsTable);
    }

    properties.putDecimal("Price", price.toBigDecimal());
    properties.putString("MelviLixName", melviLixName);
    properties.putString("Description1", description1);
    properties.putString("Description2", description2);
    properties.putString("Description3", description3);
    properties.putString("Description4", description4);
    properties.putString("Description5", description5);
    // String.valueOf turns a null into the text "null" for all three of these keys.
    properties.putString("UUID", String.valueOf(uuid));
    properties.putString("ParentUUID", String.valueOf(parentUuid));
    properties.putString("StornoType", String.valueOf(stornoType));
    properties.putInteger("ItemOrder", itemOrder);
    properties.putString("CommentsToItem", commentsToItem);
    properties.putString("ItemState", itemState.name());
    properties.putBoolean("IsFinalized", finalized);
    properties.putString("CommentsToMelviLixItem", commentsToMelviLixItem);
    properties.putString("ItemType", itemType.name());
    properties.putBoolean("IsChanged", changed);
    properties.putBoolean("IsChangedOnlyGastroComment", changedOnlyGastroComment);
    properties.putBoolean("IsPartialDone", partialDone);
    properties.putBoolean("IsDishByWeight", dishByWeight);



    if (kitchenPrinterNumbers != null) {
      ArrayTable printerNumbers = new ArrayTable(Struct.FieldType.INTEGER);

      for (int i = 0; i < kitchenPrinterNumbers.length; i++) {

        try {
          printerNumbers.add(kitchenPrinterNumbers[i]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      properties.putTable("KitchenPrinterNumberTab", printerNumbers);
    }

    // The key is omitted when there is no time, which reads back as null.
    if (kitchenTime != null) {
      properties.putDate("ItemKitchenTime", kitchenTime.toDate());
    }

    return properties;
  }

  /**
   * Copies the comments into a new array but passes the printer-number array and the other
   * references on; the constructor passes quantity through Amounts.copyOf and converts
   * kitchenTime.
   */
  @Override
  public ItemSnapshotImpl duplicate() {

    String[] gastroComments = null;

    if (this.gastroComments != null) {
      gastroComments = new String[this.gastroComments.length];

      for (int i = 0; i < this.gastroComments.length; i++) {
        gastroComments[i] = this.gastroComments[i];
      }
    }

    ItemSnapshotImpl itemSnapshotImpl = new ItemSnapshotImpl(
      itemId,
      formulaItem,
      melviLixItem,
      firstMelviLixItem,
      quantity,
      itemName,
      abbrevName,
      gastroComments,
      storno,
      stornoType,
      price,
      description1,
      description2,
      description3,
      description4,
      description5,
      melviLixName,
      uuid,
      parentUuid,
      itemOrder,
      commentsToItem,
      itemState,
      finalized,
      commentsToMelviLixItem,
      itemType,
      dishByWeight,
      kitchenPrinterNumbers,
      kitchenTime);

    // Set after construction because the constructor always leaves these flags false.
    itemSnapshotImpl.changed = this.changed;
    itemSnapshotImpl.changedOnlyGastroComment = this.changedOnlyGastroComment;
    itemSnapshotImpl.partialDone = this.partialDone;

    return itemSnapshotImpl;
  }

  @Override
  public String getDescription1() {
    return description1;
  }

  @Override
  public String getDescription2() {
    return description2;
  }

  @Override
  public String getDescription3() {
    return description3;
  }

  @Override
  public String getDescription4() {
    return description4;
  }

  @Override
  public String getDescription5() {
    return description5;
  }

  @Override
  public boolean isFormulaItem() {
    return formulaItem;
  }

  @Override
  public UUID getUuid() {
    return uuid;
  }

  @Override
  public String getParentUuid() {
    return parentUuid;
  }

  @Override
  public boolean isFirstMelviLixItem() {
    return firstMelviLixItem;
  }

  @Override
  public String getCommentsToMelviLixItem() {
    return commentsToMelviLixItem;
  }

  @Override
  public CalendarDate getKitchenTime() {
    return kitchenTime;
  }

  @Override
  public boolean isDishByWeight() {
    return dishByWeight;
  }

  @Override
  public String toString() {
    // Left-aligns the name, truncated to 15 characters, in a 15-wide column, then right-aligns the
    // quantity, formatted with pattern "0.000" and trimmed, in seven characters before the id and
    // flag details.
    return String.format(
      "%-15s x %7s (UUID: %s | ParentUUID: %s | ItemState: %s | IsChanged: %s | IsCommentChanged: %s | IsStorno: %s | StornoType: %s)",
      StringUtils.truncate(itemName, 15),
      quantity.format("0.000").trim(),
      uuid,
      parentUuid,
      itemState,
      changed,
      changedOnlyGastroComment,
      storno,
      stornoType);
  }

  @Override
  public ItemState getItemState() {
    return itemState;
  }

  @Override
  public boolean isPartialDone() {
    return partialDone;
  }
}
