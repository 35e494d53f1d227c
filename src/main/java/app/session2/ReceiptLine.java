package app.session2;

import app.db.result.Identifier;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PromoRules;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;
import velmevan.IdFactories;

/**
 * The Class ReceiptLine.
 */
public class ReceiptLine implements LoyaltyTicket.DiscountRequest
{
  
  /** The amount. */
  private Decimal amount = null;
  
  /** The base amount. */
  private Decimal baseAmount = Amounts.ZERO;
  
  /** The customer. */
  private Identifier customer = null;
  
  /** The description. */
  private String description = "";
  
  /** The price value. */
  private DiscountSetting priceValue = null;
  
  /** The loyalty type. */
  private LoyaltyTicket.CardProgram loyaltyType = LoyaltyTicket.CardProgram.PC_LOYALTY;
  
  /** The rate kind. */
  private LoyaltyTicket.TriggerMode rateKind = LoyaltyTicket.TriggerMode.NOT_DEFINED;
  
  /** The discount type. */
  private LoyaltyTicket.DiscountTag discountType = PromoRules.PromoRuleType.NotDefined;
  
  /** The code. */
  private String code = "";
  
  /** The enabled. */
  private boolean enabled = false;
  
  /**
   * The constructor.
   *
   * @param customer the customer
   * @param description the description
   * @param amount the amount
   * @param priceValue the price value
   * @param rateKind the rate kind
   * @param discountType the discount type
   * @param code the code
   * @param baseAmount the base amount
   * @param enabled the enabled
   */
  public ReceiptLine(Identifier customer, String description, Decimal amount, DiscountSetting priceValue, LoyaltyTicket.TriggerMode rateKind, LoyaltyTicket.DiscountTag discountType, String code, Decimal baseAmount, boolean enabled)
  {
    // A null customer gets a freshly created identifier, so getters never return a null customer
    // for this line.
    if (customer == null) {
      customer = IdFactories.create().ofNull();
    }
    // A null price value becomes a NONE discount built from the baseAmount field. At this point
    // that field still holds its initializer, zero, not the constructor argument.
    if (priceValue == null) {
      priceValue = DiscountFactory.create(DiscountSetting.DiscountType.NONE, this.baseAmount);
    }
    // The setting is rebuilt through the factory from its type and value, so this line never keeps
    // the caller's instance.
    this.priceValue = DiscountFactory.create(priceValue.getType(), priceValue.getValue());
    this.amount = amount;
    this.customer = customer;
    this.description = description;
    this.rateKind = rateKind;
    this.discountType = discountType;
    // The base amount is assigned as given and may be null if the caller passes null.
    this.baseAmount = baseAmount;
    this.code = code;
    this.enabled = enabled;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#setAmount(decimal.Decimal)
   */
  public void setAmount(Decimal amount)
  {
    // Replaces the discount value that getDiscountValue returns.
    this.amount = amount;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#getName()
   */
  public String getName()
  {
    // Returns the description given at construction. The factory variants without a description
    // pass an empty string.
    return this.description;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#getReason()
   */
  public DiscountSetting getReason()
  {
    return this.priceValue;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#getSource()
   */
  public LoyaltyTicket.DiscountTag getSource()
  {
    return this.discountType;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#getBase()
   */
  public Decimal getBase()
  {
    return this.baseAmount;
  }
  
  /* (non-Javadoc)
   * @see app.loyalty.LoyaltyTicket.DiscountRequest#getDiscountValue()
   */
  public Decimal getDiscountValue()
  {
    // The discount amount itself. getBase returns the separate base amount.
    return this.amount;
  }
}
