/*
 * Adapts a catalog Customer to CustomerAccount. Level, code, group, name and id map straight to
 * the customer, and the cards of all its nested accounts are treated as one list. countCards and
 * getCard walk the same nested iteration order, so any index from zero to below countCards finds a
 * card.
 */
package app.customer;

import app.catalog.Customer;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.Iterator;
import velmevan.IdFactories;
import app.db.result.Identifier;

public class CustomerWrapper
  implements CustomerAccount
{
  private Customer cardStore;
  private CustomerService service;
  
  public CustomerWrapper(Customer customer, CustomerService service) {
    this.cardStore = customer;
    this.service = service;
  }

  @Override
  public int getLevel() {
    return this.cardStore.getLevelNumber();
  }

  @Override
  public String getCode() {
    return this.cardStore.getExternalId();
  }

  @Override
  public Decimal getGroup() {
    return this.cardStore.getDiscountRate();
  }

  @Override
  public int countCards() {
    
    int cardCount = 0;
    // Sums the cards across every nested account by stepping through each account's entries.
    for (Iterator<app.catalog.CustomerAccount> iterCustomers = this.cardStore.getEntries().iterator(); iterCustomers.hasNext(); ) {
      app.catalog.CustomerAccount cardAccount = iterCustomers.next();
      for (Iterator<app.catalog.CustomerCard> iterCards = cardAccount.getEntries().iterator(); iterCards.hasNext();) {
        iterCards.next();
        
        cardCount++;
      } 
    } 
    
    return cardCount;
  }

  @Override
  public int getMaxCards() {
    // The maximum card count is taken from the customer's default price level.
    return this.cardStore.getDefaultPriceLevel();
  }

  @Override
  public CustomerCard getCard(int cardNo) throws CustomerException {
    
    ArrayList<CustomerCard> cards = new ArrayList();
    
    int i = 0;
    for (Iterator<app.catalog.CustomerAccount> iterCustomers = this.cardStore.getEntries().iterator(); iterCustomers.hasNext(); ) {
      app.catalog.CustomerAccount cardAccount = iterCustomers.next();
      // The index runs across accounts: i grows after each card and is never reset per account.
      // With accounts holding 2 and 3 cards, index 3 selects the second card of the second
      // account. The card found is rebuilt from its packet and tagged with its account's type.
      for (Iterator<app.catalog.CustomerCard> iterCards = cardAccount.getEntries().iterator(); iterCards.hasNext(); i++) {
        app.catalog.CustomerCard pricelevel = iterCards.next();
        
        if (i == cardNo) {
          CustomerCardImpl card = new CustomerCardImpl(pricelevel.toPacket(), this.service);
          card.setAccountType(cardAccount.getType());
          return card;
        } 
      } 
    } 

    
    // Reached for a negative index or one that is not below the card count.
    throw new CustomerException("Nie znaleziono karty");
  }


  @Override
  public Identifier getId() {
    return IdFactories.create().ofInt(this.cardStore.getId());
  }

  @Override
  public String getName() {
    return this.cardStore.getName();
  }
}
