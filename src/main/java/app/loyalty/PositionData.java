/*
 * Snapshots one receipt line's prices, index, uuid and flags, either from explicit values or read
 * from a ticket. The explicit-value constructor always marks the position discounted; the ticket
 * constructor decides that from the line's state.
 */
package app.loyalty;

import decimal.Decimal;
import java.util.UUID;

public class PositionData {
  public int index = 0;
  
  public Decimal netPrice = null;
  
  public Decimal grossPrice = null;
  
  public Decimal discountPrice = null;
  
  public Decimal basePrice = null;
  
  public Decimal unitPrice = null;
  
  public boolean discounted = false;
  
  public UUID uuid = null;
  
  /**
   * Defaults to true and changes only through the five-argument constructor; copy does not carry
   * it, so every copy has true.
   */
  private boolean locked = true;
  
  public boolean manual = false;
  
  /**
   * Used only by copy, leaving every field at its default before copy fills them.
   */
  private PositionData() {}
  
  public PositionData(Decimal netPrice, Decimal grossPrice, Decimal discountPrice, Decimal basePrice, Decimal unitPrice, int itemIndex, UUID uuid, boolean manual) {
    this.manual = manual;
    this.index = itemIndex;
    this.netPrice = netPrice;
    this.grossPrice = grossPrice;
    this.discountPrice = discountPrice;
    this.basePrice = basePrice;
    this.unitPrice = unitPrice;
    this.uuid = uuid;
    this.discounted = true;
  }
  
  public PositionData(LoyaltyTicket ticket, boolean update, int i, boolean manual) {
    this.manual = manual;
    this.index = i;
    // netPrice holds the line's original price, grossPrice and basePrice both hold its net price,
    // and discountPrice the line value.
    this.netPrice = ticket.getLineOriginalPrice(i);
    this.grossPrice = ticket.getLineNetPrice(i);
    this.discountPrice = ticket.getLineValue(i);
    this.basePrice = ticket.getLineNetPrice(i);
    this.unitPrice = ticket.getLineUnitPrice(i);
    this.uuid = ticket.getLineUuid(i);
    // Reduces to: update is set, the line is not prepaid, discount-locked or locked, and either
    // manual is set or the line is already discounted. Otherwise discounted stays false.
    if (((!manual || !update || ticket.isLinePrepaid(i) || ticket
      .isLineDiscountLocked(i) || ticket.isLineLocked(i)) && (manual || 
      !update || !ticket.isLineDiscounted(i) || ticket.isLinePrepaid(i) || ticket
      .isLineDiscountLocked(i) || ticket.isLineLocked(i))) ? 
      false : true)
      this.discounted = true; 
  }
  
  /**
   * Runs the four-argument constructor first, then overrides locked.
   */
  public PositionData(LoyaltyTicket ticket, boolean update, int i, boolean locked, boolean manual) {
    this(ticket, update, i, manual);
    this.locked = locked;
  }
  
  /**
   * Field-by-field copy sharing the same Decimal and UUID references.
   */
  public PositionData copy() {
    PositionData copy = new PositionData();
    copy.index = this.index;
    copy.netPrice = this.netPrice;
    copy.grossPrice = this.grossPrice;
    copy.discountPrice = this.discountPrice;
    copy.basePrice = this.basePrice;
    copy.unitPrice = this.unitPrice;
    copy.discounted = this.discounted;
    copy.uuid = this.uuid;
    copy.manual = this.manual;
    return copy;
  }
}
