/*
 * Holds the discount groups of one promotion with the basket items they cover, a quantity, a
 * revision number and an optional total, which DiscountCalculator reads when it builds its sale
 * document. The constructors keep the caller's lists themselves, not copies. So allocateDiscounts
 * edits the same lists the caller sees, then hands the item list back through setItems. itemsById
 * regroups the items by ticket line index for the final trigger records.
 */
package promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.pricing.DiscountSetting.DiscountType;
import app.session2.SaleDocument;
import decimal.Amounts;
import decimal.Decimal;

public class Basket {
	private ArrayList<DiscountGroup>groups;
	private ArrayList<BasketItem>items; 
  /**
   * No constructor sets this, so getResults returns null until setResults is called.
   */
  private ArrayList<SaleDocument> results;
	
	private int quantity;
	private int revision;
	
	/**
	 * Zero unless the five-argument constructor supplies it; applyDiscounts uses a positive total
	 * as the reference amount under Regula_RabatZaPunkty.
	 */
	private Decimal total;
	
	public Basket(ArrayList<DiscountGroup> groups, ArrayList<BasketItem> items, int quantity, int revision) {
		this.groups = new ArrayList<DiscountGroup>();
		this.items = new ArrayList<BasketItem>();
		this.quantity = 0;
		this.revision = 0;
		this.total = Amounts.fromInt(0);
		
		this.groups = groups;
		this.items = items;
		
		this.quantity = quantity;
		this.revision = revision;
	}

	public Basket(ArrayList<DiscountGroup> groups, ArrayList<BasketItem> items, int quantity, int revision, Decimal total) {
		this.groups = new ArrayList<DiscountGroup>();
		this.items = new ArrayList<BasketItem>();
		this.quantity = 0;
		this.revision = 0;
		this.total = Amounts.fromInt(0);
		
		this.groups = groups;
		this.items = items;
		
		this.quantity = quantity;
		this.revision = revision;
		this.total = total;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public int getRevision() {
		return revision;
	}
	
	/**
	 * Builds a fresh map on each call; items sharing an index collapse to the last one in list
	 * order, so two items at index 3 leave only the later.
	 */
	public HashMap<Integer, BasketItem> itemsById() {
		HashMap<Integer, BasketItem> ret = new HashMap<Integer, BasketItem>();
		
		for (BasketItem item : items) {
			ret.put(item.getIndex(), item);
		}
		
		return ret;
	}

	public ArrayList<BasketItem> getItems() {
		return items;
	}

	public ArrayList<DiscountGroup> getGroups() {
		return groups;
	}
	
	public Decimal getTotal() {
		return total;
	}

	// Returns the single rate shared by all groups, or null when any group is not a rate discount or the rates differ.
	public Decimal getCommonRate() {
		Decimal ret = null;
		HashSet<Decimal> rates = new HashSet<Decimal>();
	
		for (DiscountGroup group : groups) {
			if (group.getType().getType() == DiscountType.RATE) {
				rates.add(group.getType().getValue());
				if (rates.size() > 1) return null;
			} else return null;
		}
		if (rates.size() == 1) ret = rates.iterator().next();
		
		return ret;
	}

  public ArrayList<SaleDocument> getResults() {
    return results;
  }
  
	public void setItems(ArrayList<BasketItem> items) {
		this.items = items;
	}
  
  public void setResults(ArrayList<SaleDocument> results) {
    this.results = results;
  }
}
