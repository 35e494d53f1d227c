/*
 * Static entry points that build Item and ItemSnapshot objects and apply the few changes a
 * snapshot allows after construction. The snapshot helpers downcast to ItemSnapshotImpl to reach
 * its package-private setters, so they work only on snapshots built by this package. Copies are
 * made either with duplicate or by a round trip through toProperties and the Struct-based
 * constructors.
 */
package item;

import java.util.ArrayList;
import java.util.UUID;

import item.Item.ItemSnapshot;
import item.Item.ItemSnapshot.ItemState;
import item.Item.ItemSnapshot.ItemType;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import decimal.Decimal;

public class ItemFactory {
  /**
   * Builds an OrderDocument from the properties; a UdrException from reading them passes through
   * to the caller.
   */
  public static Item createFromProperties(Struct properties) throws UdrException {
    return new OrderDocument(properties);
  }

  public static Item createItem(ArrayList<ItemSnapshot> subitems, int kitchenPrinterNumber, String printerInfo,
      String stationName, String receiptNumber, String customerName, Item.DocumentState documentState,
      CalendarDate documentTime, String openCloseInfo, int docNumber, int splitNumber, Identifier documentId,
      String createTime, Integer priority, boolean isServiceOrder) {
    return new OrderDocument(subitems, kitchenPrinterNumber, printerInfo, stationName, receiptNumber, customerName,
        documentState, documentTime, openCloseInfo, docNumber, splitNumber, documentId, createTime, priority,
        isServiceOrder);
  }

  /**
   * Passes every argument in order to the ItemSnapshotImpl constructor that also takes
   * dishByWeight; changed, changedOnlyGastroComment and partialDone start false.
   */
  public static ItemSnapshot createSnapshot(int itemId, boolean isFormulaItem, boolean isMelviLixItem,
      boolean isFirstMelviLixItem, Decimal quantity, String itemName, String abbrevName,
      String[] gastroComments, boolean storno, String stornoType, Decimal price, String description1,
      String description2, String description3, String description4, String description5,
      String melviLixName, UUID uuid, String parentUuid, int itemOrder, String commentsToItem,
      ItemState itemState, boolean finalized, String commentsToMelviLixItem, ItemType itemType,
      boolean dishByWeight, int[] kitchenPrinterNumbers, CalendarDate time) {
    return new ItemSnapshotImpl(itemId, isFormulaItem, isMelviLixItem, isFirstMelviLixItem, quantity,
        itemName, abbrevName, gastroComments, storno, stornoType, price, description1, description2,
        description3, description4, description5, melviLixName, uuid, parentUuid, itemOrder,
        commentsToItem, itemState, finalized, commentsToMelviLixItem, itemType, dishByWeight,
        kitchenPrinterNumbers, time);
  }

  public static ItemSnapshot createSnapshotFromProperties(Struct properties) {

    return new ItemSnapshotImpl(properties);
  }

  /**
   * Changes the given snapshot in place instead of returning a copy.
   */
  public static void applyStorno(ItemSnapshot item, boolean storno, String stornoType) {

    ItemSnapshotImpl item2 = (ItemSnapshotImpl) item;
    item2.setStorno(storno);
    item2.setStornoType(stornoType);
  }

  /**
   * duplicate already carries the source's changed flag, so the test only adds a mark when changed
   * is true: an unchanged source with changed false gives an unchanged copy, and true on either
   * side gives a changed one. The source keeps its own quantity.
   */
  public static ItemSnapshot copyWithQuantity(ItemSnapshot item, Decimal quantity, boolean changed) {
    ItemSnapshotImpl item2 = (ItemSnapshotImpl) item.duplicate();
    item2.setQuantity(quantity);
    if (item.isChanged() | changed) {
      item2.markChanged();
    }
    return item2;
  }

  /**
   * Rebuilds the item from item0's serialized properties rather than copying its fields.
   */
  public static Item copyFromItem(Item item0) throws UdrException {
    return createFromProperties(item0.toProperties());
  }

  /**
   * Edits a fresh property map from toProperties, so the passed snapshot stays untouched; the cast
   * holds because ItemSnapshotImpl.toProperties returns a MapStruct. The flag argument is written
   * under the IsChanged key, and every other field goes back through the Struct constructor's
   * parsing, so a null stornoType returns as the text "null".
   */
  public static ItemSnapshot withComments(ItemSnapshot itemSnapshot,
                                          String replaceComment,
                                          boolean changedOnlyGastroComment) {
    MapStruct struct = (MapStruct) itemSnapshot.toProperties();
    struct.putString("CommentsToItem", replaceComment);
    struct.putBoolean("IsChanged", changedOnlyGastroComment);
    return createSnapshotFromProperties(struct);
  }

  /**
   * Stores the value as given, without the "" or "null" to null normalization the constructors
   * apply.
   */
  public static void setParentUuid(ItemSnapshot destsub, String parentUuid) {
    ((ItemSnapshotImpl) destsub).setParentUuid(parentUuid);
  }

  /**
   * UUID.fromString throws IllegalArgumentException on malformed text and NullPointerException on
   * null.
   */
  public static void setUuidFromString(ItemSnapshot item, String uuid) {
    ((ItemSnapshotImpl) item).setUuid(UUID.fromString(uuid));
  }
}
