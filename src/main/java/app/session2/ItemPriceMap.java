package app.session2;

import java.util.HashMap;

import app.loyalty.LoyaltyTicket;
import decimal.Amounts;
import decimal.Decimal;

/**
 * The Class ItemPriceMap.
 */
public class ItemPriceMap
{
  
  /** The prices. */
  private HashMap<Integer, Decimal> prices = new HashMap();
  
  /**
   * The constructor.
   */
  public ItemPriceMap() {}
  
  /**
   * The constructor.
   *
   * @param receipt the receipt
   */
  public ItemPriceMap(LoyaltyTicket receipt)
  {
    // Every line index gets an entry, so getCount equals the ticket's line count.
    for (int i = 0; i < receipt.getLineCount(); i++)
    {
      Decimal amount = Amounts.ZERO;
      // Removed, discountable and protected lines are stored as zero, so hasPositiveAmount is
      // false for them.
      if ((!receipt.isLinePrepaid(i)) && (!receipt.isLineDiscountable(i)) && (!receipt.isLineLocked(i))) {
        amount = receipt.getLineNetPrice(i);
      }
      setPrice(i, amount);
    }
  }
  
  /**
   * Gets the count.
   *
   * @return the count
   */
  public int getCount()
  {
    return this.prices.size();
  }
  
  /**
   * Checks for positive amount.
   *
   * @param index the index
   * @return true, if successful
   */
  public boolean hasPositiveAmount(int index)
  {
    // An index with no entry counts as not positive. Zero and negative amounts do too.
    return (this.prices.containsKey(Integer.valueOf(index))) && this.prices.get(Integer.valueOf(index)).compareTo2(Amounts.ZERO) > 0;
  }
  
  /**
   * Sets the price.
   *
   * @param i the line index
   * @param amount the amount
   */
  public void setPrice(int i, Decimal amount)
  {
    // Replaces any earlier amount stored for the same index.
    this.prices.put(Integer.valueOf(i), amount);
  }
}
