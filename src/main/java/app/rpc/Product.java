/*
 * Holds one product entry: sku, name, description, current and old price, allowed quantity range
 * and a pricing date. oldPrice can be set but has no getter, pricing stays null until set, and
 * both quantity bounds start at zero.
 */
package app.rpc;

import datetime.CalendarDate;
import decimal.Decimal;

public class Product {
    private Decimal price;
	private Decimal oldPrice;
	private int minQuantity;
    private int maxQuantity;
	private CalendarDate pricing=null;
   	private String sku;
	private String name;
	private String description;

public Decimal getPrice() { return price; }
public String getSku() { return sku; }
public int getMaxQuantity() { return maxQuantity; }
public int getMinQuantity() { return minQuantity; }
public CalendarDate getPricing() { return pricing; }
public String getDescription() { return description; }
public String getName() { return name; }

public void setSku(String option) { sku=option; }
public void setMaxQuantity(int option) { maxQuantity=option; }
public void setMinQuantity(int option) { minQuantity=option; }
public void setDescription(String option) { description=option; }
public void setName(String option) { name=option; }
public void setPrice(Decimal option) { price=option; }
public void setOldPrice(Decimal option) { oldPrice=option; }
public void setPricing(CalendarDate option) { pricing=option; }
}
