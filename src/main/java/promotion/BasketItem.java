/*
 * Describes one basket position: its ticket line index, amount, ticket line uuid, a discount share
 * with the original amount it came from, and two flags passed on into PositionData.
 * allocateDiscounts rewrites index, amount and discount share in place as ticket lines are split,
 * matching items by uuid.
 */
package promotion;

import java.util.UUID;

import decimal.Amounts;
import decimal.Decimal;

public class BasketItem {
  private Decimal discountedAmount;
	private Decimal originalAmount;
	private UUID uuid;
	
	/**
	 * Ticket line position; after splits it is reassigned from the discounted line that has the
	 * same uuid.
	 */
	private int index;
  private Decimal amount;
  private boolean prorated;
  private boolean rounded;

	/**
	 * Delegates to the four-argument constructor, so prorated is false, then fills in the discount
	 * share and original amount; allocateDiscounts uses it for split parts.
	 */
	public BasketItem(int index, Decimal amount, UUID uuid, Decimal discountedAmount, Decimal originalAmount, boolean rounded) {
		this(index, amount, rounded, uuid);
		
		this.discountedAmount = discountedAmount;
		this.originalAmount = originalAmount;
		this.uuid = uuid;
	}
	
	public BasketItem(int index, Decimal amount, UUID uuid, boolean prorated, boolean rounded) {
    this.discountedAmount = Amounts.ZERO;
		this.originalAmount = Amounts.ZERO;
		
    this.index = index;
    this.amount = amount;
		this.uuid = uuid;
		
    this.prorated = prorated;
    this.rounded = rounded;
  }
	
  public BasketItem(int index, Decimal amount, boolean rounded, UUID uuid) {
    this.discountedAmount = Amounts.ZERO;
		this.originalAmount = Amounts.ZERO;
		this.prorated = false;
    this.index = index;
    this.amount = amount;
		this.uuid = uuid;
    this.rounded = rounded;
  }
	
	public int getIndex() {
    return index;    
  }
	
  public Decimal getAmount() {
    return amount;
  }
	
	public Decimal getOriginalAmount() {
		return originalAmount;
	}
  
  public UUID getUuid() {
		return uuid;
	}
  
  public Decimal getDiscountedAmount() {
    return discountedAmount;    
  } 
  
  public boolean getProrated() {
    return prorated;
  }
  
  public boolean getRounded() {
    return rounded;
  }  

  public void setIndex(int index) {
    this.index = index;
  }

  public void setAmount(Decimal amount) {
    this.amount = amount;
  }
  
  public void setDiscountedAmount(Decimal discountedAmount) {
    this.discountedAmount = discountedAmount;
  }
}
