package app.pricing;

import decimal.Decimal;

public interface DiscountSetting {

  enum DiscountType {
    /**
     * No discount
     */
    NONE,
    /**
     * Rate
     */
    RATE,
    /**
     * Value
     */
    VALUE,
    /**
     * Markup rate
     */
    MARKUP_RATE,
    /**
     * Markup value
     */
    MARKUP_VALUE
  }

  /**
   * The kind of adjustment, which decides how the value is applied.
   */
  DiscountType getType();

  Decimal getValue();
}
