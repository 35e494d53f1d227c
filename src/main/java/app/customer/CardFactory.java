/*
 * Static entry points that build customer cards and named code entries. The lookup variant builds
 * a card from a user code, then fills it with answers a CardLookup gives for that card's display
 * code.
 */
package app.customer;

import app.db.result.Identifier;
import datetime.CalendarDate;

public class CardFactory {
  public static CustomerCard createCard(CustomerService service) {
    return new CustomerCardImpl(service);
  }


  
  public static CustomerCard createCardByCode(String code, CustomerService service) {
    return new CustomerCardImpl(code, service);
  }


  
  /**
   * The provider is queried with the display code, so it receives the decoded code when the card's
   * data source is cached. The secondary account is resolved only when a primary account was
   * found; otherwise it stays null. The isValid result is stored as the locked flag, parseDate as
   * the invalidated date, and getDiscount as the card type.
   */
  public static CustomerCard createCardWithLookup(String userCode, CustomerService service, CardLookup provider) {
    CustomerCard card = new CustomerCardImpl(userCode, service);
    String customer = card.getDisplayCode();
    
    boolean locked = provider.isValid(customer);
    CalendarDate expiryDate = provider.parseDate(customer);
    int discountLevel = provider.getDiscount(customer);
    Identifier accountId = provider.findAccountId(customer);
    Identifier secondaryAccountId = null;
    if (accountId != null)
      secondaryAccountId = provider.resolveAccount(accountId, customer);
    card.setLocked(locked);
    card.setInvalidatedDate(expiryDate);
    card.setAccountId(accountId);
    card.setSecondaryAccountId(secondaryAccountId);
    card.setCardType(discountLevel);
    return card;
  }


  
  public static NamedCode createCardEntry(String key, String value, CalendarDate expiry) {
    return new CardCodeEntry(key, value, expiry);
  }
}
