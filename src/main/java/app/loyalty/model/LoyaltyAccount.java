/*
 * Builds a loyalty account from a parsed response node: a points amount, an active flag and a list
 * of cards. The constructor is private, so fromResponse is the only way to create one. It reads
 * scalar fields through ResponseFields and parses each card item with CardInfo.parse.
 */
package app.loyalty.model;

import decimal.Decimal;
import json.JsonNode;
import java.util.ArrayList;

public class LoyaltyAccount {
    private Decimal points = null;
    private boolean active = true;
    private ArrayList<CardInfo> cards = new ArrayList();
    private LoyaltyAccount(final Decimal points, final boolean active, final ArrayList<CardInfo> cards) {
        super();
        this.points = points;
        this.active = active;
        this.cards = cards;
    }
    
    public static LoyaltyAccount fromResponse(final JsonNode source) {
        final Decimal points = ResponseFields.readAmount(source, "points");
        // The account is active only when accountActive reads as exactly 1; any other number, such
        // as 0 or 2, gives false.
        final boolean active = ResponseFields.readInteger(source, "accountActive") == 1;
        final ArrayList<CardInfo> cards = new ArrayList<CardInfo>();
        // A response without cardItems gives an empty card list, never a null one.
        if (source.hasChild("cardItems")) {
            final JsonNode items = source.getChild("cardItems");
            for (final JsonNode item : items.getChildren()) {
                cards.add(CardInfo.parse(item));
            }
        }
        return new LoyaltyAccount(points, active, cards);
    }
    
    public ArrayList<CardInfo> getCards() {
        return this.cards;
    }
    
    public boolean isActive() {
        return this.active;
    }
}
