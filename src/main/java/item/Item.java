/*
 * Declares an order-level item that groups ItemSnapshot lines, exposes kitchen, printing, storno,
 * seat and document-state flags, and serializes itself to a Struct through toProperties.
 * ItemSnapshot describes one line; ItemSnapshotImpl implements it, and ItemFactory builds both
 * kinds and copies them by round-tripping through their properties.
 */
package item;

import java.util.UUID;

import app.db.result.Identifier;
import app.db.result.Struct;
import app.rules.OrderType;
import datetime.CalendarDate;
import decimal.Decimal;

public interface Item {
  /**
   * Read and written through getDocumentState and setDocumentState; ItemFactory.createItem takes
   * one as the starting state.
   */
  enum DocumentState {
    DOC_OPEN,
    DOC_WRITE_NORMAL,
    DOC_CANCELED,
    DOC_RETURN,;
  }

  String getItemName();

  Item mergeWith(Item item);

  boolean isExpiredAt(long time);

  void setKitchenTime(CalendarDate kitchenTime);

  OrderType getProductInfo();

  boolean isCanceled();

  void setPrinted(boolean printed);

  void setChanged(boolean status);

  boolean isPrinted();

  int getSortOrder();

  boolean isWeighed();

  boolean isStornoed();

  void setStornoType(String stornoType);

  int getPrinterNumber();

  boolean isMelviLixItem();

  int getPriority();

  boolean isSuitableFor(Identifier id);

  Identifier getIdentifier();

  boolean isSubItem();

  boolean isFirstMelviLixItem();

  void setSortOrder(int sortOrder);

  Integer getOrderNumber();

  boolean isNew();

  void resetState();

  DocumentState getDocumentState();

  Decimal getQuantity();

  CalendarDate getKitchenTime();

  boolean isDeleted();

  /**
   * ItemFactory.copyFromItem passes this result straight to createFromProperties, so it has to
   * hold everything needed to rebuild the item.
   */
  Struct toProperties();

  boolean isChanged();

  String getDescription1();

  boolean isFormulaItem();

  String getDescription2();

  boolean isFinalized();

  void setParent(Item parent);

  boolean isVoided();

  ItemSnapshot[] getItems();

  String getDescription4();

  void setFinalized(boolean finalized);

  void setDocumentState(DocumentState state);

  void setNew(boolean isNew);

  String getDescription5();

  int getSeatNumber();

  String getComments();

  boolean isSameItem(Item modifiedItem);

  String getParentUuid();

  void clearChanges();

  String getDescriptionText();

  void setPartialDone(boolean partialDone);

  int getItemNumber();

  ItemSnapshot getItem(int index);

  /**
   * ItemSnapshotImpl is the implementation in this package, and ItemFactory's mutating helpers
   * cast to it, so a snapshot of any other class fails there with ClassCastException.
   */
  interface ItemSnapshot {
    boolean isChangedOnlyGastroComment();

    int[] getKitchenPrinterNumbers();

    boolean isDishByWeight();

    String getCommentsToItem();

    String getAbbrevName();

    ItemType getItemType();

    Decimal getQuantity();

    Decimal getPrice();

    Struct toProperties();

    boolean isChanged();

    UUID getUuid();

    String getDescription5();

    String getDescription4();

    String getDescription3();

    String getDescription2();

    String getCommentsToMelviLixItem();

    String getDescription1();

    boolean isFinalized();

    String getParentUuid();

    boolean isPartialDone();

    String getStornoType();

    boolean isFormulaItem();

    CalendarDate getKitchenTime();

    boolean isFirstMelviLixItem();

    ItemState getItemState();

    boolean isStorno();

    int getItemOrder();

    boolean isMelviLixItem();

    String[] getGastroComments();

    String getMelviLixName();

    /**
     * ItemFactory.copyWithQuantity casts the result to ItemSnapshotImpl before changing its
     * quantity.
     */
    ItemSnapshot duplicate();

    int getItemId();

    String getName();

    /**
     * ItemSnapshotImpl stores the constant's name() and parses it back with valueOf, falling back
     * to NONE on an unknown name, so renaming a constant changes how stored data reads back.
     */
    enum ItemState {
      NONE,
      ITEM_WRITE_NORMAL;
    }

    /**
     * Stored and parsed by name the same way as ItemState, with None as the fallback.
     */
    enum ItemType {
      None,
      Product,
      MelviLixName,
      Package;
    }
  }
}
