/*
 * Records one product line's index, uuid, amount and manual flag; originalUuid starts equal to
 * uuid and keeps that value when setUuid later replaces uuid, and locked starts false.
 */
package app.loyalty;

import decimal.Amounts;
import decimal.Decimal;
import java.util.UUID;

public class PositionEntry {
  public int index = 0;
  
  private boolean locked = false;
  
  public UUID uuid;
  
  public UUID originalUuid;
  
  public Decimal amount = Amounts.ZERO;
  
  public boolean manual;
  
  public PositionEntry(int productIndex, UUID productUuid, Decimal amount, boolean manual) {
    this.index = productIndex;
    this.uuid = productUuid;
    this.originalUuid = productUuid;
    this.amount = amount;
    this.manual = manual;
  }
  
  public boolean isLocked() {
    return this.locked;
  }
  
  public void setLocked(boolean value) {
    this.locked = value;
  }
  
  public void setUuid(UUID value) {
    this.uuid = value;
  }
}
