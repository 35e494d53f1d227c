/*
 * Opens a loyalty session for a card number by checking the card through TrifftGateway and always
 * returning a CouponDocument. A full document, carrying the card, a zero-rate rebate template and
 * the member response, is built only when the gateway knows the number and the lookup succeeds.
 * Every other outcome yields the reduced constructor, carrying any caught exception and the
 * validity flag. getResponse builds a full-form document with no card, no member data, strict set
 * and validity false. hasFlag asks the gateway, and setFlag does nothing.
 */
package app.trifft.service;

import decimal.Amounts;

import java.util.logging.Level;

import app.customer.CardFactory;
import app.customer.CardLookup;
import app.customer.CustomerCard;
import app.customer.CustomerService;
import app.loyalty.AbstractPromoProvider;
import app.loyalty.LoyaltyTicket;
import app.loyalty.LoyaltyTicket.DiscountError;
import app.loyalty.LoyaltySession;
import app.loyalty.PrintListener;
import app.loyalty.RuleService;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting.DiscountType;
import io.printer.connection.AppLogger;
import model.MemberResponse;

public class TrifftDiscount extends AbstractPromoProvider {

    private boolean rebateApplies;
    private TrifftGateway cardService;

    public TrifftDiscount(
            PrintListener state,
            RuleService billing,
            CustomerService invoices,
            CardLookup lookup,
            PrintListener appListener,
            boolean approver,
            boolean fiscalPrinter,
            AppLogger logger,
            int lineLimit,
            boolean rebateApplies,
            TrifftGateway cardService
    ) {
        super(state, billing, invoices, lookup, appListener, approver, fiscalPrinter, logger, lineLimit);
        this.rebateApplies = rebateApplies;
        this.cardService = cardService;
    }

    @Override
    public LoyaltySession openChannel(String number, boolean bypass) {
        // The discount is a rate of zero of the customer-rebate type. It is passed only to the
        // full document.
        DiscountError payment = DiscountFactory.createWithCondition(
                DiscountType.RATE,
                Amounts.ZERO,
                LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA
        );
        // The card is built before the lookup from the inherited customer and loyalty info. So a
        // number the gateway does not know still produces a card object, which is simply unused on
        // that path.
        CustomerCard card = CardFactory.createCardWithLookup(number, customerInfo, loyaltyInfo);
        Exception error = null;
        // When the gateway does not know the number, no fetch is made. valid stays false and info
        // stays null, so control falls through to the last line with a null error.
        boolean valid = cardService.hasValue(number);
        MemberResponse info = null;
        if (valid) {
            try {
                info = cardService.fetchCardInfo(number);
                // A lookup counts only if it returned a response and that response reports
                // success. Otherwise valid becomes false and the reduced document is returned
                // without an error.
                valid = info != null && info.isSuccess();
            } catch (RejectedOperationException e) {
                e.printStackTrace();
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                // A rejected operation ends the session at once, carrying the exception and marked
                // invalid.
                return new CouponDocument(logger, ruleSet, ruleItems, reverse, strict, e, context, cardService, false);
            } catch (ServiceException e) {
                e.printStackTrace();
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                // info is always null here, since the exception can only come from the fetch that
                // would have set it, so a service failure ends the session with the cause passed
                // on and marked invalid.
                if (info == null) {
                    return new CouponDocument(logger, ruleSet, ruleItems, reverse, strict, e, context, cardService, false);
                }
                valid = false;
            }
        }
        if (valid) {
            try {
                return new CouponDocument(card, payment, context, card.getExpiryDate(), -1, logger, ruleSet, ruleItems, reverse, rebateApplies, strict, cardService, valid, info);
            } catch (Exception e) {
                error = e;
                logger.logWithCause(Level.SEVERE, error.getMessage(), error);
            }
        }

        return new CouponDocument(logger, ruleSet, ruleItems, reverse, strict, error, context, cardService, valid);
    }

    @Override
    
    public LoyaltySession getResponse() {
        DiscountError payment = DiscountFactory.createWithCondition(
                DiscountType.RATE,
                Amounts.ZERO,
                LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA
        );

        // Null is passed for both the card and its expiry date. Strict is forced to true here
        // instead of the inherited value, and validity is false.
        return new CouponDocument(null, payment, context, null, -1, logger, ruleSet, ruleItems,
                reverse, rebateApplies, true, cardService, false, null);
    }

    @Override
    
    public String getStatus() {
        return "Trifft";
    }

    @Override
    public void setFlag(String cardNumber) {}

    @Override
    public boolean hasFlag(String cardNumber) {
        // Reports whether the gateway recognises the number, without any remote lookup.
        return cardService.hasValue(cardNumber);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

}
