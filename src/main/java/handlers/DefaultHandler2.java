/*
 * Subclass of AbstractPromoProcessor whose superclass constructor receives only null and false
 * arguments. Each of its overrides executes throw null, which in Java raises a
 * NullPointerException, so none of them returns a value or completes normally.
 */
package handlers;

import document.display.DocumentManager;

import app.loyalty.AbstractPromoProcessor;
import app.loyalty.LoyaltyTicket;
import app.loyalty.RuleValue;
import app.loyalty.SplitSource;
import app.db.result.Identifier;
import app.catalog.CardFormatList;
import coupon.Coupon;
import java.util.List;

public class DefaultHandler2 extends AbstractPromoProcessor {

    /**
     * Protected, so instances can come only from subclasses or from code in this package.
     */
    protected DefaultHandler2() {
        super(null, null, null, null, null, false, false, null, null);
    }

    @Override
    public DocumentManager.ItemState buildOption(LoyaltyTicket ticket) {
        throw null;
    }

    @Override
    public void prepareReceipt(LoyaltyTicket ticket) {
        throw null;
    }

    @Override
    public RuleValue getSessionSettings() {
        throw null;
    }

    @Override
    public SplitSource calculate(Identifier identifier, DocumentManager document) {
        throw null;
    }

    @Override
    public Coupon[] getProducts() {
        throw null;
    }

    @Override
    public Coupon[] getRewards() {
        throw null;
    }

    @Override
    public void loadReceipt(DocumentManager document) {
        throw null;
    }

    @Override
    public List<Object> listEntries(DocumentManager.ReceiptItems items) {
        throw null;
    }

    @Override
    public void setLoyaltyListener(CardFormatList formats) {
        throw null;
    }

}
