/*
 * Lazily created singleton of localized card-payment texts. Every getInstance call reloads the
 * bundle named by getBundleName, not only the first call.
 */
package app.tlv;

import app.text.LocalizedText;

public class CardPaymentMessages extends LocalizedText {

    private static CardPaymentMessages instance = null;

    private CardPaymentMessages() {
        super();
    }

    public static CardPaymentMessages getInstance() {
        if (instance == null) {
            instance = new CardPaymentMessages();
        }
        instance.loadBundle();
        return instance;
    }

    @Override
    public String getBundleName() {
        return "pl.com.galnolix.cardpayment.messages";
    }
}
