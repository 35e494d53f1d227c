/*
 * Pairs a discount setting, read by its type and value, with the basket items it covers, plus a
 * balance and a threshold. Both constructors keep the caller's list itself, and allocateDiscounts
 * edits that list in place as lines split.
 */
package promotion;

import java.util.ArrayList;

import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;

public class DiscountGroup {
/**
 * Starts at zero; a positive balance makes allocateDiscounts split lines.
 */
private Decimal balance; 
  private DiscountSetting type;
	/**
	 * Zero unless given; applyDiscounts uses it only when it is positive under
	 * Regula_RabatZaPunkty.
	 */
	private Decimal threshold;
	private ArrayList<BasketItem> items;
	
	public DiscountGroup(DiscountSetting type, ArrayList<BasketItem> items) {
		this.balance = Amounts.ZERO;
    this.type = null;
		this.items = new ArrayList<BasketItem>();
		
		this.type = type;
		this.items = items;
		this.threshold = Amounts.fromInt(0);
	}

	public DiscountGroup(DiscountSetting type, ArrayList<BasketItem> items, Decimal threshold) {
		this.balance = Amounts.ZERO;
    this.type = null;
		this.items = new ArrayList<BasketItem>();
		this.threshold = Amounts.fromInt(0);
		
		this.type = type;
    this.items = items;
		this.threshold = threshold;
	}
  
	public DiscountSetting getType() {
		return type;
	}
  
	public Decimal getBalance() {
    return balance;
  }
	
	public Decimal getThreshold() {
		return threshold;
	}

	public ArrayList<BasketItem> getItems() {
    return items;
  }
	
  public void setBalance(Decimal balance) {
    this.balance = balance;
  }
	
	public void setItems(ArrayList<BasketItem> items) {
		this.items = items;
	}
}
