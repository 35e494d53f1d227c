/*
 * Holds one kitchen order document: a header (order numbers, user, table, state flags, kitchen
 * comment) plus two lists of ItemSnapshotImpl lines. One list holds the current lines and the
 * other the lines already done; formula sub-lines sit directly after their head line. A document
 * is built from explicit values or from a Struct record, and toProperties writes it back into a
 * MapStruct. mergeWith compares this document with another and returns a new document with only
 * the changed lines; setParent folds another document's lines into this one in place, subtracting
 * done quantities; isSameItem reports whether another document brings nothing new. Lines are
 * matched by uuid, or by a non-null parent uuid other than the text "null", and many Item
 * accessors map onto header fields as noted at each one.
 */
package item;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordFieldReader;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.rules.OrderType;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * State is split between the fields here and those at the end of the class; Java runs every field
 * initializer before each constructor body, so defaults such as quantity ONE and
 * printChangesAfterWeightUpdate true hold unless a constructor overwrites them.
 */
class OrderDocument implements Item {

  private static char[] symbols = new String("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz !@#$%^&*()_-=+[{]};:',<.>/?\\|`~")
      .toCharArray();
  private String name = "";
  private CalendarDate lastUpdate = null;
  private Decimal quantity = Amounts.ONE;
  /**
   * Set to true by resetState and written as isChanged by toProperties; neither constructor reads
   * it from input.
   */
  private boolean changed = false;
  /**
   * Written by mergeWith, setParent and setChanged, and read back through isMelviLixItem and
   * toString.
   */
  private boolean kitchenCommentChanged = false;
  private Integer receiptContainerId = null;
  private boolean orderDisplaySerialized = false;
  /**
   * Read by isFinalized and set by setFinalized.
   */
  private boolean printed = false;
  private String deliveryDriverName = null;
  /**
   * Returned by isCanceled and set by setPartialDone; when false, merging keeps existing
   * quantities of dish-by-weight lines and isSameItem tolerates their quantity differences.
   */
  private boolean printChangesAfterWeightUpdate = true;
  private boolean marked = false;
  private OrderType diningOption = null;
  private boolean done = false;

  /**
   * Wraps each snapshot in a new ItemSnapshotImpl and starts with an empty done list; posno is
   * stored in kasaId and seatno in posNo. docDayCounter and lastUpdate stay null, so getSortOrder
   * returns -1 until setSortOrder is called.
   */
  OrderDocument(ArrayList<ItemSnapshot> items, int documentId, final String fullPosOrderNo, final String orderNo,
      String userName, String gastroTableNo,
      DocumentState documentState, CalendarDate creation, String name,
      int posno, int seatno, Identifier kitchenDisplay, String kitchenComment,
      Integer receiptContainerId, boolean orderDisplaySerialized) {
    this.userName = userName;
    tableNo = gastroTableNo;
    this.fullPosOrderNo = fullPosOrderNo;
    this.orderNo = orderNo;
    printerNumber = documentId;
    this.creation = creation;
    // A null name is stored as the empty string.
    this.name = name != null ? name : "";
    kasaId = posno;
    posNo = seatno;
    dokId = kitchenDisplay;
    sendError = false;
    quantity = Amounts.ONE;
    // Runs after the plain assignments because it derives closed, returned and deleted from the
    // state.
    setDocumentState(documentState);
    this.items = new ArrayList<ItemSnapshotImpl>();
    for (int i = 0; i < items.size(); ++i) {
      this.items.add(new ItemSnapshotImpl(items.get(i)));
    }
    itemsDone = new ArrayList<ItemSnapshotImpl>();
    this.kitchenComment = kitchenComment;
    this.receiptContainerId = receiptContainerId;
    this.orderDisplaySerialized = orderDisplaySerialized;
  }

  /**
   * Keys such as creation, name, kasaid, dokid, printerNumber, SendError, isClose, isReturn,
   * isDeleted, quantity, status, Items and ItemsDone are read without hasField checks; the
   * optional keys below fall back to defaults when absent.
   */
  OrderDocument(Struct properties) throws UdrException {
    userName = RecordFieldReader.getString(properties, "UserName");
    tableNo = RecordFieldReader.getString(properties, "GastroTableNo");

    if (properties.hasField("fullPosOrderNo")) {
      fullPosOrderNo = properties.getString("fullPosOrderNo");
    }
    if (properties.hasField("orderNo")) {
      orderNo = properties.getString("orderNo");
    }
    creation = DateUtils.fromDate(properties.getDate("creation"));
    if (properties.hasField("lastUpdate")) {
      lastUpdate = DateUtils.fromDate(properties.getDate("lastUpdate"));
    }
    name = properties.getString("name");
    kasaId = properties.getInteger("kasaid");
    // A record without posno uses kasaid for both numbers.
    posNo = properties.hasField("posno") ? properties.getInteger("posno") : kasaId;
    dokId = properties.getIdentifier("dokid");
    printerNumber = properties.getInteger("printerNumber");
    sendError = properties.getBoolean("SendError");
    closed = properties.getBoolean("isClose");
    returned = properties.getBoolean("isReturn");
    deleted = properties.getBoolean("isDeleted");
    quantity = Amounts.fromDecimal(properties.getBigDecimal("quantity"));
    // status must hold the exact name of a DocumentState constant, or valueOf throws
    // IllegalArgumentException; unlike the other constructor, closed, returned and deleted come
    // from their own keys rather than from setDocumentState.
    status = DocumentState.valueOf(properties.getString("status"));
    // -1 stands for a missing or null counter, matching what getSortOrder returns for null.
    docDayCounter = properties.hasField("docDayCounter") && properties.getInteger("docDayCounter") != null
        ? properties.getInteger("docDayCounter") : -1;

    items = new ArrayList<ItemSnapshotImpl>();
    Table itemsTable = properties.getTable("Items");
    for (int i = 0; i < itemsTable.getCount(); i++) {
      Struct obj = (Struct) itemsTable.getRow(i);
      ItemSnapshotImpl item = new ItemSnapshotImpl(obj);

      // Formula lines are dropped only when printFormulaItem is present and false; every
      // non-formula line, and every line of a record without that key, is kept.
      if ((!properties.hasField("printFormulaItem") || !item.isFormulaItem() || properties.getBoolean("printFormulaItem"))) {
        items.add(item);
      }
    }
    itemsDone = new ArrayList<ItemSnapshotImpl>();
    Table itemsDoneTable = properties.getTable("ItemsDone");
    for (int i = 0; i < itemsDoneTable.getCount(); i++) {
      Struct obj = (Struct) itemsDoneTable.getRow(i);
      ItemSnapshotImpl item = new ItemSnapshotImpl(obj);
      itemsDone.add(item);
    }
    // An absent, null or empty KitchenComment all become the empty string.
    kitchenComment = properties.hasField("KitchenComment") && properties.getString("KitchenComment") != null
        && properties.getString("KitchenComment").length() > 0 ? properties.getString("KitchenComment") : "";
    if (properties.hasField("IsAllowedReadByKitchenScreen")) {
      allowedReadByKitchenScreen = properties.getBoolean("IsAllowedReadByKitchenScreen");
    } else {
      allowedReadByKitchenScreen = false;
    }
    if (properties.hasField("locIsAllowedOrderDisplay")) {
      allowedOrderDisplay = properties.getBoolean("locIsAllowedOrderDisplay");
    } else {
      allowedOrderDisplay = false;
    }
    if (properties.hasField("LeavePrintingOrderIfNotChanged")) {
      leavePrintingOrderIfNotChanged = properties.getBoolean("LeavePrintingOrderIfNotChanged");
    } else {
      leavePrintingOrderIfNotChanged = false;
    }
    if (properties.hasField("ReceiptContainerId")) {
      receiptContainerId = properties.getInteger("ReceiptContainerId");
    }
    if (properties.hasField("isOrderDisplaySerialized")) {
      orderDisplaySerialized = properties.getBoolean("isOrderDisplaySerialized");
    } else {
      orderDisplaySerialized = false;
    }
    if (properties.hasField("DeliveryDriverName")) {
      deliveryDriverName = properties.getString("DeliveryDriverName");
    }
    // When the key is absent the field keeps its default of true.
    if (properties.hasField("PrintChangesAfterWeightUpdate")) {
      printChangesAfterWeightUpdate = properties.getBoolean("PrintChangesAfterWeightUpdate");
    }
    // The stored integer code goes through fromCode; toProperties writes it back with getCode.
    if (properties.hasField("DiningOption")) {
      diningOption = OrderType.fromCode(properties.getInteger("DiningOption"));
    }
    if (properties.hasField("IsDone")) {
      done = properties.getBoolean("IsDone");
    } else {
      done = false;
    }
  }

  /**
   * Both arrays null counts as equal and exactly one null as different. Otherwise each list is cut
   * to the elements found in the other; any removal makes retainAll return true and the result
   * false. Example: x ["a","b"], y ["b"] removes "a" from cx, so false; ["a","b"] against
   * ["b","a"] removes nothing, so true. The second retainAll only runs when the first removed
   * nothing.
   */
  private boolean hasSameAttributes(ItemSnapshot x, ItemSnapshot y) {
    if (x.getGastroComments() != null && y.getGastroComments() != null) {
      Collection<String> cx = new ArrayList<String>(Arrays.asList(x.getGastroComments()));
      Collection<String> cy = new ArrayList<String>(Arrays.asList(y.getGastroComments()));

      return cx.retainAll(cy) || cy.retainAll(cx) ? false : true;
    }
    return (x.getGastroComments() == null && y.getGastroComments() == null);
  }

  /**
   * Adds to x's quantity the quantity of every done line whose uuid equals y's uuid, then compares
   * with y's quantity; x 3 plus done 2 against y 5 gives 0.
   */
  private int compareQuantity(ItemSnapshot x, ItemSnapshot y) {
    Decimal oldQ = x.getQuantity();
    for (ItemSnapshot i : itemsDone) {
      if (i.getUuid() != null && i.getUuid().equals(y.getUuid())) {
        oldQ = oldQ.add2(i.getQuantity());
      }
    }

    return oldQ.compareTo2(y.getQuantity());
  }

  /**
   * Builds a new snapshot with every field taken from x except the storno flag, storno type and
   * quantity, which come from the arguments.
   */
  private ItemSnapshotImpl copyItem(ItemSnapshot x, boolean cancelFlag, String stornoType, Decimal l) {
    return new ItemSnapshotImpl(x.getItemId(), x.isFormulaItem(), x.isMelviLixItem(),
        x.isFirstMelviLixItem(), l, x.getName(), x.getAbbrevName(),
        x.getGastroComments(), cancelFlag, stornoType, x.getPrice(), x.getDescription1(), x.getDescription2(),
        x.getDescription3(), x.getDescription4(), x.getDescription5(), x.getMelviLixName(), x.getUuid(),
        x.getParentUuid(), x.getItemOrder(), x.getCommentsToItem(), x.getItemState(), x.isFinalized(),
        x.getCommentsToMelviLixItem(), x.getItemType(), x.isDishByWeight(), x.getKitchenPrinterNumbers(),
        x.getKitchenTime());
  }

  /**
   * Case-insensitive comparison where two nulls are equal and one null is not.
   */
  private boolean equalsNullSafe(String x, String y) {
    if (x != null && y != null) {
      return x.equalsIgnoreCase(y);
    }
    return (x == null && y == null);
  }

  /**
   * Returns doc's formula lines that directly follow index start, stopping at the first
   * non-formula line or the end; the returned objects are doc's own lines.
   */
  private ArrayList<ItemSnapshot> collectSubItems(int start, Item doc) {
    ArrayList<ItemSnapshot> list = new ArrayList<ItemSnapshot>();
    for (int j = start + 1; j < doc.getPriority(); ++j) {
      if (doc.getItem(j).isFormulaItem()) {
        list.add(doc.getItem(j));
      } else {
        break;
      }
    }
    return list;
  }

  /**
   * Same scan over the done list when d is true, otherwise over the current lines, and marks each
   * collected sub-line changed as a side effect.
   */
  private ArrayList<ItemSnapshot> collectSubItemsFrom(int p, boolean d) {
    ArrayList<ItemSnapshotImpl> list = d ? itemsDone : items;
    ArrayList<ItemSnapshot> result = new ArrayList<ItemSnapshot>();

    for (int j = p + 1; j < list.size(); ++j) {
      if (list.get(j).isFormulaItem()) {
        list.get(j).markChanged();
        result.add(list.get(j));
      } else {
        break;
      }
    }
    return result;
  }

  /**
   * True when exactly one array is null, the lengths differ, or some source element has no equal
   * element in target; order is ignored, so ["a","b"] against ["b","a"] gives false.
   */
  private boolean attributesDiffer(String[] source, String[] target) {
    if (source == null && target != null || source != null && target == null) {
      return true;
    }
    if (source != null && target != null) {
      if (source.length != target.length) {
        return true;
      }
      for (int i = 0; i < source.length; ++i) {
        boolean found = false;
        for (int j = 0; j < target.length; ++j) {
          if (source[i].equals(target[j])) {
            found = true;
            break;
          }
        }
        if (found == false) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Counts lines that are normal stornos or have quantity zero or below; when that is all of them
   * (an empty list included) and the other document is deleted, this one is marked deleted.
   */
  private void checkAutoDelete(boolean isDeleted) {
    int s = 0;
    for (ItemSnapshotImpl i : items) {
      if (i.isStorno() && "Normal".equals(i.getStornoType()) || i.getQuantity().compareTo2(Amounts.ZERO) <= 0) {
        ++s;
      }
    }
    if (s == items.size() && isDeleted) {
      markDeleted();
    }
  }

  /**
   * Returns fullPosOrderNo.
   */
  @Override
  public String getItemName() {
    return fullPosOrderNo;
  }

  /**
   * Returns a new document holding only this document's lines that differ from doc, each followed
   * by its formula sub-lines. Each non-formula line is compared with doc's matching current line,
   * which may record a quantity difference in itemQuantityMap or set the flags; that difference is
   * then reduced by doc's matching done line from getItems. Side effects: kitchenCommentChanged is
   * updated, and emitted lines and their sub-lines are marked changed in this document too.
   */
  @Override
  public Item mergeWith(Item doc) {
    // emitChanged means "emit this line as changed", emitNegated means "emit it with negated quantity", commentOnly means
    // "only gastro comments or order differ". All three are reset per line.
    boolean emitNegated;
    boolean emitChanged;
    boolean commentOnly;
    boolean matched;

    ArrayList<ItemSnapshot> result = new ArrayList<ItemSnapshot>();
    // Keyed by the line's index in this document. A present non-zero value is the quantity to
    // emit, a present zero emits a zero-quantity normal storno, and an absent key emits the line's
    // own quantity, negated when emitNegated is set.
    HashMap<Integer, Decimal> itemQuantityMap = new HashMap<Integer, Decimal>();

    for (int i = 0; i < this.items.size(); ++i) {
      ItemSnapshot x = this.items.get(i);
      commentOnly = false;
      matched = false;

      if (!x.isFormulaItem()) {
        emitNegated = false;
        emitChanged = false;
        int k = 0;
        // Scans doc's current lines for the first match; every branch that handles a match sets k
        // to getPriority, so the following ++k ends the loop.
        while (k < doc.getPriority()) {
          ItemSnapshot y = doc.getItem(k);
          if (x.getUuid().equals(y.getUuid()) ||
              (x.getParentUuid() != null && !x.getParentUuid().equals("null") &&
                  x.getParentUuid().equals(y.getParentUuid()))) {
            matched = true;
            // Both sides already normal storno: nothing is reported for this line.
            if ((x.isStorno() && "Normal".equals(x.getStornoType())) &&
                (y.isStorno() && "Normal".equals(y.getStornoType()))) {
              k = doc.getPriority();
            } else {

              // Against a deleted doc a live matched line is reported by difference: x 5 and y 3
              // store 2, while x 3 and y 3 give zero or less and switch to negation instead.
              if (doc.isDeleted() && !y.isStorno()) {
                emitChanged = true;
                Decimal l = x.getQuantity().subtract(y.getQuantity());
                if (l.compareTo2(Amounts.ZERO) <= 0) {
                  emitNegated = true;
                } else {
                  itemQuantityMap.put(i, l);
                }
              } else if (y.isStorno() && "Normal".equals(y.getStornoType()) && !doc.isDeleted()) {
                // Reached when doc voided the line by a normal storno and is not deleted itself,
                // so the line goes out with negated quantity.
                emitNegated = true;
              } else if (y.getQuantity().compareTo2(x.getQuantity()) == 0 || doc.isDeleted()) {
                // Equal quantities: only a change of item comments, gastro attributes or item
                // order is reported, flagged commentOnly. A storno flag differing on a
                // Normal-typed line instead emits the line, negated.
                if (x.isStorno() == y.isStorno() || !"Normal".equals(x.getStornoType()) || doc.isDeleted()) {
                  if ((!y.getCommentsToItem().equals(x.getCommentsToItem()) && !doc.isDeleted()) ||
                      attributesDiffer(y.getGastroComments(), x.getGastroComments()) ||
                      y.getItemOrder() != x.getItemOrder()) {
                    emitChanged = true;
                    commentOnly = true;
                  }
                } else {
                  emitNegated = y.isStorno() | x.isStorno();
                  emitChanged = true;
                }
              } else {
                // Quantities differ: a dish-by-weight line with isCanceled false records 0 without
                // marking the line changed; otherwise x 4 against y 1 records 3 and marks it
                // changed.
                if (y.isDishByWeight() && !isCanceled()) {
                  itemQuantityMap.put(i, Amounts.ZERO);
                } else {
                  itemQuantityMap.put(i, x.getQuantity().subtract(y.getQuantity()));
                  emitChanged = true;
                }
              }
              k = doc.getPriority();
            }
          }
          ++k;
        }
      } else {
        emitChanged = false;
        emitNegated = false;
      }

      // doc.getItems() yields doc's done lines, and the first matching one is subtracted from the
      // pending difference. With x 5 and y 3, the pending 2 equals a done quantity of 2, so the
      // line is dropped from the report; a done quantity of 1 would leave 1.
      ItemSnapshot[] result_d = doc.getItems();
      if (result_d != null && result_d.length > 0 && !x.isFormulaItem()) {
        for (ItemSnapshot j : result_d) {
          try {
            if (x.getUuid().equals(j.getUuid()) ||
                (x.getParentUuid() != null && !x.getParentUuid().equals("null") &&
                    x.getParentUuid().equals(j.getParentUuid()))) {
              if (itemQuantityMap.containsKey(i)) {
                if (itemQuantityMap.get(i).compareTo2(j.getQuantity()) == 0 && !(x.isStorno() && "Normal".equals(x.getStornoType()))) {
                  emitChanged = false;
                  itemQuantityMap.remove(i);
                } else {
                  itemQuantityMap.put(i, itemQuantityMap.get(i).subtract(j.getQuantity()));
                }
              } else if (x.isStorno() && "Normal".equals(x.getStornoType())) {
              } else {
                // With no pending difference yet, the line's quantity minus the done quantity is
                // recorded, e.g. 4 minus 4 gives 0.
                itemQuantityMap.put(i, x.getQuantity().subtract(j.getQuantity()));
              }
              break;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // Same comparison for every line; when this document has no lines the flag keeps its earlier
      // value.
      kitchenCommentChanged = !doc.getDescription4().equals(kitchenComment);
      // A line is emitted when it was marked changed, or when doc is not deleted and has no
      // matching current line at all.
      if (!x.isFormulaItem() && (emitChanged || (!doc.isDeleted() && !matched))) {
        boolean find = false;
        ItemSnapshot[] result_i = doc.getItems();
        if (result_i != null && result_i.length > 0) {
          for (ItemSnapshot j : result_i) {
            if (x.getUuid().equals(j.getUuid()) ||
                (x.getParentUuid() != null && !x.getParentUuid().equals("null") &&
                    x.getParentUuid().equals(j.getParentUuid()))) {
              // A matching done line in doc with the same quantity, or one that is a normal
              // storno, means the change is already handled and nothing is emitted.
              if (j.getQuantity().compareTo2(x.getQuantity()) == 0 || (j.isStorno() && "Normal".equals(j.getStornoType()))) {
                find = true;
              }
              break;
            }
          }
        }

        if (!find) {
          // markChanged and collectSubItemsFrom act on this document's own line and sub-lines; the
          // emitted head line is a duplicate.
          items.get(i).markChanged();
          ArrayList<ItemSnapshot> itemssubs = collectSubItemsFrom(i, false);
          ItemSnapshotImpl tmp = items.get(i).duplicate();
          if (commentOnly) {
            tmp.markChangedOnlyGastroComment();
          }

          Decimal l = itemQuantityMap.get(i);
          if (l != null) {
            if (l.compareTo2(Amounts.ZERO) != 0) {
              Decimal quantityCopy = tmp.getQuantity();
              if (doc.isDeleted()) {
                // For a deleted doc the emitted quantity is the removed part, negated: x 5, y 3
                // leaves 2, and -(5 - 2) = -3 is emitted.
                l = quantityCopy.subtract(l).negate();
                tmp.setQuantity(l);
              } else {
                if (tmp.isDishByWeight() && !isCanceled()) {
                  tmp.setQuantity(quantityCopy);
                } else {
                  tmp.setQuantity(l);
                }
              }
            } else {
              // A zero difference is emitted as a normal storno with quantity zero.
              tmp = copyItem(tmp, true, "Normal", l);
            }
            result.add(tmp);
            if (itemssubs.isEmpty() == false) {
              for (ItemSnapshot js : itemssubs) {
                result.add(js);
              }
            }
          } else {
            // No recorded difference: the whole line goes out, negated when the earlier checks
            // asked for it.
            if (emitNegated) {
              tmp.setQuantity(tmp.getQuantity().negate());
            }
            result.add(tmp);
            if (itemssubs.isEmpty() == false) {
              for (ItemSnapshot js : itemssubs) {
                result.add(js);
              }
            }
          }
        }
      }
    }

    // The result carries this document's header values but only the emitted lines. resetState and
    // setChanged(kitchenCommentChanged) are applied to it, and each of its lines is marked
    // changed, which requires them to be ItemSnapshotImpl.
    Item doc2 = ItemFactory.createItem(result, printerNumber, fullPosOrderNo, orderNo,
        userName, tableNo, status, creation, name, kasaId, posNo, dokId, kitchenComment, receiptContainerId,
        orderDisplaySerialized);

    doc2.resetState();
    doc2.setChanged(kitchenCommentChanged);
    for (int i = 0; i < doc2.getPriority(); ++i) {
      ((ItemSnapshotImpl) doc2.getItem(i)).markChanged();
    }

    return doc2;
  }

  /**
   * For a non-open document and a positive span, returns true when creation lies within the last
   * time milliseconds; created 10 s ago with time 60000 gives true. Otherwise addDays(7) is
   * applied to a limit built from creation's date, and today's date is compared with it. The
   * result is false only when compareTo yields exactly 1 or a DateException occurs.
   */
  @Override
  public boolean isExpiredAt(long time) {
    CalendarDate kitchenTime = getKitchenTime();
    if (getDocumentState() != Item.DocumentState.DOC_OPEN && time > 0L) {
      long now = DateUtils.now().toDate().getTime();
      return kitchenTime.toDate().getTime() > now - time;
    }
    try {
      CalendarDate today = DateUtils.now();
      CalendarDate limit = DateUtils.ofDate(kitchenTime.getYear(), kitchenTime.getMonth(), kitchenTime.getDay());
      limit.addDays(7);
      return DateUtils.ofDate(today.getYear(), today.getMonth(), today.getDay()).compareTo(limit) != 1;
    } catch (DateException e) {
      return false;
    }
  }

  /**
   * Replaces creation, which getKitchenTime returns and isExpiredAt measures from.
   */
  @Override
  public void setKitchenTime(CalendarDate calendar) {
    creation = DateUtils.fromMillis(calendar.toDate().getTime());
  }

  /**
   * Returns diningOption, which is null when the record had no DiningOption.
   */
  @Override
  public OrderType getProductInfo() {
    return diningOption;
  }

  /**
   * Returns printChangesAfterWeightUpdate, the flag consulted by mergeWith, setParent and
   * isSameItem for dish-by-weight lines.
   */
  @Override
  public boolean isCanceled() {
    return printChangesAfterWeightUpdate;
  }

  /**
   * Sets leavePrintingOrderIfNotChanged, which isNew returns.
   */
  @Override
  public void setPrinted(boolean flag) {
    leavePrintingOrderIfNotChanged = flag;
  }
  
  @Override
  public void setChanged(boolean flag) {
    kitchenCommentChanged = flag;
  }

  /**
   * Returns orderDisplaySerialized.
   */
  @Override
  public boolean isPrinted() {
    return orderDisplaySerialized;
  }

  /**
   * docDayCounter, or -1 when it is null.
   */
  @Override
  public int getSortOrder() {
    return docDayCounter != null ? docDayCounter : -1;
  }

  /**
   * Returns allowedReadByKitchenScreen, which setNew sets.
   */
  @Override
  public boolean isWeighed() {
    return allowedReadByKitchenScreen;
  }

  @Override
  public boolean isStornoed() {
    return marked;
  }

  /**
   * Overwrites tableNo, which getComments returns and toProperties writes as GastroTableNo.
   */
  @Override
  public void setStornoType(String type) {
    tableNo = type;
  }

  /**
   * Returns kasaId, while getItemNumber returns printerNumber.
   */
  @Override
  public int getPrinterNumber() {
    return kasaId;
  }

  /**
   * Returns kitchenCommentChanged.
   */
  @Override
  public boolean isMelviLixItem() {
    return kitchenCommentChanged;
  }

  /**
   * Counts only current lines; mergeWith, setParent and isSameItem use it as the bound for getItem
   * on the other document.
   */
  @Override
  public int getPriority() {
    return items.size();
  }

  /**
   * True only when dokId compares equal to it; a UdrException from the comparison is printed and
   * yields false.
   */
  @Override
  public boolean isSuitableFor(Identifier it) {
    try {
      return dokId.compareTo(it) == 0;
    } catch (UdrException ex) {
      ex.printStackTrace();
    }

    return false;
  }

  /**
   * Returns receiptContainerId, which may be null.
   */
  @Override
  public Integer getOrderNumber() {
    return receiptContainerId;
  }

  @Override
  public Identifier getIdentifier() {
    return dokId;
  }

  /**
   * Returns closed.
   */
  @Override
  public boolean isSubItem() {
    return closed;
  }

  /**
   * Returns allowedOrderDisplay.
   */
  @Override
  public boolean isFirstMelviLixItem() {
    return allowedOrderDisplay;
  }

  @Override
  public void setSortOrder(int sortOrder) {
    docDayCounter = sortOrder;
  }

  @Override
  public boolean isNew() {
    return leavePrintingOrderIfNotChanged;
  }

  /**
   * Sets changed to true; isSameItem calls it on the other document before most false results, and
   * mergeWith on the document it builds.
   */
  @Override
  public void resetState() {
    changed = true;
  }

  @Override
  public Item.DocumentState getDocumentState() {
    return status;
  }

  @Override
  public Decimal getQuantity() {
    return quantity;
  }

  @Override
  public CalendarDate getKitchenTime() {
    return creation;
  }

  @Override
  public boolean isDeleted() {
    return deleted;
  }

  /**
   * Writes current and done lines as nested struct tables, then the header. lastUpdate,
   * docDayCounter, ReceiptContainerId, DeliveryDriverName and DiningOption are written only when
   * non-null; the Struct constructor treats those keys as optional too.
   */
  @Override
  public Struct toProperties() {
    MapStruct properties = new MapStruct();
    ArrayTable itemsArray = new ArrayTable(Struct.FieldType.STRUCT);
    for (int i = 0; i < items.size(); ++i) {
      itemsArray.add(items.get(i).toProperties());
    }
    properties.putTable("Items", itemsArray);
    itemsArray = new ArrayTable(Struct.FieldType.STRUCT);
    for (int i = 0; i < itemsDone.size(); ++i) {
      itemsArray.add(itemsDone.get(i).toProperties());
    }
    properties.putTable("ItemsDone", itemsArray);
    properties.putDecimal("Quantity", quantity.toBigDecimal());
    properties.putInteger("kasaid", kasaId);
    properties.putInteger("posno", posNo);
    properties.putIdentifier("dokid", dokId);
    properties.putString("fullPosOrderNo", fullPosOrderNo);
    properties.putString("orderNo", orderNo);
    properties.putInteger("printerNumber", printerNumber);
    properties.putString("name", name);
    properties.putString("status", status.name());
    properties.putDate("creation", creation.toDate());
    if (lastUpdate != null) {
      properties.putDate("lastUpdate", lastUpdate.toDate());
    }
    properties.putBoolean("sendError", sendError);
    properties.putBoolean("isClose", closed);
    properties.putBoolean("isDeleted", deleted);
    properties.putBoolean("isReturn", returned);
    properties.putBoolean("isChanged", changed);
    if (docDayCounter != null) {
      properties.putInteger("docDayCounter", docDayCounter);
    }
    properties.putString("UserName", userName);
    properties.putString("GastroTableNo", tableNo);
    properties.putString("KitchenComment", kitchenComment);
    properties.putBoolean("IsAllowedReadByKitchenScreen", allowedReadByKitchenScreen);
    properties.putBoolean("locIsAllowedOrderDisplay", allowedOrderDisplay);
    properties.putBoolean("LeavePrintingOrderIfNotChanged", leavePrintingOrderIfNotChanged);
    if (receiptContainerId != null) {
      properties.putInteger("ReceiptContainerId", receiptContainerId);
    }
    properties.putBoolean("isOrderDisplaySerialized", orderDisplaySerialized);
    if (deliveryDriverName != null) {
      properties.putString("DeliveryDriverName", deliveryDriverName);
    }
    properties.putBoolean("PrintChangesAfterWeightUpdate", printChangesAfterWeightUpdate);
    if (diningOption != null) {
      properties.putInteger("DiningOption", diningOption.getCode());
    }
    properties.putBoolean("IsDone", done);

    return properties;
  }

  /**
   * Returns the live line, so callers' markChanged and setQuantity calls change this document.
   */
  @Override
  public ItemSnapshotImpl getItem(int index) {
    return items.get(index);
  }

  @Override
  public boolean isChanged() {
    return changed;
  }

  @Override
  public String getDescription1() {
    return orderNo;
  }

  /**
   * Returns sendError.
   */
  @Override
  public boolean isFormulaItem() {
    return sendError;
  }

  public void markDeleted() {
    deleted = true;
  }

  @Override
  public String getDescription2() {
    return "";
  }

  /**
   * Keeps the given list itself, so later changes through either reference are shared.
   */
  public void setItems(ArrayList<ItemSnapshotImpl> items) {
    this.items = items;
  }

  @Override
  public boolean isFinalized() {
    return printed;
  }

  /**
   * Renders a line as its item order in parentheses, the line's toString and, for storno lines,
   * the storno type in brackets; when gastro comments exist, a header line and each comment,
   * indented, follow.
   */
  public String formatItemLine(ItemSnapshotImpl i) {
    StringBuilder sb2 = new StringBuilder();

    String[] comments = i.getGastroComments();
    if (comments != null) {
      for (String s : comments) {
        sb2.append(String.format("        - %s\n", s));
      }
    }

    if (comments != null && comments.length > 0) {
      return String.format("    (%d) %s%s\n"
          + "        Atrybuty:\n%s",
          i.getItemOrder(), i.toString(),
          i.isStorno() ? "[" + i.getStornoType() + "]" : "",
          sb2.toString());
    }
    return String.format("    (%d) %s%s\n", i.getItemOrder(), i.toString(),
        i.isStorno() ? "[" + i.getStornoType() + "]" : "");
  }

  /**
   * Folds doc's current lines into this document in place. For each doc line it finds the matching
   * local line (iter) and the matching done line, then reduces, appends, replaces or skips,
   * subtracting done quantities so the result holds only what is still to prepare. Afterwards the
   * kitchen comment is taken from doc when it differs, and checkAutoDelete may mark this document
   * deleted.
   */
  @Override
  public void setParent(Item doc) {
    // Rebuilds the list from new instances, so the setQuantity and set calls below act on those
    // instances rather than on objects in the previous list.
    ArrayList<ItemSnapshotImpl> it = new ArrayList<>(items.size());
    for (ItemSnapshotImpl i : items) {
      it.add(new ItemSnapshotImpl(i));
    }

    items = it;

    // Lines without a uuid are skipped.
    for (int k = 0; k < doc.getPriority(); ++k) {
      final ItemSnapshot docItem = doc.getItem(k);
      if (docItem.getUuid() == null) {
        continue;
      }

      // unmatched stays true when no non-formula line here matches docItem; iter then equals items.size().
      // When unmatched is false, iter is the index of the match.
      boolean unmatched = true;
      int iter = 0;
      for (; iter < items.size(); ++iter) {
        final ItemSnapshot line = items.get(iter);
        // Formula lines never match here; they move with their head line.
        if (!line.isFormulaItem() && (line.getUuid().equals(docItem.getUuid())
            || (line.getParentUuid() != null && !line.getParentUuid()
                .equals("null") && line.getParentUuid()
                .equals(docItem.getParentUuid())))) {
          unmatched = false;
          break;
        } else {
          unmatched = true;
        }
      }

      boolean foundDone = false;
      boolean quantityDiffers = false;
      ItemSnapshotImpl doneItem = null;
      // Looks for a done line matching docItem. quantityDiffers (with doneItem set) means the done quantity
      // differs from docItem's; a line with equal quantity sets doneItem to null.
      for (int i = 0; i < itemsDone.size(); ++i) {
        if (docItem.getUuid().equals(itemsDone.get(i).getUuid())
            || (itemsDone.get(i).getParentUuid() != null
            && !itemsDone.get(i).getParentUuid().equals("null")
            && itemsDone.get(i).getParentUuid()
                .equals(docItem.getParentUuid()))) {
          if (docItem.getQuantity().compareTo2(itemsDone.get(i).getQuantity()) != 0) {
            doneItem = itemsDone.get(i);
            quantityDiffers = true;
            foundDone = true;
          } else {
            doneItem = null;
            foundDone = true;
          }
          if (foundDone == true) {
            break;
          }
        }
      }

      ItemSnapshotImpl merged;
      // Four cases follow: matched within a deleted doc, absent here, matched and flagged changed
      // in doc, or matched and unchanged.
      if (doc.isDeleted() && unmatched == false) {
        if (docItem.isStorno()) {
          continue;
        }

        // A deleted doc reduces the matched line by docItem's quantity. The line only becomes a normal
        // storno when the result reaches zero or below; otherwise it keeps the reduced quantity.
        Decimal reduced = items.get(iter).getQuantity().subtract(docItem.getQuantity());
        items.get(iter).setQuantity(reduced);
        items.get(iter).markChanged();
        if (reduced.compareTo2(Amounts.ZERO) <= 0) {
          merged = copyItem(items.get(iter), true, "Normal", reduced);
        } else {
          continue;
        }
      } else if (unmatched) {
        // New here, but a done line with a different quantity exists: only the remainder is added,
        // e.g. doc 5 with 2 done adds 3. Each following sub-line is reduced by the done sub-line
        // at the same position, which must exist.
        if (foundDone && quantityDiffers) {
          if (docItem.isStorno() && "Normal".equals(docItem.getStornoType())) {
            continue;
          } else {
            ItemSnapshotImpl id = new ItemSnapshotImpl(docItem);
            id.setQuantity(docItem.getQuantity().subtract(doneItem.getQuantity()));
            id.markChanged();
            items.add(id);
            ArrayList<ItemSnapshot> lst = collectSubItems(k, doc);
            ArrayList<ItemSnapshot> lst2 = collectSubItemsFrom(itemsDone.indexOf(doneItem), true);

            if (lst.isEmpty() == false) {
              for (int j = 0; j < lst.size(); ++j) {
                ItemSnapshotImpl x = new ItemSnapshotImpl(lst.get(j));
                x.setQuantity((x.getQuantity()).subtract(lst2.get(j).getQuantity()));
                x.markChanged();
                items.add(x);
              }
            }
            continue;
          }
        } else if (foundDone) {
          // Already done with the same quantity: nothing is added.
          continue;
        }

        // Entirely new: docItem is copied and appended together with doc's own sub-line objects,
        // which must be ItemSnapshotImpl for the cast.
        ArrayList<ItemSnapshot> lst = collectSubItems(k, doc);
        ItemSnapshotImpl line = new ItemSnapshotImpl(docItem);
        line.markChanged();
        items.add(line);
        if (lst.isEmpty() == false) {
          for (ItemSnapshot subItem : lst) {
            items.add((ItemSnapshotImpl) subItem);
          }
        }

        continue;
      } else if (docItem.isChanged() && iter != -1) {
        final ItemSnapshotImpl line = items.get(iter);
        // A line already normal-stornoed here is left as is.
        if (line.isStorno() && "Normal".equals(line.getStornoType())) {
          continue;
        }
        if (docItem.isStorno() && "Normal".equals(docItem.getStornoType())) {

          // doc cancels the line: its quantity and any done quantity are taken off. For example, 5
          // - 3 - 2 = 0 turns the line and its sub-lines into zero-quantity normal stornos, while
          // a positive remainder only updates the quantity.
          Decimal newQ = line.getQuantity().subtract(docItem.getQuantity());
          if (doneItem != null) {
            newQ = newQ.subtract(doneItem.getQuantity());
          }
          if (newQ.compareTo2(Amounts.ZERO) <= 0) {
            merged = line;
            merged = copyItem(merged, true, "Normal", Amounts.ZERO);
            merged.markChanged();

            items.set(iter, merged);

            ArrayList<ItemSnapshot> lst2 = collectSubItems(k, doc);
            if (lst2.isEmpty() == false) {
              for (ItemSnapshot p : lst2) {
                // Sub-lines are replaced by position after the head line, so this document must
                // hold at least as many lines after iter as doc has sub-lines; items.set past the
                // end throws IndexOutOfBoundsException.
                ++iter;

                ItemSnapshotImpl x = copyItem(p, true, "Normal", Amounts.ZERO);
                items.set(iter, x);
                items.get(iter).markChanged();
              }
            }
            continue;
          } else {
            line.setQuantity(newQ);
            line.markChanged();
            continue;
          }
        } else if (compareQuantity(line, docItem) != 0) {
          // Total quantity differs (compareQuantity adds done quantities to the local one): the
          // line becomes a copy of docItem less the done quantity, e.g. doc 6 with 2 done gives 4.
          ItemSnapshotImpl id = new ItemSnapshotImpl(docItem);
          id.markChanged();

          // This sum equals docItem's quantity; the done quantity is then subtracted, leaving what is
          // still to do.
          id.setQuantity(line.getQuantity().add2(docItem.getQuantity().subtract(line.getQuantity())));
          if (doneItem != null) {
            id.setQuantity(id.getQuantity().subtract(doneItem.getQuantity()));
          }

          items.set(iter, id);

          ArrayList<ItemSnapshot> lstX = new ArrayList<ItemSnapshot>();
          // lstX holds the done sub-lines, paired with doc's sub-lines by position.
          if (foundDone) {
            lstX = collectSubItemsFrom(itemsDone.indexOf(doneItem), true);
          }

          ArrayList<ItemSnapshot> lst2 = collectSubItems(k, doc);
          if (lst2.isEmpty() == false) {
            for (int j = 0; j < lst2.size(); ++j) {
              ++iter;
              ItemSnapshotImpl x = new ItemSnapshotImpl(lst2.get(j));
              if (foundDone) {
                x.setQuantity((x.getQuantity()).subtract(lstX.get(j).getQuantity()));
              }
              items.set(iter, x);
              items.get(iter).markChanged();
            }
          }
          continue;
        } else {
          // Same total quantity: docItem's copy replaces the line, taking over its comments and
          // state.
          ItemSnapshotImpl id = new ItemSnapshotImpl(docItem);
          id.markChanged();

          items.set(iter, id);
          continue;
        }
      } else {
        // A ReceiptSplit line is restored without storno unless the local line is typed Normal.
        // Otherwise docItem is copied, keeping the local quantity for dish-by-weight lines when
        // isCanceled is false, and the done quantity is then subtracted.
        final ItemSnapshotImpl old = items.get(iter);
        if ("ReceiptSplit".equals(docItem.getStornoType())) {
          if ("Normal".equals(old.getStornoType())) {
            continue;
          }
          merged = copyItem(docItem, false, "", docItem.getQuantity());
        } else {
          merged = copyItem(docItem, docItem.isStorno(), docItem.getStornoType(), !isCanceled() && docItem.isDishByWeight() ? old.getQuantity() : docItem.getQuantity());
        }
        if (doneItem != null) {
          merged.setQuantity(merged.getQuantity().subtract(doneItem.getQuantity()));
        }
      }

      // Only the deleted-doc storno case and the unchanged-line case reach this write; every other
      // path continues earlier.
      items.set(iter, merged);
    }

    // zmiana komentarza kuchennego
    if (!getDescription4().equals(doc.getDescription4())) {
      kitchenComment = doc.getDescription4();
      kitchenCommentChanged = true;
    }

    // When every line is stornoed or non-positive and doc is deleted, this document is marked
    // deleted too.
    checkAutoDelete(doc.isDeleted());
  }

  @Override
  public boolean isVoided() {
    return returned;
  }

  /**
   * Returns new snapshots of the done lines, not the current ones; mergeWith calls it on the other
   * document to read what that document has already finished.
   */
  @Override
  public Item.ItemSnapshot[] getItems() {
    ItemSnapshotImpl[] itemArray = new ItemSnapshotImpl[itemsDone.size()];
    for (int i = 0; i < itemsDone.size(); ++i) {
      itemArray[i] = new ItemSnapshotImpl(itemsDone.get(i));
    }
    return itemArray;
  }

  /**
   * Never null, so the kitchen comment comparisons in mergeWith, setParent and isSameItem can call
   * equals on it directly.
   */
  @Override
  public String getDescription4() {
    return kitchenComment == null ? "" : kitchenComment;
  }

  @Override
  public void setFinalized(boolean flag) {
    printed = flag;
  }

  /**
   * Sets status and derives the three flags: canceled is closed and deleted, open clears all
   * three, normal write is closed only, and return is closed and returned.
   */
  @Override
  public void setDocumentState(Item.DocumentState mode) {
    status = mode;

    switch (mode) {
      case DOC_CANCELED:
        closed = true;
        returned = false;
        deleted = true;
        break;

      case DOC_OPEN:
        closed = false;
        returned = false;
        deleted = false;
        break;

      case DOC_WRITE_NORMAL:
        closed = true;
        returned = false;
        deleted = false;
        break;

      case DOC_RETURN:
        closed = true;
        returned = true;
        deleted = false;
        break;
    }
  }

  @Override
  public void setNew(boolean flag) {
    allowedReadByKitchenScreen = flag;
  }

  @Override
  public String getDescription5() {
    return userName;
  }

  @Override
  public int getSeatNumber() {
    return posNo;
  }

  @Override
  public String getComments() {
    return tableNo;
  }

  /**
   * Returns true when every non-formula line of doc has a matching line here with the same
   * quantity (counting done lines), order, attributes, comments and storno type, and the kitchen
   * comments agree. A doc with no lines, or only formula lines, returns true.
   */
  @Override
  public boolean isSameItem(Item doc) {
    for (int i = 0; i < doc.getPriority(); ++i) {
      boolean find = false;
      final ItemSnapshot idk = doc.getItem(i);

      if (idk.isFormulaItem()) {
        continue;
      }
      int iter = -1;
      for (int j = 0; j < items.size(); ++j) {
        final ItemSnapshot ix = items.get(j);
        if (ix.isFormulaItem()) {
          continue;
        }
        final boolean same = ix.getUuid().equals(idk.getUuid());
        final boolean parenUuid = ix.getParentUuid() != null && !ix.getParentUuid().equals("null") && ix.getParentUuid().equals(idk.getParentUuid());

        // Besides uuid and parent uuid, a doc line whose parent uuid equals this line's uuid
        // string also counts as a match.
        if (!same && !parenUuid && !ix.getUuid().toString().equals(idk.getParentUuid())) {
          continue;
        }

        iter = j;
        find = true;

        break;
      }

      if (!find) {
        doc.resetState();
        return false;
      }

      final ItemSnapshot ix = items.get(iter);
      // A normal storno in doc skips the quantity check, and lines sold by weight on both sides
      // pass unless isCanceled is true.
      if (compareQuantity(ix, idk) != 0 && !(idk.isStorno() && "Normal".equals(idk.getStornoType()))) {
        if (!(ix.isDishByWeight() && idk.isDishByWeight())) {
          doc.resetState();
          return false;
        } else if (isCanceled()) {
          doc.resetState();
          return false;
        }
      }
      if (idk.getItemOrder() != ix.getItemOrder()) {
        doc.resetState();
        return false;
      }
      if (!hasSameAttributes(ix, idk)) {
        doc.resetState();
        return false;
      }

      if (!ix.getCommentsToItem().equals(idk.getCommentsToItem())) {
        doc.resetState();
        return false;
      }

      if (idk.isFirstMelviLixItem() && !ix.getCommentsToMelviLixItem().equals(idk.getCommentsToMelviLixItem())) {
        doc.resetState();
        return false;
      }
      // The kitchen comment check runs inside the loop, so it only applies when doc has a
      // non-formula line.
      if (!equalsNullSafe(getDescription4(), doc.getDescription4())) {
        doc.resetState();
        return false;
      }

      // A storno type change fails only when doc's type is Normal or doc is deleted.
      if (idk.isStorno() && !idk.getStornoType().equals(ix.getStornoType())
          && ("Normal".equals(idk.getStornoType()) || doc.isDeleted())) {
        doc.resetState();
        return false;
      }
      // A deleted doc whose line has a null storno type, or the text "null", never counts as the
      // same.
      if ((idk.getStornoType() == null || idk.getStornoType().equals("null"))
          && doc.isDeleted()) {
        doc.resetState();
        return false;
      }
      // A doc line with a parent uuid must share it or point at this line's uuid; this return does
      // not call resetState.
      if (idk.getParentUuid() != null) {
        if (idk.getParentUuid().equals(ix.getParentUuid())
            || idk.getParentUuid().equals(ix.getUuid().toString())) {
          continue;
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Returns deliveryDriverName.
   */
  @Override
  public String getParentUuid() {
    return deliveryDriverName;
  }

  /**
   * Reorders current lines by item order, keeping each head line together with the run of formula
   * lines, or of MelviLix lines, that follows it. Example: A (order 2), formula F, B (order 1)
   * form groups [A, F] at 2 and [B] at 1, giving B, A, F. Line flags are not touched.
   */
  @Override
  public void clearChanges() {
    class SortGroup {
      final ArrayList<ItemSnapshot> i = new ArrayList<>();
      int order;

      SortGroup(int order) {
        this.order = order;
      }
    }

    final ArrayList<SortGroup> unsorted = new ArrayList<>();
    for (int j = 0; j < getPriority();) {
      final ItemSnapshot i = getItem(j);
      SortGroup k = new SortGroup(i.getItemOrder());

      ItemSnapshot ik = j + 1 < getPriority() ? getItem(j + 1) : null;
      k.i.add(i);
      if (ik != null && ik.isFormulaItem()) {
        int next = 1;
        while (ik != null && ik.isFormulaItem()) {
          k.i.add(ik);
          ++next;
          ik = (j + next) < getPriority() ? getItem(j + next) : null;
        }
        j += next - 1;
      } else if (ik != null && ik.isMelviLixItem()) {
        // The group order becomes the smallest item order among the following MelviLix lines,
        // starting from 999, so followers all at 999 or above leave the group at 999; the head
        // line's own order is not used.
        int m = 999;
        int next = 1;
        while (ik != null && ik.isMelviLixItem()) {
          if (ik.getItemOrder() < m) {
            m = ik.getItemOrder();
          }

          k.i.add(ik);
          ++next;
          ik = (j + next) < getPriority() ? getItem(j + next) : null;
        }

        j += next - 1;
        k.order = m;
      }
      unsorted.add(k);
      ++j;
    }

    // Collections.sort is stable, so groups with equal order keep their relative position.
    Collections.sort(unsorted, new Comparator<SortGroup>() {
      @Override
      public int compare(SortGroup x, SortGroup y) {
        return (x.order == y.order ? 0 : (x.order < y.order ? -1 : 1));
      }
    });

    ArrayList<ItemSnapshotImpl> n = new ArrayList<>(getPriority());
    for (SortGroup g : unsorted) {
      for (ItemSnapshot i : g.i) {
        n.add((ItemSnapshotImpl) i);
      }
    }

    setItems(n);
  }

  @Override
  public String getDescriptionText() {
    return name;
  }

  /**
   * Sets printChangesAfterWeightUpdate, which isCanceled returns.
   */
  @Override
  public void setPartialDone(boolean flag) {
    printChangesAfterWeightUpdate = flag;
  }

  /**
   * Returns printerNumber.
   */
  @Override
  public int getItemNumber() {
    return printerNumber;
  }

  /**
   * Debug text of the header followed by current and done lines; the flag labels read closed,
   * sendError, changed and kitchenCommentChanged.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    StringBuilder sb2 = new StringBuilder();

    for (ItemSnapshotImpl i : items) {
      sb.append(formatItemLine(i));
    }
    for (ItemSnapshotImpl i : itemsDone) {
      sb2.append(formatItemLine(i));
    }

    return String.format("DocID:          %s\n"
        + "PosPrinterId:   %d\n"
        + "PosPrinterNo:   %d\n"
        + "IsClosed:       %s\n"
        + "IsError:        %s\n"
        + "IsChanged:      %s\n"
        + "IsKitchenCommentChanged: %s\n"
        + "DocName:        %s\n"
        + "DocDayCounter:  %d\n"
        + "Time:           %s\n"
        + "Items[]:\n%s"
        + "ItemsDone[]:\n%s",
        dokId.toString(),
        kasaId,
        printerNumber,
        String.valueOf(isSubItem()),
        String.valueOf(isFormulaItem()),
        String.valueOf(isChanged()),
        String.valueOf(isMelviLixItem()),
        name,
        getSortOrder(),
        creation.toString(),
        sb.toString(),
        sb2.toString()
    );
  }

  /**
   * Declared after the methods but initialized before either constructor body runs; posNo is final
   * and is assigned once in each constructor.
   */
  private String fullPosOrderNo = "";
  private String orderNo = "";
  private int printerNumber;
  private CalendarDate creation;
  private int kasaId;
  private final int posNo;
  private Identifier dokId;
  private boolean sendError;
  /**
   * Current lines in display order, each formula sub-line directly after its head line;
   * getPriority and getItem expose it.
   */
  private ArrayList<ItemSnapshotImpl> items;
  /**
   * Lines already done; getItems returns copies of these, and setParent and compareQuantity
   * subtract or add their quantities.
   */
  private ArrayList<ItemSnapshotImpl> itemsDone;
  private String kitchenComment;
  private boolean closed;
  private boolean returned;
  private boolean deleted;
  private Item.DocumentState status;
  private String userName;
  private String tableNo;
  /**
   * Null when unset; getSortOrder and toProperties treat null as absent.
   */
  private Integer docDayCounter;
  private boolean allowedReadByKitchenScreen;
  private boolean allowedOrderDisplay;
  private boolean leavePrintingOrderIfNotChanged;
}
