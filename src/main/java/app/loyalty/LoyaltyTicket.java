/*
 * Extends the document manager with line-level pricing and discount operations addressed by line
 * index, plus whole-receipt total discount, recalculation and rounding control. Most setters that
 * change a line can throw RuleException. Nested enums and interfaces describe discount kinds,
 * tags, requests, promotions and option entries used by these calls and by LoyaltySession.
 */
package app.loyalty;

import app.pricing.DiscountSetting;
import app.session2.SaleDocument;
import decimal.Decimal;
import document.display.DocumentManager;
import java.util.ArrayList;
import discount.ReceiptTypes.RoundingStrategy;

public interface LoyaltyTicket extends DocumentManager {
  /**
   * Sets a discount amount on the line at the given index; the boolean is passed through as given.
   */
  void setLineDiscount(int paramInt, Decimal paramDecimal, boolean paramBoolean) throws RuleException;
  
  void setTotalDiscount(Decimal paramDecimal);
  
  PrinterCallbacks getDiscountSettings();
  
  void setLinePromotion(int paramInt, PromotionLine paramPromotionLine);
  
  Decimal getLineUnitPrice(int paramInt);
  
  Decimal getLineDiscountAmount(int paramInt);
  
  /**
   * Applies a discount request to one line; the three boolean flags are passed through unchanged
   * to the implementation.
   */
  void applyDiscount(int paramInt, DiscountRequest paramDiscount, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) throws RuleException;
  
  Decimal getLineNetPrice(int paramInt);
  
  void recalculate();
  
  void setLineReason(int paramInt, DiscountSetting paramDiscountSetting) throws RuleException;
  
  RoundingStrategy getPaymentProvider();
  
  Decimal getLinePointsValue(int paramInt);
  
  void removeLineDiscount(int paramInt) throws RuleException;
  
  boolean isLoyaltyActive();
  
  boolean isLineDiscountable(int paramInt);
  
  void clearLineDiscount(int paramInt);
  
  void setLineMaxDiscount(int paramInt, Decimal paramDecimal) throws RuleException;
  
  /**
   * Registers an option entry, which supplies a label, description, limit and value.
   */
  void addDiscountListener(OptionEntry paramOptionEntry);
  
  void setDiscountItems(ArrayList<SaleDocument> paramArrayList);
  
  void setRoundingEnabled(boolean paramBoolean);
  
  void setLinePrice(int paramInt, Decimal paramDecimal) throws RuleException;
  
  public static enum TriggerMode {
    TRIGER, DISCOUNTED, BOTH, NOT_DEFINED;
  }
  
  public static enum TaxCategory {
    NO, GR10, ZL1;
  }
  
  public static interface Promotion {
    String getName();
    
    Decimal getDiscount();
    
    void setDiscount(Decimal param1Decimal);
    
    String getId();
  }
  
  public static enum CardProgram {
    DEFAULT, PC_LOYALTY;
  }
  
  public static interface PromotionLine {
    String getKey();
    
    String getTitle();
    
    Decimal getAmount();
    
    String getCategory();
    
    Decimal getValue();
  }
  
  /**
   * Implements DiscountTag, so any constant can be passed wherever a tag is expected, for example
   * to LoyaltySession.addDiscount or from DiscountRequest.getSource.
   */
  public static enum DiscountType implements DiscountTag {
    RABAT_PROCENTOWY_NA_POZYCJE, RABAT_PROCENTOWY_NA_CALY_PARAGON, RABAT_KONTRAHENTA, RABAT_PROCENTOWY_Z_KARTOTEKI_TOWARU, RABAT_KWOTOWY_NA_CALY_PARAGON, RABAT_KWOTOWY_KUPONOWY, RABAT_KWOTOWY_NA_POZYCJE, RABAT_Z_LISTY, NOT_DEFINED;
  }
  
  /**
   * Has no members; it only marks types that can serve as a discount tag.
   */
  public static interface DiscountTag {}
  
  /**
   * Adds nothing to DiscountSetting, so an instance is accepted anywhere a DiscountSetting is,
   * such as setLineReason.
   */
  public static interface DiscountError extends DiscountSetting {}
  
  public static interface OptionEntry {
    String getLabel();
    
    String getDescription();
    
    Decimal getLimit();
    
    Decimal getValue();
  }
  
  /**
   * Passed to applyDiscount; its amount is the one value it lets callers change.
   */
  public static interface DiscountRequest {
    void setAmount(Decimal param1Decimal);
    
    String getName();
    
    DiscountSetting getReason();
    
    LoyaltyTicket.DiscountTag getSource();
    
    Decimal getBase();
    
    Decimal getDiscountValue();
  }
}
