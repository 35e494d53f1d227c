/*
 * Extracts coupon settings from a promo rule's options by id: 5 name, 10 amount cap, 20 code, 40
 * limit step and 50 label, each paired with a flag. Both coupon services build one per call and
 * rely on the flags to decide capping, rounding and whether a coupon can be emitted.
 */
package app.coupon.emission;

import app.loyalty.PromoRules;
import app.loyalty.RuleOption;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;

public class CouponRule {
  public ArrayList<RuleOption> options = null;

  private boolean amountSet = false;
  private Decimal amount = Amounts.ZERO;
  private boolean limitSet = false;
  private Decimal limit = Amounts.ZERO;

  private boolean nameSet = false;
  private String name = "";
  private boolean codeSet = false;
  private String code = "";
  private boolean labelSet = false;
  private String label = "";
  
  public CouponRule(PromoRules rules) {
    this.options = rules.getItems();
    // Options with other ids are ignored; a repeated id overwrites the value, while a flag once
    // set stays set even if the later value is empty.
    for (int itemIndex = 0; itemIndex < this.options.size(); itemIndex++) {
      switch (this.options.get(itemIndex).getId()) {
      case 5: 
        setName(this.options.get(itemIndex).getText());
        if ((getName() != null) && (getName().length() > 0)) {
          setNameSet(true);
        }
        break;
      case 10: 
        setAmount(this.options.get(itemIndex).getAmount());
        // Only a positive amount sets the flag, so a zero or negative amount never caps the base.
        if ((getAmount() != null) && (getAmount().isPositive())) {
          setAmountSet(true);
        }
        break;
      case 20: 
        setCode(this.options.get(itemIndex).getText());
        // The flag test runs on the padded code: null text leaves the previous code and flag as
        // they were, but empty text becomes "0000" and sets the flag.
        if ((getCode() != null) && (getCode().length() > 0)) {
          setCodeSet(true);
        }
        break;
      case 40: 
        setLimit(this.options.get(itemIndex).getAmount());
        // Any non-null limit sets the flag, zero included; the services skip a zero limit
        // themselves.
        if (getLimit() != null) {
          setLimitSet(true);
        }
        break;
      case 50: 
        setLabel(this.options.get(itemIndex).getText());
        if ((getLabel() != null) && (getLabel().length() > 0)) {
          setLabelSet(true);
        }
        break;
      }
    }
  }

  public String getLabel() {
    return label;
  }


  public String getCode() {
    return code;
  }

  public Decimal getAmount() {
    return amount;
  }

  public String getName() {
    return name;
  }

  public Decimal getLimit() {
    return limit;
  }

  public boolean isCodeSet() {
    return codeSet;
  }

  public boolean isAmountSet() {
    return amountSet;
  }

  public boolean isNameSet() {
    return nameSet;
  }

  public boolean isLimitSet() {
    return limitSet;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setLabelSet(boolean labelSet) {
    this.labelSet = labelSet;
  }

  /**
   * Left-pads with zeros and keeps the last four characters: "12" becomes "0012" and "123456"
   * becomes "3456"; null keeps the previous code.
   */
  public void setCode(String code) {
    if (code == null) {
      return;
    }
    code = "0000".concat(code);
    this.code = code.substring(code.length() - 4, code.length());
  }

  public void setCodeSet(boolean codeSet) {
    this.codeSet = codeSet;
  }

  public void setAmountSet(boolean amountSet) {
    this.amountSet = amountSet;
  }

  public void setAmount(Decimal amount) {
    this.amount = amount;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNameSet(boolean nameSet) {
    this.nameSet = nameSet;
  }

  public void setLimit(Decimal limit) {
    this.limit = limit;
  }

  public void setLimitSet(boolean limitSet) {
    this.limitSet = limitSet;
  }

}
