/*
 * Public static key strings. Two take their text from ImportOption constants, and the rest are
 * fixed literals.
 */
package app.loyalty.model;

import app.rules.ImportOption;

public class LoyaltyKeys {
    
    public static String requestIdKey = "LoyaltyRequestId";
    
    public static String ruleModTimeKey = "czasModWebRule";
    
    public static String incompletedImportedRuleKey = "IncompletedImportedRule";
    
    /**
     * The value is resolved once, from ImportOption's toString, when the class loads.
     */
    public static String resourcesUrlKey = ImportOption.resourcesUrl.toString();
    
    public static String incompletedGraphicsKey = ImportOption.incompletedImportedGraphicsForRule.toString();
    
    public static String shopNumberKey = "PCLShopNumber";
    
    public static String comHostKey = "COM_Host";
    
}
