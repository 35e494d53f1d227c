/*
 * Read-only view of net, gross, tax and discount decimal amounts.
 */
package app.loyalty;

import decimal.Decimal;

public interface Totals {
  Decimal getNet();
  
  Decimal getGross();
  
  Decimal getTax();
  
  Decimal getDiscount();
}
