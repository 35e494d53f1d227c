/*
 * Reads the card_number value of a JSON block and exposes it through a getter.
 */
package fiscal.protocol2;

import app.rad3.Rad3Utils;
import org.json.JSONObject;

public class CardInfo {

    // ---- POLA ----

    private String cardNumber = "";

    // ---- KONWERSJA ----

    public CardInfo(JSONObject jRoot) {
        // The constructor always overwrites the empty-string initializer, so the field ends up
        // holding whatever optNullableString returns.
        cardNumber = Rad3Utils.optNullableString(jRoot, "card_number");
    }

    // ---- GETTERY ----

    public String getCardNumber() {
        return cardNumber;
    }

}
