/*
 * Provides a promo item's value from a customer card: the card's point balance from the loyalty
 * client, or the rule service's value when no card info is available. The card info is cached
 * between calls. It is refreshed only when it is missing, has no points, or belongs to a different
 * card. getCode returns the card code, or an empty string when there is no card.
 */
package loyalty2;

import app.customer.CustomerCard;
import app.loyalty.AbstractPromoItem;
import app.loyalty.RuleService;
import app.loyalty.model.CardInfo;
import decimal.Amounts;
import decimal.Decimal;

public class LoyaltyPriceSource extends AbstractPromoItem {
    protected CustomerCard sale;
    private String customerId;
    protected PcLoyaltyClient client = null;
    protected RuleService fallbackPricer = null;
    private CardInfo account;
    
    public LoyaltyPriceSource(final PcLoyaltyClient client, final RuleService fallbackPricer, final CustomerCard sale, final String customerId, final CardInfo account) {
        super();
        this.sale = sale;
        this.customerId = customerId;
        this.client = client;
        this.fallbackPricer = fallbackPricer;
        this.account = account;
    }
    
    @Override
    public Decimal getValue() {
        // With no card or an empty card code, the value is zero and the client is never queried.
        if (this.sale != null && this.sale.getCardCode().length() != 0) {
            try {
                // The cached account's card code is compared with the encoded code ignoring case,
                // so abc12 matches ABC12 and the cached account is reused.
                if (this.account == null || this.account.getPoints() == null || !this.sale.getEncodedCode().equalsIgnoreCase(this.account.getCardCode())) {
                    this.account = this.client.queryCardInfo(this.sale.getEncodedCode());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A failed query clears the cache so the next call retries; this call then falls
                // back to the rule service.
                this.account = null;
            }
            if (this.account != null) {
                return this.account.getPoints();
            }
            // Reached both after a failed query and when the client returns null; the rule service
            // is looked up by display code, not by encoded code.
            return this.fallbackPricer.findValue(this.sale.getDisplayCode());
        }
        return Amounts.ZERO;
    }
    
    @Override
    public String getCode() {
        if (this.sale == null) {
            return "";
        }
        return this.sale.getCardCode();
    }
}
