/*
 * Reads a loyalty card from a response element: code, type, account state, validity dates, points
 * and an optional receipt-text comment. Of these, only the comment is exposed by a getter.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Decimal;
import json.JsonNode;

public class LoyaltyCard {
    private String cardCode;
    private Integer cardType;
    private boolean accountActive;
    private CalendarDate validFrom;
    private CalendarDate validTo = null;
    private Decimal points;
    private ReceiptText comment;

    private LoyaltyCard(String cardCode, Integer cardType, boolean accountActive,
                        CalendarDate validFrom, CalendarDate validTo, Decimal points, ReceiptText comment) {
        this.cardCode = cardCode;
        this.cardType = cardType;
        this.accountActive = accountActive;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.points = points;
        this.comment = comment;
    }

    static LoyaltyCard parse(JsonNode element) {
        String cardCode = ResponseFields.readString(element, "cardCode");
        Integer cardType = ResponseFields.readInteger(element, "cardType");
        // The account counts as active only when accountActive is exactly 1; 0, 2 or any other
        // value gives false.
        boolean accountActive = ResponseFields.readInteger(element, "accountActive").intValue() == 1;
        CalendarDate validFrom = ResponseFields.readDate(element, "validFrom");
        CalendarDate validTo = ResponseFields.readDate(element, "validTo");
        Decimal points = ResponseFields.readAmount(element, "points");

        ReceiptText comment = null;
        // A comment that fails to parse is printed and dropped, so the card is still built with a
        // null comment; a missing comment element also leaves it null.
        try {
            if (element.hasChild("comment")) {
                JsonNode childElement = element.getChild("comment");
                comment = ReceiptText.parse(childElement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LoyaltyCard(cardCode, cardType, accountActive, validFrom, validTo, points, comment);
    }

    public ReceiptText getComment() {
        return this.comment;
    }
}
