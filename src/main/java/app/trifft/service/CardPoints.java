/*
 * Wraps a member lookup response as a promo item whose code is the card number and whose value is
 * the member's point balance. The value falls back to zero when the response or its member is
 * absent, or when reading the points throws.
 */
package app.trifft.service;

import decimal.Amounts;
import decimal.Decimal;

import app.loyalty.AbstractPromoItem;
import model.MemberResponse;

public class CardPoints extends AbstractPromoItem {

    private final MemberResponse cardInfo;
    private final String cardNumber;
    private final boolean enabled;

    CardPoints(MemberResponse info, String cardId, boolean toggled) {
        this.cardInfo = info;
        this.cardNumber = cardId;
        this.enabled = toggled;
    }

    @Override
    
    public String getCode() {
        return cardNumber;
    }

    @Override
    
    public Decimal getValue() {
        try {
            if (cardInfo != null && cardInfo.getMember() != null) {
                return Amounts.fromInt(cardInfo.getMember().getPoints());
            }
        } catch (Exception e) {
        }
        return Amounts.fromInt(0);
    }

}
