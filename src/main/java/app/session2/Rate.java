package app.session2;

import java.util.UUID;

import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import app.pricing.DiscountSetting;
import app.rules.ReceiptItemRule;
import app.trifft.service.CouponDocument;
import decimal.Decimal;

/**
 * The Class Rate.
 */
public class Rate {
  
  /** The sort order. */
  private int sortOrder = 0;
  
  /**
   * The Enum RateType.
   */
  public enum RateType {
    /** The trigger. */
    TRIGGER, 
 /** The discount. */
 DISCOUNT
  }
  
  /** The kind. */
  private RateType kind = RateType.DISCOUNT;
  
  /** The value kind. */
  private DiscountSetting.DiscountType valueKind = DiscountSetting.DiscountType.VALUE;
  
  /** The description. */
  private String description = null;
  
  /** The uuid. */
  private UUID uuid;
  
  /** The base. */
  private Decimal base;
  
  /** The limit. */
  private Decimal limit;
  
  /** The extra. */
  private Decimal extra;
  
  /** The threshold. */
  private Decimal threshold;
  
  /**
   * The constructor.
   *
   * @param rules the rules
   * @param sortOrder the sort order
   * @param uuid the uuid
   * @param kind the kind
   * @param valueKind the value kind
   * @param base the base
   * @param limit the limit
   * @param extra the extra
   * @param threshold the threshold
   */
  Rate( PromoRules rules, int sortOrder, UUID uuid, RateType kind,
                   DiscountSetting.DiscountType valueKind, Decimal base,
                   Decimal limit, Decimal extra, Decimal threshold ) {
    // The numeric fields are stored as given, and nulls are accepted.
    this.sortOrder = sortOrder;
    this.uuid = uuid;
    this.kind = kind;
    this.valueKind = valueKind;
    this.base = base;
    this.limit = limit;
    this.extra = extra;
    this.threshold = threshold;

    // Option 200 supplies the description. A null rule set leaves the description null.
    if ( rules != null ) try {
        RuleOption item = rules.getItemAt( 200 );

        if ( item != null && item.getText() != null && !( item.getText().isEmpty() ) ) {

        	String text = item.getText();

        	// A non-empty resolved code replaces the raw option text. Otherwise the raw text is
        	// kept.
        	String code = CouponDocument.resolveCode(text);

            if (code != null && !code.isEmpty()) {
                text = code;
            }

        	setDescription( text );
        }

    } catch ( Exception e ) {
    	// Any failure while reading the option is printed and swallowed, so the Rate is still
    	// built, possibly without a description.
    	e.printStackTrace();
    }
  }
  
  /**
   * Gets the limit.
   *
   * @return the limit
   */
  public Decimal getLimit() {
    return this.limit;
  }
  
  /**
   * Gets the value kind code.
   *
   * @return the value kind code
   */
  public int getValueKindCode() {
    // RATE maps to 1, and VALUE and every other type map to 0.
    switch (this.valueKind) {
    case RATE:
      return 1;
    }
    return 0;
  }
  
  /**
   * Gets the base.
   *
   * @return the base
   */
  public Decimal getBase() {
    return this.base;
  }
  
  /**
   * Gets the type code.
   *
   * @return the type code
   */
  public int getTypeCode() {
    // DISCOUNT and any unmatched kind map to ReceiptItemRule.count. TRIGGER maps to schemaVersion.
    switch (this.kind) {
    case DISCOUNT:
      return ReceiptItemRule.count;
    case TRIGGER:
      return ReceiptItemRule.schemaVersion;
    }
    return ReceiptItemRule.count;
  }
  
  /**
   * Gets the description.
   *
   * @return the description
   */
  public String getDescription() {
    return this.description;
  }
  
  /**
   * Gets the threshold.
   *
   * @return the threshold
   */
  public Decimal getThreshold() {
    return this.threshold;
  }
  
  /**
   * Gets the extra.
   *
   * @return the extra
   */
  public Decimal getExtra() {
    return this.extra;
  }
  
  /**
   * Gets the uuid.
   *
   * @return the uuid
   */
  public UUID getUuid() {
    return this.uuid;
  }
  
  /**
   * Sets the description.
   *
   * @param description the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }
}
