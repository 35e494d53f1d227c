/*
 * Holds a key, a value and an expiry date given at construction and exposes the key as its name
 * through NamedCode; the account identifier fields start out null.
 */
package app.customer;

import app.db.result.Identifier;
import datetime.CalendarDate;

class CardCodeEntry
  implements NamedCode
{
  private Identifier accountId = null;
  
  private Identifier secondaryAccountId = null;
  
  private String key;
  
  private String value;
  
  private CalendarDate expiry;


  
  CardCodeEntry(String key, String value, CalendarDate expiry) {
    this.key = key;
    this.value = value;
    this.expiry = expiry;
  }


  @Override
  public String getName() {
    return this.key;
  }
}
