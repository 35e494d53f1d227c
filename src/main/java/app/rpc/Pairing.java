/*
 * Holds a code and a Decimal price, both set and read through plain accessors.
 */
package app.rpc;

import decimal.Decimal;

public class Pairing {
private Decimal price;
private String code;

public String getCode() { return code; }
public Decimal getPrice() { return price; }

public void setCode(String option) { code=option; }
public void setPrice(Decimal option) { price=option; }
}
