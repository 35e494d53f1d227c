/*
 * Base points-rule type exposing its definition identifier and item identifier-amount pairs.
 */
package app.loyalty;

import app.db.result.Identifier;
import decimal.Decimal;

public interface Rule {
  Identifier getRuleDefinition();
  
  public static interface RuleItem {
    Identifier getRule();
    
    Decimal getAmount();
  }
}
