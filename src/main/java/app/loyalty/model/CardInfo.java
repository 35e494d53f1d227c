/*
 * Holds card data read from a response body node. parse reads the text fields, and it reads the
 * dates through ResponseFields; it then passes everything to the constructor, which converts the
 * raw discount text itself. parseWithPoints calls parse and then also sets points. Points stay
 * null on cards built by the constructor or by parse alone.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;

public class CardInfo {
    private String cardCode;
    private String cardType;
    private boolean active;
    private CalendarDate validFrom;
    private CalendarDate validTo;
    private CalendarDate invalidated;
    /**
     * Stays null unless parseWithPoints assigns it.
     */
    private Decimal points = null;
    private Decimal discount = null;

    public CardInfo(String cardCode, String cardType, boolean active, CalendarDate validFrom, CalendarDate validTo, 
        CalendarDate invalidated, String dflDiscount) {
        this.cardCode = cardCode;
        this.cardType = cardType;
        this.active = active;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.invalidated = invalidated;
        // Starts at zero, so an empty discount string, or one whose parse throws, still leaves a
        // non-null discount.
        this.discount = Amounts.ZERO;
        if (dflDiscount.length() > 0) {
        	try {
				// The parsed value is multiplied by Amounts.HUNDRED. If the parse fails, the
				// exception is printed and the zero set above is kept.
				this.discount = Amounts.parse(dflDiscount).multiply(Amounts.HUNDRED);
			} catch (Exception e) {
				e.printStackTrace();
			}        	
        }
    }

    public String getCardCode() {
        return this.cardCode;
    }

    public String getCardType() {
        return this.cardType;
    }

    public Decimal getDiscount() {
        return this.discount;
    }

    public CalendarDate getInvalidated() {
        return this.invalidated;
    }

    public Decimal getPoints() {
        return this.points;
    }

    public CalendarDate getValidFrom() {
        return this.validFrom;
    }

    public CalendarDate getValidTo() {
        return this.validTo;
    }
    
    static CardInfo parse(JsonNode bodyNode) {
    	String cardCode = bodyNode.getChildText("cardCode");
    	String cardType = bodyNode.getChildText("cardType");
    	// Only the exact text 1 marks the account active; any other text, including an empty one,
    	// gives false.
    	boolean active = bodyNode.getChildText("accountActive").equalsIgnoreCase("1");
    	CalendarDate validFrom = ResponseFields.readDate(bodyNode, "validFrom");
    	CalendarDate validTo = ResponseFields.readDate(bodyNode, "validTo");
    	CalendarDate invalidated = ResponseFields.readDate(bodyNode, "invalidated");
    	String dflDiscount = bodyNode.getChildText("dflDiscount");
    	return new CardInfo(cardCode, cardType, active, validFrom, validTo, invalidated, dflDiscount);
    }
    
    static CardInfo parseWithPoints(JsonNode node) {
    	CardInfo info = parse(node);
    	// Unlike the dates, this read calls Amounts.parse directly, without the missing-field
    	// handling of ResponseFields.
    	info.points = Amounts.parse(node.getChildText("points"));
    	return info;
    }
}
