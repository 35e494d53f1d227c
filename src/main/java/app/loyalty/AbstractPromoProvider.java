/*
 * Provides a base DeviceSession whose coupon-sending and disposal methods do nothing, while
 * holding the rule service, customer and card lookups, print listeners, logger and mode flags that
 * subclasses receive. The constructor copies the rule handles out of the rule set. The coupon
 * processor arrives later through setPrinter. Only the flag returned by getReceiptInfo is created
 * by the provider itself.
 */
package app.loyalty;

import app.customer.CardLookup;
import app.customer.CustomerService;
import coupon.Coupon;
import coupon.CouponException;
import coupon.CouponProcessor;
import flags.Flag;
import flags.FlagFactory;
import io.printer.connection.AppLogger;

/**
 * Bazowy dostawca promocji z pustymi implementacjami wysyłki kuponów.
 */
public abstract class AbstractPromoProvider implements DeviceSession {

    /**
     * Created once per provider and returned by getReceiptInfo, so every caller gets this same
     * instance.
     */
    private final Flag eventLog = FlagFactory.createFlag();
    protected CouponProcessor basket = null;
    protected RuleService ruleSet = null;
    protected PrintListener context = null;
    /**
     * The empty array is replaced in the constructor by ruleSet.getHandles().
     */
    protected RuleService.RuleHandle[] ruleItems = new RuleService.RuleHandle[0];
    protected CustomerService customerInfo = null;
    protected CardLookup loyaltyInfo = null;
    protected AppLogger logger = null;
    protected PrintListener settings = null;
    protected boolean reverse = false;
    protected boolean strict = false;
    protected int level = 0;
    protected AbstractRule.LoyaltyScope scope = AbstractRule.LoyaltyScope.ALL_WITHOUT_LOYALTY_POINT;

    public AbstractPromoProvider(PrintListener context, RuleService ruleSet, CustomerService customerInfo, CardLookup loyaltyInfo, PrintListener settings, boolean reverse, boolean strict, AppLogger logger, int level) {
        this.context = context;
        this.ruleSet = ruleSet;
        this.customerInfo = customerInfo;
        this.loyaltyInfo = loyaltyInfo;
        // Dereferences ruleSet, so a null rule set makes construction throw a
        // NullPointerException.
        this.ruleItems = ruleSet.getHandles();
        this.settings = settings;
        this.logger = logger;
        this.reverse = reverse;
        this.strict = strict;
        this.level = level;
    }

    /**
     * Accepts the coupons and returns without sending or throwing; sendItemRange behaves the same.
     */
    @Override
    public void sendItems(Coupon[] coupons, int advertise) throws CouponException {
    }

    @Override
    public void dispose() {
    }

    @Override
    public Flag getReceiptInfo() {
        return eventLog;
    }

    @Override
    public void setPrinter(CouponProcessor basket) {
        this.basket = basket;
    }

    @Override
    public void sendItemRange(Coupon[] copy, int num, int count) throws CouponException {
    }

    /**
     * Answers true for any code, null included.
     */
    @Override
    public boolean hasFlag(String code) {
        return true;
    }

}
