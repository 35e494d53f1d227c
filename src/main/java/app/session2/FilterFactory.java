/*
 * Builds an ItemPairRule from the option list of a PromoRules set and holds the five rule
 * implementations it can return. Both factory methods first scan the options, then map the flags
 * they found to one filter. None of the filters changes its fields after construction, so
 * isAllowed depends only on its arguments and on the sets and flags given to the constructor.
 * Every filter rejects a flagged item first. The list filters and PassThroughFilter can also
 * reject items that are not marked inactive, and the two code sets decide the rest.
 */
package app.session2;

import java.util.HashSet;

import app.db.result.Identifier;
import app.loyalty.PromoRules;
import app.loyalty.RuleOption;

public class FilterFactory
{
  public FilterFactory() {}
  
  /**
   * Picks a filter from options 11 and 12 and passes requireStarredItems on as requireFlag, so
   * that when it is true the list filters accept only items reported as inactive. Example: option
   * 11 with int value 1 and option 12 with int value 0 give a MixedListFilter over getAllowedCodes
   * and getAllCodes.
   */
  public static ItemPairRule createFilter(PromoRules ruleSet, boolean requireStarredItems)
  {
    // Kept as Boolean so that an option that never appears stays null, which is a different case
    // from false below.
    Boolean hasExclusionRules = null;
    Boolean hasInclusionRules = null;
    // An option counts as true only when its int value is 1, and a repeated id overwrites the
    // earlier value, so the last occurrence wins.
    for (RuleOption option : ruleSet.getItems()) {
      switch (option.getId())
      {
      case 11: 
        hasExclusionRules = new Boolean(option.getIntValue() == 1);
        break;
      case 12: 
        hasInclusionRules = new Boolean(option.getIntValue() == 1);
      }
    }
    // An absent option means there is no list restriction. Only the flagged and inactive checks
    // then apply.
    if ((hasExclusionRules == null) || (hasInclusionRules == null)) {
      return new PassThroughFilter();
    }
    // Both flags false: a key in the allowed codes rejects the item, and otherwise the full code
    // set rejects it by its excluded key.
    if ((!hasExclusionRules.booleanValue()) && (!hasInclusionRules.booleanValue())) {
      return new ExcludeListFilter(ruleSet.getAllowedCodes(), ruleSet.isEligible(), ruleSet.getAllCodes(), requireStarredItems);
    }
    // Only option 12 set: a key in the allowed codes rejects the item, and any other item passes
    // only when its excluded key is in the full code set.
    if ((!hasExclusionRules.booleanValue()) && (hasInclusionRules.booleanValue())) {
      return new IncludeListFilter(ruleSet.getAllowedCodes(), ruleSet.isEligible(), ruleSet.getAllCodes(), requireStarredItems);
    }
    // Only option 11 set: a key in the allowed codes accepts the item, and otherwise it passes
    // unless its excluded key is in the full code set.
    if ((hasExclusionRules.booleanValue()) && (!hasInclusionRules.booleanValue())) {
      return new MixedListFilter(ruleSet.getAllowedCodes(), ruleSet.isEligible(), ruleSet.getAllCodes(), requireStarredItems);
    }
    // Both flags set: the item passes if either set contains the key that set is checked against.
    if ((hasExclusionRules.booleanValue()) && (hasInclusionRules.booleanValue())) {
      return new EitherListFilter(ruleSet.getAllowedCodes(), ruleSet.isEligible(), ruleSet.getAllCodes(), requireStarredItems);
    }
    return new PassThroughFilter();
  }
  
  /**
   * Chooses the filter by option 60. Mode 1 reads product code sets with options 11 and 12, and
   * mode 3 reads card code sets with options 15 and 16; both map their two flags to the same four
   * list filters as createFilter. The list filters built here always get requireFlag false, so
   * they never require the inactive mark.
   */
  public static ItemPairRule createFilterByMode(PromoRules ruleSet)
  {
    Integer productFilter = null;
    Boolean hasExclusionRules = null;
    Boolean hasInclusionRules = null;
    Boolean hasDiscountRules = null;
    Boolean hasExclusionarRules = null;
    // Options 11, 12, 15 and 16 count as true only when their int value is 1, and a later
    // duplicate overwrites an earlier one.
    for (RuleOption option : ruleSet.getItems()) {
      switch (option.getId())
      {
      case 11: 
        hasExclusionRules = new Boolean(option.getIntValue() == 1);
        break;
      case 12: 
        hasInclusionRules = new Boolean(option.getIntValue() == 1);
        break;
      case 15: 
        hasDiscountRules = new Boolean(option.getIntValue() == 1);
        break;
      case 16: 
        hasExclusionarRules = new Boolean(option.getIntValue() == 1);
        break;
      case 60: 
        productFilter = Integer.valueOf(option.getIntValue());
      }
    }
    // An absent option 60 is treated as mode 0.
    int type = productFilter == null ? 0 : productFilter.intValue();
    switch (type)
    {
    // Mode 0 rejects only flagged items.
    case 0: 
      return new NegatingFilter();
    case 1: 
      HashSet<String> customList = ruleSet.getAllowedCodes();
      HashSet<String> deadList = ruleSet.getAllCodes();
      // For these three rule types the flags are ignored: the empty second set leaves a key in the
      // allowed codes as the only way an item can pass.
      if ((ruleSet.getRuleType() == PromoRules.PromoRuleType.Regula_RabatOdIlosciTow) || (ruleSet.getRuleType() == PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaSklep) || (ruleSet.getRuleType() == PromoRules.PromoRuleType.Regula_SprzedazLimitowanaNaKonto)) {
        return new EitherListFilter(customList, ruleSet.isEligible(), new HashSet(), false);
      }
      // Unlike createFilter, a missing flag here falls back to NegatingFilter, so every unflagged
      // item passes whether or not it is inactive.
      if ((hasExclusionRules == null) || (hasInclusionRules == null)) {
        return new NegatingFilter();
      }
      if ((!hasExclusionRules.booleanValue()) && (!hasInclusionRules.booleanValue())) {
        return new ExcludeListFilter(customList, ruleSet.isEligible(), deadList, false);
      }
      if ((!hasExclusionRules.booleanValue()) && (hasInclusionRules.booleanValue())) {
        return new IncludeListFilter(customList, ruleSet.isEligible(), deadList, false);
      }
      if ((hasExclusionRules.booleanValue()) && (!hasInclusionRules.booleanValue())) {
        return new MixedListFilter(customList, ruleSet.isEligible(), deadList, false);
      }
      if ((hasExclusionRules.booleanValue()) && (hasInclusionRules.booleanValue())) {
        return new EitherListFilter(customList, ruleSet.isEligible(), deadList, false);
      }
      return new NegatingFilter();
    case 2: 
      // Mode 2 accepts only unflagged items that are marked inactive.
      return new PassThroughFilter();
    case 3: 
      // Mode 3 uses the card codes as the key set and the excluded codes as the second set.
      HashSet<String> customerCodes = ruleSet.getCardCodes();
      HashSet<String> deniedCodes = ruleSet.getExcludedCodes();
      if ((hasDiscountRules == null) || (hasExclusionarRules == null)) {
        return new NegatingFilter();
      }
      if ((!hasDiscountRules.booleanValue()) && (!hasExclusionarRules.booleanValue())) {
        return new ExcludeListFilter(customerCodes, ruleSet.isEligible(), deniedCodes, false);
      }
      if ((!hasDiscountRules.booleanValue()) && (hasExclusionarRules.booleanValue())) {
        return new IncludeListFilter(customerCodes, ruleSet.isEligible(), deniedCodes, false);
      }
      if ((hasDiscountRules.booleanValue()) && (!hasExclusionarRules.booleanValue())) {
        return new MixedListFilter(customerCodes, ruleSet.isEligible(), deniedCodes, false);
      }
      if ((hasDiscountRules.booleanValue()) && (hasExclusionarRules.booleanValue())) {
        return new EitherListFilter(customerCodes, ruleSet.isEligible(), deniedCodes, false);
      }
    }
    return new NegatingFilter();
  }
  
  /**
   * Accepts an item whose key is in keySet or whose excluded key name is in the second set, and
   * rejects everything else.
   */
  static class EitherListFilter
    implements ItemPairRule
  {
    private HashSet<String> keySet = new HashSet();
    private boolean useGivenKey = false;
    private HashSet<String> includeSet = new HashSet();
    private boolean requireFlag;
    
    public EitherListFilter(HashSet<String> keySet, boolean useGivenKey, HashSet<String> excludeSet, boolean requireFlag)
    {
      this.keySet = keySet;
      this.useGivenKey = useGivenKey;
      this.includeSet = excludeSet;
      this.requireFlag = requireFlag;
    }
    
    /**
     * The checks run in order: the flagged test, then the inactive requirement, then the key set,
     * then the second set. Example: an unflagged item with requireFlag false, useGivenKey true,
     * customerCode "A" and keySet {A} returns true without reading excludedKey.
     */
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      if (isFlagged) {
        return false;
      }
      if ((this.requireFlag) && (!isInactive)) {
        return false;
      }
      // When useGivenKey is true the customer code is matched instead of the product reference
      // name; both factories fill useGivenKey from isEligible.
      String keyToCheck = this.useGivenKey ? customerCode : productRef.getName();
      if (this.keySet.contains(keyToCheck)) {
        return true;
      }
      if (this.includeSet.contains(excludedKey.getName())) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * Unlike ExcludeListFilter, a key found in keySet here grants the item instead of denying it.
   */
  static class MixedListFilter
    implements ItemPairRule
  {
    private HashSet<String> keySet = new HashSet();
    private boolean useGivenKey;
    private HashSet<String> excludeSet = new HashSet();
    private boolean requireFlag;
    
    public MixedListFilter(HashSet<String> keySet, boolean useGivenKey, HashSet<String> excludeSet, boolean requireFlag)
    {
      this.keySet = keySet;
      this.useGivenKey = useGivenKey;
      this.excludeSet = excludeSet;
      this.requireFlag = requireFlag;
    }
    
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      if (isFlagged) {
        return false;
      }
      if ((this.requireFlag) && (!isInactive)) {
        return false;
      }
      String keyToCheck = this.useGivenKey ? customerCode : productRef.getName();
      if (this.keySet.contains(keyToCheck)) {
        return true;
      }
      // An item whose key does not match passes unless its excluded key name is listed.
      return !this.excludeSet.contains(excludedKey.getName());
    }
  }
  
  /**
   * Ignores every code set: only an unflagged item reported as inactive passes.
   */
  public static class PassThroughFilter
    implements ItemPairRule
  {
    public PassThroughFilter() {}
    
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      if (isFlagged) {
        return false;
      }
      if (!isInactive) {
        return false;
      }
      return true;
    }
  }
  
  /**
   * A key in keySet denies the item. Any other item passes only when its excluded key name is in
   * the second set, so an empty second set rejects everything.
   */
  static class IncludeListFilter
    implements ItemPairRule
  {
    private HashSet<String> keySet = new HashSet();
    private boolean useGivenKey = false;
    private HashSet<String> includeSet = new HashSet();
    private boolean requireFlag;
    
    public IncludeListFilter(HashSet<String> keySet, boolean useGivenKey, HashSet<String> excludeSet, boolean requireFlag)
    {
      this.keySet = keySet;
      this.useGivenKey = useGivenKey;
      this.includeSet = excludeSet;
      this.requireFlag = requireFlag;
    }
    
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      if (isFlagged) {
        return false;
      }
      if ((this.requireFlag) && (!isInactive)) {
        return false;
      }
      String keyToCheck = this.useGivenKey ? customerCode : productRef.getName();
      if (this.keySet.contains(keyToCheck)) {
        return false;
      }
      if (this.includeSet.contains(excludedKey.getName())) {
        return true;
      }
      return false;
    }
  }
  
  /**
   * An unflagged item that meets the inactive check passes unless its key is in keySet or its
   * excluded key name is in excludeSet.
   */
  static class ExcludeListFilter
    implements ItemPairRule
  {
    private HashSet<String> keySet = new HashSet();
    private HashSet<String> excludeSet = new HashSet();
    private boolean useGivenKey = false;
    private boolean requireFlag;
    
    public ExcludeListFilter(HashSet<String> keySet, boolean useGivenKey, HashSet<String> excludeSet, boolean requireFlag)
    {
      this.keySet = keySet;
      this.useGivenKey = useGivenKey;
      this.excludeSet = excludeSet;
      this.requireFlag = requireFlag;
    }
    
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      if (isFlagged) {
        return false;
      }
      if ((this.requireFlag) && (!isInactive)) {
        return false;
      }
      String keyToCheck = this.useGivenKey ? customerCode : productRef.getName();
      if (this.keySet.contains(keyToCheck)) {
        return false;
      }
      return !this.excludeSet.contains(excludedKey.getName());
    }
  }
  
  /**
   * Reads only isFlagged. The product, customer, excluded key and inactive state have no effect.
   */
  static class NegatingFilter
    implements ItemPairRule
  {
    public NegatingFilter() {}
    
    public boolean isAllowed(boolean isFlagged, Identifier productRef, String customerCode, Identifier excludedKey, boolean isInactive)
    {
      return !isFlagged;
    }
  }
}
