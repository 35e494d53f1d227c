/*
 * Holds five Decimal values of a loyalty amount. The no-argument constructor sets them all to zero
 * and marks the instance empty, while the five-argument constructor stores copies of its arguments
 * and clears the flag. No method reassigns a field after construction, and callers only read the
 * values back through the getters.
 */
package loyalty2;

import decimal.Decimal;
import decimal.Decimals;

public class Amounts {

   private Decimal base;
   private Decimal discount;
   private Decimal tax;
   private Decimal total;
   private Decimal rounded;
   /**
    * True only for instances made by the no-argument constructor.
    */
   private boolean empty;

   public Amounts() {
      this.base = Decimals.ZERO;
      this.discount = Decimals.ZERO;
      this.tax = Decimals.ZERO;
      this.total = Decimals.ZERO;
      this.rounded = Decimals.ZERO;
      this.empty = true;
   }

   public Amounts(Decimal amount, Decimal discountLimit, Decimal discountRate, Decimal place, Decimal discountPower) {
      this.base = Decimals.ZERO;
      this.discount = Decimals.ZERO;
      this.tax = Decimals.ZERO;
      this.total = Decimals.ZERO;
      this.rounded = Decimals.ZERO;
      this.empty = false;
      this.base = Decimals.copyOf(amount);
      this.discount = Decimals.copyOf(discountLimit);
      this.tax = Decimals.copyOf(discountRate);
      this.total = Decimals.copyOf(place);
      this.rounded = Decimals.copyOf(discountPower);
   }

   public Decimal getBase() {
      return this.discount;
   }

   public Decimal getDiscount() {
      return this.tax;
   }

   public Decimal getTax() {
      return this.total;
   }

   public Decimal getTotal() {
      return this.rounded;
   }

   public boolean isEmpty() {
      return this.empty;
   }
}
