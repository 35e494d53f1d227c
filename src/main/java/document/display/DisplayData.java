/*
 * Read-only set of document totals (amount, discount, tax, net and gross), headed by a CodeHolder.
 */
package document.display;

import decimal.Decimal;

import app.codes.CodeHolder;

public abstract interface DisplayData
{
  public abstract CodeHolder getHeader();
  
  public abstract Decimal getAmount();
  
  public abstract Decimal getDiscount();
  
  public abstract Decimal getTax();
  
  public abstract Decimal getNet();
  
  public abstract Decimal getGross();
}
