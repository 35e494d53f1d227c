/*
 * Supplies localized loyalty messages from one lazily created instance. Every getInstance call
 * reloads the bundle named by getBundleName before returning that instance, not only the first
 * call.
 */
package loyalty2;

import app.text.LocalizedText;

public class LoyaltyMessages extends LocalizedText {
    private static LoyaltyMessages instance = null;
    
    private LoyaltyMessages() {
    }
    
    public static LoyaltyMessages getInstance() {
        if (instance == null) {
            instance = new LoyaltyMessages();
        }
        instance.loadBundle();
        return instance;
    }
    
    @Override
    public String getBundleName() {
        return "pl.com.galnolix.retail.loyalty.pcl.messages";
    }
}
