/*
 * Lazily created shared instance for localized texts; getInstance calls loadBundle on every call,
 * not only when the instance is first created.
 */
package fenterio.terminal;

import app.text.LocalizedText;

public class Fenterio2Messages extends LocalizedText {
    private static Fenterio2Messages instance;

    private Fenterio2Messages() {
    }

    public static Fenterio2Messages getInstance() {
        if (instance == null)
            instance = new Fenterio2Messages();

        instance.loadBundle();

        return instance;
    }

    @Override
    public String getBundleName() {
        return "pl.com.galnolix.cardpayment.fenterio2.messages";
    }
}
