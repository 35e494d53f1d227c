/*
 * Lazily created single instance supplying localized loyalty texts from a fixed bundle name.
 * getInstance calls loadBundle on every call, not only on the first.
 */
package loyalty;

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
        return "pl.com.galnolix.retail.loyalty.def.messages";
    }

}
