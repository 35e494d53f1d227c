/*
 * Defines a loyalty service session: connection and readiness checks, session id and customer,
 * product and reward coupons, and hooks that load, prepare, refresh and finish a receipt document.
 * The receipt load, prepare and finish calls may throw RuleException. Discounts are added by name
 * with a setting and a tag, and session settings come back as a rule value.
 */
package app.loyalty;

import app.catalog.CardFormatList;
import app.customer.NamedCode;
import app.db.result.Identifier;
import app.pricing.DiscountSetting;
import coupon.Coupon;
import document.display.DocumentManager;
import java.util.List;

public interface LoyaltySession {
  Coupon[] getProducts();
  
  boolean isConnected();
  
  void prepareReceipt(LoyaltyTicket paramLoyaltyTicket) throws RuleException;
  
  void finishReceipt(LoyaltyTicket paramLoyaltyTicket) throws RuleException;
  
  Coupon[] getRewards();
  
  void refreshReceipt(boolean paramBoolean, DocumentManager paramDocumentManager);
  
  boolean isReady();
  
  String getSessionId();
  
  NamedCode getCustomer();
  
  void loadReceipt(DocumentManager paramDocumentManager) throws RuleException;
  
  DocumentManager.ItemState buildOption(LoyaltyTicket paramLoyaltyTicket);
  
  List<Object> listEntries(DocumentManager.ReceiptItems paramReceiptItems);
  
  void addDiscount(String paramString, DiscountSetting paramDiscountSetting, LoyaltyTicket.DiscountTag paramDiscountTag);
  
  void setLoyaltyListener(CardFormatList paramCardFormatList);
  
  /**
   * Takes an identifier and a document and returns a split source for them.
   */
  SplitSource calculate(Identifier paramIdentifier, DocumentManager paramDocumentManager);
  
  RuleValue getSessionSettings();
}
