/*
 * Applies a loyalty customer's promotions to a receipt and, once the receipt is finished, picks
 * the rule that computes its points. The promotions cover line rates, value and markup discounts,
 * rule-based redemptions, coupon issue, customer and cashier messages, fiscal gift issue, and
 * sales and quantity limits. prepareReceipt and buildOption are the entry points: they route to
 * applyFiscalGift, applyRatesOnly or applyDiscounts. applyDiscounts loads the rule arrays once
 * through ensureRulesLoaded, runs the redemption rules, checks limits, applies rates, and then
 * issues coupons and messages. listEntries must run first for scanned coupons to count, because it
 * fills appliedRules, which applyDiscounts turns into coupon check results; active, printedCoupon,
 * bestGiftLine and the static Allocator.unmet counter carry state from one call to the next.
 */
package loyalty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import app.catalog.CardFormatList;
import app.customer.CustomerCard;
import app.loyalty.AbstractPromoProcessor;
import app.loyalty.DiscountOption;
import app.catalog.ProductType;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PrintListener;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.ReceiptItem;
import app.loyalty.Rule;
import app.loyalty.RuleAmounts;
import app.loyalty.RuleContext;
import app.loyalty.RuleException;
import app.loyalty.RuleFailureException;
import app.loyalty.RuleLoadException;
import app.loyalty.RuleOption;
import app.loyalty.RuleService;
import app.loyalty.RuleValue;
import app.loyalty.SplitContext;
import app.loyalty.SplitSource;
import app.loyalty.ItemInfo;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.db.result.Identifier;
import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.CouponUtils;
import app.coupon.emission.EmissionResult;
import app.session2.DiscountRebalancer;
import app.session2.EntryFilter;
import app.session2.ItemPriceMap;
import app.session2.SaleDocument;
import allocation.Allocator;
import allocation.Item;
import allocation.ReceiptFacade;
import promotion.Basket;
import promotion.DiscountCalculator;
import coupon.Coupon;
import coupon.CouponProcessor;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import io.printer.connection.AppLogger;
import numeric.NumberFactory;
import app.ui.AppContext;
import velmevan.IdFactories;

/**
 * Reads and writes fields it inherits from AbstractPromoProcessor directly, among them cardInfo,
 * matchMode, ruleSet, primaryResult, secondaryResult, attributes, basket, settings, logger, active
 * and ready.
 */
public class LoyaltyCustomerSession extends AbstractPromoProcessor
{
    private CardFormatList listener;
    /**
     * Null unless the second constructor supplies it. Every limit check in the passes is guarded
     * by a non-null test, and checkSalesLimits and checkQuantityLimits throw a RuleException if
     * they are reached with it null.
     */
    private NumberFactory limits;
    /**
     * Gift line thresholds. The second constructor sorts them by ascending amount so that
     * selectRate can scan from the highest threshold down.
     */
    private SplitContext[] items;
    /**
     * The rules each pass iterates. loadRules replaces them on the first ensureRulesLoaded in card
     * mode, and applyFiscalGift replaces them with the fiscal gift rules alone.
     */
    private PromoRules[] rules;
    /**
     * The two redeem arrays are what matchRulesToCoupons compares scanned coupons against. The two
     * issue arrays are handed to CouponUtils when coupons are emitted.
     */
    private PromoRules[] fixedCouponRedeemRules;
    private PromoRules[] percentCouponRedeemRules;
    private PromoRules[] fixedCouponIssueRules;
    private PromoRules[] percentCouponIssueRules;
    private Rule[] promotions;
    private Decimal sumAmount;
    /**
     * The gift line matched by the last selectRate call that found one; refreshReceipt stores its
     * remainder for the card. A later call that falls through to the customer discount does not
     * clear it.
     */
    private SplitContext.SplitState bestGiftLine;
    private boolean useGiftLines;
    /**
     * When true, applyPriceRates and applyRatesOnly force the computed rate to zero.
     */
    private boolean skipRate;
    private Decimal baseAmount;
    /**
     * Holds at most one coupon per pass. applyDiscounts resets it to null at the start,
     * issueCoupons sets it, and getProducts returns it.
     */
    private Coupon printedCoupon;
    private ArrayList<String> pendingMessages;
    /**
     * The coupons chosen by listEntries. applyDiscounts wraps them with toActions, so a pass sees
     * whatever the last listEntries call left here.
     */
    private DocumentManager.ReceiptItem[] appliedRules;
    /**
     * Set during matchRulesToCoupons when more than one candidate coupon competes. listEntries
     * resets it first and prints a notice if it ends up true.
     */
    private boolean multipleRules;
    private String rawCode;
    boolean keepClosedPrice;
    private ServiceOptions config;
    private boolean fiscalGiftLoaded;
    /**
     * Read from the application config, section Basic, key AllowDiscountClosedPrice, with false as
     * the default passed to getBoolean.
     */
    private boolean allowClosedPriceDiscount;
    private boolean checkLimits;
    private boolean checkItemLimits;
    private boolean macroMode;
    /**
     * Guards ensureRulesLoaded so that loadRules runs once per session.
     */
    private boolean rulesLoaded;
    
	/**
	 * Builds a session from a card without gift line thresholds or limits. It resets every field
	 * to its default and then copies the arguments. It sets matchMode to NONE after super received
	 * promoMatchMode, so in card mode loadRules leaves every rule array empty unless matchMode is
	 * changed before the first pass.
	 */
	public LoyaltyCustomerSession(final CustomerCard card, final Decimal sumAmount, final CalendarDate discountDate, final boolean useGiftLines, final Rule[] promotions, final Exception guiException, final PrintListener printListener, final AppLogger log, final RuleService promoRules, final boolean checkLimits, final boolean checkItemLimits, final boolean strict, final CouponProcessor couponProcessor, RuleService.RuleHandle[] handles, String code, boolean considerBasePrice, boolean keepClosedPrice, ServiceOptions options, PromoRules.PromoMatchMode promoMatchMode) {
        super(printListener, log, promoRules, couponProcessor, handles, considerBasePrice, strict, guiException, promoMatchMode);
        this.limits = null;
        this.items = new SplitContext[0];
        this.rules = new PromoRules[0];
        this.fixedCouponRedeemRules = new PromoRules[0];
        this.percentCouponRedeemRules = new PromoRules[0];
        this.fixedCouponIssueRules = new PromoRules[0];
        this.percentCouponIssueRules = new PromoRules[0];
        this.promotions = new Rule[0];
        this.sumAmount = Amounts.ZERO;
        this.bestGiftLine = null;
        this.useGiftLines = false;
        this.skipRate = false;
        this.baseAmount = Amounts.ZERO;
        this.printedCoupon = null;
        this.pendingMessages = new ArrayList<String>();
        this.appliedRules = new DocumentManager.ReceiptItem[0];
        this.multipleRules = false;
        this.rawCode = null;
        this.keepClosedPrice = false;
        this.config = null;
        this.fiscalGiftLoaded = false;
        this.allowClosedPriceDiscount = false;
        this.cardInfo = card;
        this.discountDate = discountDate;
        this.matchMode = PromoRules.PromoMatchMode.NONE;
        this.promotions = promotions;
        this.sumAmount = sumAmount;
        this.useGiftLines = useGiftLines;
        this.checkLimits = checkLimits;
        this.checkItemLimits = checkItemLimits;
        rawCode = code;
        this.keepClosedPrice = keepClosedPrice;
        config = options;
        allowClosedPriceDiscount = AppContext.getInstance().getConfig().getBoolean("Basic", "AllowDiscountClosedPrice", false);
    }

	/**
	 * Builds a session from preloaded gift lines, rules and limits. The caller's items and rules
	 * arrays are sorted in place, because the fields keep the same references. When withError is
	 * set, an error is recorded for an invalidated or locked card.
	 */
	public LoyaltyCustomerSession(final CustomerCard cardInfo, final String code, final Decimal customerDiscount, SplitContext[] items, final PromoRules[] rules, final PromoRules.PromoMatchMode modeMacro, final Decimal sumAmount, final boolean applied, final CalendarDate discountDate, final boolean useGiftLines, final Rule[] promotions, final NumberFactory limits, int selected, final PromoRules[] fixedCouponRedeemRules, final PromoRules[] percentCouponRedeemRules, final PrintListener printListener, final AppLogger log, final RuleService promoRules, final boolean checkLimits, final boolean checkItemLimits, final CouponProcessor couponProcessor, RuleService.RuleHandle[] handles, String rawCode, boolean considerBasePrice, boolean keepClosedPrice, boolean withError, ServiceOptions options, boolean strict) {
        super(printListener, log, promoRules, couponProcessor, handles, considerBasePrice, strict, null, modeMacro);
        this.limits = null;
        this.items = new SplitContext[0];
        this.rules = new PromoRules[0];
        this.fixedCouponRedeemRules = new PromoRules[0];
        this.percentCouponRedeemRules = new PromoRules[0];
        this.fixedCouponIssueRules = new PromoRules[0];
        this.percentCouponIssueRules = new PromoRules[0];
        this.promotions = new Rule[0];
        this.sumAmount = Amounts.ZERO;
        this.bestGiftLine = null;
        this.useGiftLines = false;
        this.skipRate = false;
        this.baseAmount = Amounts.ZERO;
        this.printedCoupon = null;
        this.pendingMessages = new ArrayList<String>();
        this.appliedRules = new DocumentManager.ReceiptItem[0];
        this.multipleRules = false;
        this.rawCode = null;
        this.keepClosedPrice = false;
        this.config = null;
        this.fiscalGiftLoaded = false;
        this.allowClosedPriceDiscount = false;
        this.cardInfo = cardInfo;
        this.discountDate = discountDate;
        this.selectedIndex = selected;
        // statusText keeps a copy of code; getSessionSettings hands it to LoyaltySource together
        // with rawCode.
        this.statusText = new String(code);
        final LoyaltyTicket.DiscountType discountType = LoyaltyTicket.DiscountType.NOT_DEFINED;
        final LoyaltyTicket.DiscountType discountType2;
        // A positive customer discount is tagged RABAT_KONTRAHENTA, any other is tagged
        // NOT_DEFINED. Either way secondaryResult holds it as a VALUE discount, whose value
        // selectRate returns once the total reaches sumAmount.
        discountType2 = customerDiscount.isPositive() ? LoyaltyTicket.DiscountType.RABAT_KONTRAHENTA : discountType;
        this.secondaryResult = DiscountFactory.createWithCondition(DiscountSetting.DiscountType.VALUE, customerDiscount, discountType2);
        this.applied = applied;
        this.items = items;
        this.rules = rules;
        this.fixedCouponRedeemRules = fixedCouponRedeemRules;
        this.percentCouponRedeemRules = percentCouponRedeemRules;
        this.promotions = promotions;
        this.limits = limits;
        this.sumAmount = sumAmount;
        this.useGiftLines = useGiftLines;
        this.checkLimits = checkLimits;
        this.checkItemLimits = checkItemLimits;
        this.rawCode = rawCode;
        this.keepClosedPrice = keepClosedPrice;
        this.config = options;
        // Orders SplitState entries by ascending amount, which selectRate relies on when it scans
        // from the end. Any pair where either entry is not a SplitState compares as equal, so an
        // array that mixes kinds is only partly ordered.
        Arrays.sort(items, new Comparator<SplitContext>() {
            @Override
            public int compare(final SplitContext first, final SplitContext second) {
                if (!(first instanceof SplitContext.SplitState) || !(second instanceof SplitContext.SplitState)) {
                    return 0;
                }
                final SplitContext.SplitState firstState = (SplitContext.SplitState) first;
                final SplitContext.SplitState secondState = (SplitContext.SplitState) second;
                return firstState.getAmount().compareTo2(secondState.getAmount());
            }
        });
        // Sorts rules by getMaxUses ascending, and equal values keep their input order because
        // Arrays.sort on objects is stable. For example, max uses 3, 1, 2 become 1, 2, 3.
        // applyRedemptionRules walks the rules in this order until loadRules replaces the array.
        Arrays.sort(this.rules, new Comparator<PromoRules>() {
            @Override
            public int compare(final PromoRules first, final PromoRules second) {
                if (first.getMaxUses() == second.getMaxUses()) {
                    return 0;
                }
                if (first.getMaxUses() > second.getMaxUses()) {
                    return 1;
                }
                return -1;
            }
        });
        // Invalidation is checked before locking, so a card that is both reports the invalidation,
        // with its date formatted yyyy-MM-dd HH:mm:ss. If neither holds, error keeps the value it
        // already had.
        if(withError)
        {
            Exception e;
            if (cardInfo.isInvalidated()) {
                e = new Exception(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Karta_o_kodzie") + cardInfo.getCardCode() + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Karta_o_kodzie_jest_uniewazniona") + cardInfo.getInvalidatedDate().format2("yyyy-MM-dd HH:mm:ss") + ".");
                error = e;
            }
            else if (cardInfo.isLocked()) {
                e = new Exception(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Karta_o_kodzie") + cardInfo.getCardCode() + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Karta_o_kodzie_jest_nieaktywna"));
                error = e;
            }
        }
        allowClosedPriceDiscount = AppContext.getInstance().getConfig().getBoolean("Basic", "AllowDiscountClosedPrice", false);
    }

    // Gift line thresholds take precedence; otherwise the customer discount applies above the minimum sum
    private Decimal selectRate(final Decimal rate) {
        // Scans from the last, highest threshold down and returns the first remainder whose
        // threshold the rate reaches and that beats the customer discount; the match is kept in
        // bestGiftLine. Example: thresholds 100 and 200 with remainders 5 and 10, and a customer
        // discount of 3. A rate of 250 returns 10, a rate of 150 returns 5, and a rate of 90 falls
        // through to the check below.
        if (this.useGiftLines && this.items.length > 0) {
            for (int i = this.items.length - 1; i >= 0; --i) {
                if (this.items[i] instanceof SplitContext.SplitState) {
                    final SplitContext.SplitState splitState = (SplitContext.SplitState) this.items[i];
                    if (rate.compareTo2(splitState.getAmount()) >= 0 && splitState.getRemainder().compareTo2(this.secondaryResult.getValue()) > 0) {
                        this.bestGiftLine = splitState;
                        return splitState.getRemainder();
                    }
                }
            }
        }
        // The customer discount applies only once the receipt total reaches sumAmount. With
        // sumAmount 50, a rate of 40 yields zero and a rate of 60 yields the secondaryResult
        // value.
        if (rate.compareTo2(this.sumAmount) < 0) {
            return Amounts.ZERO;
        }
        return this.secondaryResult.getValue();
    }
    
    /**
     * One full promotion pass over the receipt; fiscal is true on the pass made from buildOption
     * and false on the one from prepareReceipt. A redemption rule can throw RuleLoadException to
     * ask for a recalculation, and the limit checks can throw RuleException. In both cases the
     * pass ends early and active is left unchanged.
     */
    private void applyDiscounts(final LoyaltyTicket doc, boolean fiscal) throws RuleException, RuleLoadException {
        // An empty receipt leaves all state untouched, including active and printedCoupon.
        if (doc.getLineCount() == 0) {
            return;
        }
        // The rule arrays must be loaded before either the redemption loop or coupon issue reads
        // this.rules.
        ensureRulesLoaded();
        // A null entry is queued before printedCoupon is reset. The printedCoupon entry is queued
        // near the end of the pass, and only when the basket is enabled.
        doc.getDiscountSettings().getQueue().add(null);
        printedCoupon = null;
        // After an earlier pass has run (active is true), discounts on unlocked lines are removed
        // under setFiscal(true) and the flag is then set back to false. This keeps the previous
        // pass's line discounts from staying under the new ones.
        if (!macroMode && active) {
            doc.setFiscal(true);
            for (int i = 0; i < doc.getLineCount(); ++i) {
                if (!doc.isLineDiscountLocked(i)) {
                    doc.removeLineDiscount(i);
                }
            }
            doc.setFiscal(false);
        }
        if (!macroMode) {
            doc.clearCouponCodes();
            doc.clearSelection();
        }
        // Collects the sale documents that every stage adds; at the end of a card-mode pass it
        // replaces the receipt's discount items.
        ArrayList<SaleDocument> financialItems = new ArrayList<SaleDocument>();
        ArrayList<RuleAmounts> list2 = new ArrayList<RuleAmounts>();
        // One price map is shared by every redemption rule of this pass.
        final ItemPriceMap priceCache = new ItemPriceMap(doc);
        CouponCheckResult[] array = new CouponCheckResult[0];
        // Redemption runs before the rate is chosen, so selectRate and the limit checks read the
        // receipt total after those discounts.
        if (config.isCustomerCardMode()) {
            financialItems = applyRedemptionRulesList(doc);
            array = toActions(appliedRules);
            // isAllowed is a superclass gate on the pass kind; redemption also needs the receipt
            // to hold at least one item.
            if (isAllowed(fiscal) && doc.getItemCount() > 0) {
                financialItems.addAll(applyRedemptionRules(doc, fiscal, priceCache, array));
            }
        }
        final Decimal rate = doc.getReceiptTotal();
        final Decimal selectedRate = selectRate(rate);
        // Limits are checked only when they were supplied. A breach throws out of the pass before
        // any rate is applied.
        if (this.limits != null) {
            if (this.checkLimits) {
                Decimal transaction = doc.getPaymentSum();
                // Checks the larger of the payment sum and the receipt total: with 120 paid
                // against a total of 100, the check uses 120.
                checkSalesLimits(Amounts.max(transaction, rate));
            }
            if (this.checkItemLimits) {
                checkQuantityLimits(doc);
            }
        }
        // The rate passed in is the one selectRate picked from the total after redemptions.
        applyPriceRates(doc, priceCache, list2, selectedRate, fiscal);

        if (config.isCustomerCardMode()) {
            ItemInfo cashierMessage = null;
            if (isAllowed(fiscal)) {
                // Coupon issue and the cashier message both see the documents gathered so far, so
                // a message rule can take account of redemptions and issued coupons.
                financialItems.addAll(issueCoupons(doc));
                cashierMessage = findCashierMessage(doc, financialItems);
            }
            // Customer messages are built only on the fiscal pass.
            if (fiscal) {
                financialItems.addAll(buildCustomerMessages(doc));
            }
            if (this.basket.isEnabled()) {
                doc.getDiscountSettings().getQueue().add(printedCoupon);
            }
            // Only ICON and QUESTION messages are shown. Any other kind, or no message at all,
            // clears the holder.
            if (cashierMessage != null && (cashierMessage.getKind() == ItemInfo.IconKind.ICON || cashierMessage.getKind() == ItemInfo.IconKind.QUESTION)) {
                doc.getDiscountSettings().getHolder().setItem(cashierMessage);
            }
            else {
                doc.getDiscountSettings().getHolder().setItem(null);
            }
            // The scanned coupons are reported as the first batch, followed by two empty batches.
            doc.getDiscountSettings().getBatchHandler().handleBatch(array, new CouponCheckResult[0], new CouponCheckResult[0]);
            // Replaces the receipt's discount items with this pass's list, which is why
            // applyRedemptionRulesList starts from an empty list.
            doc.setDiscountItems(financialItems);
        }
        // Marks that a pass has completed, so the next pass strips discounts from unlocked lines
        // first.
        this.active = true;
        return;
    }
    
    /**
     * Runs each rule in array order and turns its result into sale documents. Rules that return a
     * Basket go through DiscountCalculator; rules that return a RecalcResult add its items
     * directly. Rules outside their time limit or rejected by applyRule are skipped. The loop
     * stops after any rule whose result reports a change, so later rules do not run in that pass.
     */
    private ArrayList<SaleDocument> applyRedemptionRules(final LoyaltyTicket doc, boolean fiscal, final ItemPriceMap priceCache, final CouponCheckResult[] array) throws RuleLoadException {
        final ArrayList<SaleDocument> result = new ArrayList<SaleDocument>();
        // The static committed steps are cleared so that allocations from an earlier pass do not
        // carry into this one.
        allocation.DiscountCalculator.committedSteps.clear();
        for (final PromoRules promoRules : this.rules) {
            if (!promoRules.isWithinLimit(DateUtils.now())) {
                continue;
            }
            if (!promoRules.applyRule(promoRules.getRuleType(), this.getWarnings())) {
                continue;
            }

            Basket finance = null;
            RecalcResult rc = new RecalcResult();
            // Each rule type has its own enabling test on ReceiptFacade or CouponUtils and its own
            // computation; a failed test leaves finance null and rc empty, so the rule adds
            // nothing.
            switch (promoRules.getRuleType()) {
                case Regula_Rabat_na_najtansze:
                    if (ReceiptFacade.isEnabled(promoRules, logger)) {
                        finance = ReceiptFacade.computePayment(promoRules, doc, fiscal, priceCache, logger);
                    }
                    break;
                case Regula_Towary_plus_gratis:
                    if (ReceiptFacade.isValid(promoRules, logger)) {
                        finance = ReceiptFacade.computeDiscount(promoRules, doc, priceCache, fiscal, logger);

                        // the first fiscal pass applies the gift and requests one recalculation
                        if (promoRules.getUsedCount() == 1 && fiscal && doc.isLoyaltyActive() && Allocator.unmet == 1)
                            {
                            try {
                                DiscountCalculator.allocateDiscounts(finance, doc, promoRules);
                            } catch (final RuleException e) {
                                e.printStackTrace();
                            }
                            // Raising unmet from 1 to 2 before throwing keeps the retried pass
                            // from taking this branch again. unmet returns to 0 only when the loop
                            // completes, so it stays at 2 until some pass finishes.
                            Allocator.unmet++;
                            // Drops the documents gathered so far in this pass. This branch needs
                            // fiscal, so the request only reaches buildOption, which catches it
                            // and reruns applyDiscounts once.
                            throw new RuleLoadException("RecalculateRule");
                        }
                    }
                    break;
                case Regula_Wielopak:
                    if (ReceiptFacade.isPermitted(promoRules, logger)) {
                         rc = ReceiptFacade.computeResult(promoRules, doc, priceCache, fiscal, logger);

                    }
                    break;
                case Regula_RabatOdWartosciPar:
                    if (ReceiptFacade.hasFeature(promoRules)) {
                        rc = ReceiptFacade.buildOutput(promoRules, doc, fiscal, priceCache, logger);

                    }
                    break;
                case Regula_RabatOdIlosciTow:
                    if (ReceiptFacade.isAllowed(promoRules, logger)) {
                        finance = ReceiptFacade.computeTotal(promoRules, doc, priceCache, fiscal, logger);
                    }
                    break;
                case Regula_ZestawZaKwote:
                    if (ReceiptFacade.isActive(promoRules)) {
                        finance = ReceiptFacade.computeRounding(promoRules, doc, priceCache, logger);
                    }
                    break;
                case Regula_KuponKwotowyRealizacja:
                    // Coupon redemption needs at least one scanned coupon from listEntries; amount
                    // coupons receive the whole array.
                    if (array.length > 0) {
                        finance = CouponUtils.processCoupons(promoRules, doc, fiscal, priceCache, array, logger);
                    }
                    break;
                case Regula_KuponProcentowyRealizacja:

                    // Only array[0] is passed, so when several coupons were scanned just the first
                    // drives a percent redemption.
                    if (array.length > 0) {
                        rc = CouponUtils.redeemPercentCoupons(promoRules, doc, priceCache, array[0]);
                    }

                    break;
                default:

                    break;
            }
            // The Basket is applied with the fiscal flag only when the receipt's loyalty is
            // active.
            if (finance != null) {
                result.addAll(DiscountCalculator.applyDiscounts(finance, doc, fiscal && doc.isLoyaltyActive(), promoRules, priceCache));
            }

            // Direct results add their items, and the rule code is stored as the cashier name when
            // it is present.
            if (rc != null && rc.getItems().size() > 0) {
                result.addAll(rc.getItems());
                String couponCode = promoRules.getRuleCode();
                if (couponCode != null) {
                    doc.setCashierName(couponCode);
                }
            }
                // Checked for every rule that reached the switch, including those whose rc is
                // still the fresh RecalcResult created above.
                if (rc.isChanged())
                {
                    break;
                }
            
        }
        // Reached only when no exception escaped the loop.
        Allocator.unmet = 0;
        return result;
    }
    
    /**
     * The list the redemption passes of applyDiscounts start from: a new, empty one on every pass,
     * since setDiscountItems replaces the receipt's documents with what the passes add.
     */
    private ArrayList<SaleDocument> applyRedemptionRulesList(final LoyaltyTicket doc) {
        return new ArrayList<SaleDocument>();
    }

    /**
     * Emits coupons from the first time-valid emission rule that yields any. The loop ends there,
     * so a pass issues coupons from one rule at most, and only the first coupon and the first
     * ticket are kept. When the basket is disabled the emission is only logged, and the returned
     * list stays empty.
     */
    private ArrayList<SaleDocument> issueCoupons(final LoyaltyTicket doc) {
        final ArrayList<SaleDocument> result = new ArrayList<SaleDocument>();
        for (final PromoRules r : this.rules) {
            if (!r.isWithinLimit(DateUtils.now())) {
                continue;
            }
            EmissionResult cmr = new EmissionResult();
            switch (r.getRuleType()) {
                case Regula_KuponKwotowyEmisja:
                    if (CouponUtils.hasIssueLimit(r)) {
                        cmr = CouponUtils.emitAmountCoupons(r, doc, fixedCouponIssueRules, logger, ruleSet.getServerUrl());
                    }
                    break;
                case Regula_KuponProcentowyEmisja:
                    if (CouponUtils.hasIssueLimit(r)) {
                            cmr = CouponUtils.emitPercentCoupons(r, doc, percentCouponIssueRules, logger, ruleSet.getServerUrl());
                    }
                    break;
                default:
                    break;
            }
            if (cmr.getCoupons().size() > 0) {

                if (this.basket.isEnabled()) {
                    printedCoupon = cmr.getCoupons().get(0);
                    final SaleDocument ok = cmr.getTickets().get(0);
                    result.add(ok);
                    // The coupon's number is generated from its own amount once it has been chosen
                    // for printing.
                    printedCoupon.generateNumber(printedCoupon.getAmount());
                    break;
                }
                logger.log(Level.FINER, LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                break;
            }
        }
        return result;
    }
    
    /**
     * Builds a sale document for each time-valid customer message rule that ReceiptFacade accepts,
     * and collects the text of the rule's item at index 50 alongside it. The collected texts
     * replace the receipt's coupon codes only when there is at least one; otherwise the codes stay
     * as applyDiscounts left them.
     */
    private ArrayList<SaleDocument> buildCustomerMessages(final LoyaltyTicket doc) {
        ArrayList<SaleDocument> result = new ArrayList<SaleDocument>();
        ArrayList<String> messages = new ArrayList<String>();
        for (PromoRules r : this.rules) {
            if (!r.isWithinLimit(DateUtils.now())) {
                continue;
            }
            switch (r.getRuleType()) {
                case Regula_KomunikatDlaKlienta:
                    // The partial result list is passed in, so each message rule sees the
                    // documents built before it.
                    SaleDocument ok = ReceiptFacade.buildItem(r, doc, result, logger);
                    if(ok!=null)
                    {
                    result.add(ok);
                	messages.add(r.getItemAt(50).getText());
                    }
                    break;
                default:
                    break;
            }
        }
        if (messages.size() > 0) {
            doc.setCouponCodes(messages.toArray(new String[messages.size()]));
        }
        return result;
    }
    
    /**
     * Returns the summary from the first time-valid cashier message rule that produces one. A rule
     * that returns null lets the next rule try, and null is returned when none produces a summary.
     */
    private ItemInfo findCashierMessage(LoyaltyTicket doc, ArrayList<SaleDocument> result) {
        ItemInfo itemInfo = null;
        for (PromoRules r : this.rules) {
            if (r.isWithinLimit(DateUtils.now()) && r.getRuleType() == PromoRules.PromoRuleType.Regula_KomunikatDlaKasjera) {
                itemInfo = ReceiptFacade.buildSummary(r, doc, result, logger);
                if (itemInfo != null) {
                    break;
                }
            }
        }
        return itemInfo;
    }
    
    /**
     * Applies the chosen rate to each eligible line. When the primary result is a positive VALUE
     * or MARKUP_VALUE discount, it also spreads that discount over the lines left without a rate.
     * A line is eligible when it is not discount-locked, not locked, not prepaid, not a package,
     * and isLineDiscountable returns false for it. A RuleException on one line is logged and the
     * loop moves on.
     */
    private void applyPriceRates(final LoyaltyTicket doc, final ItemPriceMap priceCache, final ArrayList<RuleAmounts> modificationCache, Decimal rate, boolean fiscal) throws RuleException {
        // The rate is reduced by baseAmount only while neither skipRate nor ready is set;
        // otherwise it is zero. A negative result is clamped to zero: a rate of 8 with baseAmount
        // 10 gives -2, which becomes 0.
        if (!this.skipRate && !this.ready) {
            if (this.baseAmount.isPositive()) {
                rate = rate.subtract(this.baseAmount);
            }
        }
        else {
            rate = Amounts.ZERO;
        }
        if (rate.isNegative()) {
            rate = Amounts.ZERO;
        }
        boolean valueDiscount = false;
        boolean markupDiscount = false;
        // Only a positive primary result selects value or markup spreading, and at most one of the
        // two flags ends up true.
        if (this.primaryResult.getValue().isPositive()) {
            if (this.primaryResult.getType() == DiscountSetting.DiscountType.VALUE) {
                valueDiscount = true;
            }
            else if (this.primaryResult.getType() == DiscountSetting.DiscountType.MARKUP_VALUE) {
                markupDiscount = true;
            }
        }
        // r collects lines whose net price equals their unit price and b collects the rest;
        // DiscountRebalancer receives both groups.
        ArrayList<Item> r = new ArrayList<Item>();
        ArrayList<Item> b = new ArrayList<Item>();
        for (int i = 0; i < doc.getLineCount(); ++i) {
            if (!doc.isLineDiscountLocked(i) && !doc.isLineLocked(i) && !(doc.getLineProductType(i) == ProductType.v03_PREPAID) && !doc.getLineProductType(i).isPackage() && !doc.isLineDiscountable(i)) {
                doc.clearLineDiscount(i);
                try {
                    final DiscountSetting oldDiscount = doc.getLineDiscountSetting(i);
                    final DiscountSetting d = this.attributes.get(doc.getLineCode(i));
                    DiscountSetting lineSetting = null;
                    Decimal baseAmount = Amounts.ZERO;
                    // For a card with a non-empty code, and while ready is unset, the line's zero
                    // value is added to the rate: a rate of 5 plus a zero value of 2 gives 7.
                    if (this.cardInfo != null && this.cardInfo.getCardCode().length() > 0) {
                        if (!this.ready) {
                            baseAmount = doc.getLineZeroValue(i);
                        }
                    }
                    Decimal lineRate = rate.add(baseAmount);
                    // A positive RATE attribute for the line code replaces the computed rate
                    // outright, so such a line gets 10 instead of 7.
                    if (d != null) {
                        if (d.getType() == DiscountSetting.DiscountType.RATE && d.getValue().isPositive()) {
                            lineRate = d.getValue();
                        }
                    }
                    lineSetting = DiscountFactory.create(DiscountSetting.DiscountType.RATE, lineRate);
                    if (d != null) {
                        if (d.getType() == DiscountSetting.DiscountType.MARKUP_RATE) {
                            doc.setLineReason(i, d);
                        }
                    }
                    // A VALUE attribute takes precedence over any rate. Otherwise, a line whose
                    // positive old discount differs from the new rate is rewritten, either as a
                    // reason when no rounding rule applies or as a rounded price.
                    if (d != null && d.getType() == DiscountSetting.DiscountType.VALUE) {
                        doc.setLineReason(i, d);
                    }
                    else if ((oldDiscount.getType() != DiscountSetting.DiscountType.RATE || oldDiscount.getValue().compareTo2(lineRate) != 0) && oldDiscount.getValue().isPositive()) {
                        if (this.config.getRules() == LoyaltyTicket.TaxCategory.NO) {
                            doc.setLineReason(i, lineSetting);
                        }
                        else {
                            // The price after discount is the unit price times (1 - rate/100),
                            // rounded up to one decimal for GR10 or to whole units for ZL1.
                            // Example: 9.99 at a rate of 15 gives 9.99 * 0.85 = 8.4915, which
                            // becomes 8.5 for GR10 or 9 for ZL1.
                            Decimal toAdd = doc.getLineUnitPrice(i);
                            Decimal div = Amounts.ONE.subtract(lineSetting.getValue().movePoint(-2));
                            toAdd = toAdd.multiply(div);
                            switch (this.config.getRules()) {
                                
                                case GR10:
                                toAdd = toAdd.setScale(1, Decimal.Rounding.UP);
                                break;
                                case ZL1:
                                toAdd = toAdd.setScale(0, Decimal.Rounding.UP);
                                break;
                                default:
                                    break;
                            }
                            doc.setLineDiscount(i, toAdd, true);
                        }
                    }
                    else if (d != null && d.getType() == DiscountSetting.DiscountType.RATE && d.getValue().isPositive()) {
                        doc.setLineReason(i, d);
                    }
                    else if (lineSetting.getValue().isPositive()) {
                        doc.setLineReason(i, lineSetting);
                    }
                    else if (valueDiscount || markupDiscount) {
                        final String uuid = doc.getLineIdentifier(i).getName();
                        final Decimal parameter = doc.getLineOriginalPrice(i);
                        final Decimal reference = doc.getLineNetPrice(i);
                        final Decimal lineNet = doc.getLineUnitPrice(i);
                        final Decimal lineValue = doc.getLineDiscountAmount(i);
                        final Decimal lineAmount = doc.getLineUnitPrice(i);
                        final Decimal discountBase = doc.getLineValueRounded(i);
                        final UUID ei = doc.getLineUuid(i);
                        final boolean eligible = doc.isLineDiscountable(i);
                        final Decimal baseLineValue = doc.getLinePriceRounded(i);
                        final Item item = new Item(uuid, i, parameter, reference, lineNet, lineValue, lineAmount, discountBase, ei, eligible, baseLineValue, false);
                        if (doc.getLineNetPrice(i).compareTo2(doc.getLineUnitPrice(i)) == 0) {
                            r.add(item);
                        }
                        else {
                            b.add(item);
                        }
                    }
                }
                catch (RuleException e) {
                    logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        if (valueDiscount) {
            Decimal value = this.primaryResult.getValue();
            // Spreads the value over both groups, using this pass's fiscal flag.
            DiscountRebalancer.rebalance(doc, value, r, b, fiscal);
        }
        else if (markupDiscount) {
            // The markup is passed negated, so a MARKUP_VALUE of 5 reaches applyMarkup as -5.
            Decimal markup = this.primaryResult.getValue().negate();
            DiscountRebalancer.applyMarkup(doc, markup, r, b);
        }
    }
    
    /**
     * Rate-only pass used outside card and macro mode. It picks the rate, checks limits and sets a
     * rate on each eligible line, with no redemptions, coupons or messages. The receipt's total
     * discount follows a VALUE primary result: it is set to zero before the lines when the value
     * is zero, and to the value after them when it is positive.
     */
    private void applyRatesOnly(final LoyaltyTicket doc) throws RuleException {
        final Decimal totalRate = doc.getReceiptTotal();
        Decimal rate = selectRate(totalRate);
        // Like applyDiscounts, the sales limit check uses the larger of the payment sum and the
        // receipt total.
        if (this.limits != null && this.checkLimits) {
            Decimal transaction = doc.getPaymentSum();
            checkSalesLimits(Amounts.max(transaction, totalRate));
        }
        if (this.primaryResult.getType() == DiscountSetting.DiscountType.VALUE && this.primaryResult.getValue().isZero()) {
            doc.setTotalDiscount(this.primaryResult.getValue());
        }
        if (this.limits != null && this.checkItemLimits) {
            checkQuantityLimits(doc);
        }
        if (!this.skipRate && !this.ready) {
            if (this.baseAmount.isPositive()) {
                rate = rate.subtract(this.baseAmount);
            }
        }
        else {
            rate = Amounts.ZERO;
        }
        if (rate.isNegative()) {
            rate = Amounts.ZERO;
        }
        DiscountFactory.create(DiscountSetting.DiscountType.RATE, rate);
        for (int i = 0; i < doc.getLineCount(); ++i) {
            if (!doc.isLineDiscountLocked(i) && !doc.isLineLocked(i) && !(doc.getLineProductType(i) == ProductType.v03_PREPAID) && !doc.getLineProductType(i).isPackage() && !doc.isLineDiscountable(i)) {
                try {
                    final DiscountSetting oldDiscount = doc.getLineDiscountSetting(i);
                    if (doc.isLineLocked(i)) {
                        continue;
                    }
                    if (doc.isLineDiscountLocked(i)) {
                        continue;
                    }
                    final DiscountSetting d = this.attributes.get(doc.getLineCode(i));
                    DiscountSetting local;
                    // A line's rate is chosen in this order: a positive RATE attribute for the
                    // line code, then a positive RATE primary result, then the pass rate plus the
                    // line's zero value (the zero value only for a card with a code while ready is
                    // unset).
                    Decimal discount = Amounts.ZERO;
                    if (this.cardInfo != null && this.cardInfo.getCardCode().length() > 0) {
                        if (!this.ready) {
                            discount = doc.getLineZeroValue(i);
                        }
                    }
                    discount = rate.add(discount);
                    if (d != null && d.getType() == DiscountSetting.DiscountType.RATE && d.getValue().isPositive()) {
                        discount = d.getValue();
                    }
                    else if (this.primaryResult.getType() == DiscountSetting.DiscountType.RATE && this.primaryResult.getValue().isPositive()) {
                        discount = this.primaryResult.getValue();
                    }
                    local = DiscountFactory.create(DiscountSetting.DiscountType.RATE, discount);
                    // A line already at the target RATE is left as it is, except that its discount
                    // is cleared when a rounding rule is in force and the line's RATE attribute is
                    // zero.
                    if (oldDiscount.getType() == DiscountSetting.DiscountType.RATE && oldDiscount.getValue().compareTo2(discount) == 0) {
                        if (this.config.getRules() != LoyaltyTicket.TaxCategory.NO && d != null && d.getType() == DiscountSetting.DiscountType.RATE && d.getValue().isZero()) {
                            doc.clearLineDiscount(i);
                        }
                    }
                    else if (this.config.getRules() == LoyaltyTicket.TaxCategory.NO) {
                        doc.setLineReason(i, local);
                    }
                    else {
                        Decimal toAdd = doc.getLineUnitPrice(i);
                        final Decimal div = Amounts.ONE.subtract(local.getValue().movePoint(-2));
                        toAdd = toAdd.multiply(div);
                        switch (this.config.getRules()) {
                            
                            case GR10:
                            toAdd = toAdd.setScale(1, Decimal.Rounding.UP);
                            break;
                            case ZL1:
                            toAdd = toAdd.setScale(0, Decimal.Rounding.UP);
                            break;
                            default:
                                break;
                        }
                        doc.setLineDiscount(i, toAdd, true);
                    }
                }
                catch (RuleException e) {
                    logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        if (this.primaryResult.getType() == DiscountSetting.DiscountType.VALUE && this.primaryResult.getValue().isPositive()) {
            doc.setTotalDiscount(this.primaryResult.getValue());
        }
    }
    
    /**
     * Fills the rule arrays from ruleSet according to matchMode, and does nothing outside card
     * mode. With NONE every array becomes empty. The main rules keep only active entries.
     */
    private void loadRules() 
    {
        if (!config.isCustomerCardMode()) {
            return;
        }
        PromoRules[] empty = new PromoRules[0];
        if (this.matchMode == PromoRules.PromoMatchMode.NONE) {
            this.rules=empty;
            this.fixedCouponRedeemRules = empty;
            this.percentCouponRedeemRules=empty;
            this.fixedCouponIssueRules=empty;
            this.percentCouponIssueRules=empty;
            return;
        }
        switch (this.matchMode) {
            case ALL:
                this.rules = EntryFilter.filterActive(ruleSet.getAllRules());
                break;
            case BY_CARD_CODE:
                this.rules = EntryFilter.filterActive(this.ruleSet.findRules(this.cardInfo, this.matchMode));
                break;
            case BY_CUSTOMER_CODE_AND_ACCOUNT_ID:
                try {
                    // A failure while finding rules by display code and account id is printed and
                    // leaves this.rules as it was; the coupon arrays below are still reloaded.
                    this.rules = EntryFilter.filterActive(ruleSet.findRulesByCode(cardInfo.getDisplayCode(), IdFactories.create().toInt(cardInfo.getAccountId())));
                } catch (Exception e) {
                e.printStackTrace();
                }
                break;
            case BY_CUSTOMER_CODE:
                this.rules = EntryFilter.filterActive(ruleSet.findRules(this.cardInfo, this.matchMode));
                break;
            default:
                break;
        }
        // The coupon arrays are loaded by rule type, whatever matchMode chose for the main rules.
        // The redeem arrays keep active rules and the issue arrays keep unexpired ones.
        fixedCouponRedeemRules = EntryFilter.filterActive(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja}));
        percentCouponRedeemRules = EntryFilter.filterActive(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja}));
        fixedCouponIssueRules = EntryFilter.filterNotExpired(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja}));
        percentCouponIssueRules = EntryFilter.filterNotExpired(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja}));
    }

    // Matches scanned coupons to redeem rules by code (3-digit prefix, 4-digit number) and keeps the best ones
    private DocumentManager.ReceiptItem[] matchRulesToCoupons(final DocumentManager.ReceiptItem[] coupons) {
        // With no scanned coupons this returns null rather than an empty array, and listEntries
        // stores that null in appliedRules.
        if (coupons.length == 0) {
            return null;
        }
        for (int i = 0; i < coupons.length; ++i) {
            // Names shorter than seven characters are not matched and keep whatever status they
            // already had. Otherwise the first three characters and the next four are parsed as
            // integers, so a name starting 1230045 gives 123 and 45. A non-digit in those places
            // makes Integer.valueOf throw NumberFormatException.
            if (coupons[i].getName().length() >= 7) {
                final Integer prefix = Integer.valueOf(coupons[i].getName().substring(0, 3));
                final Integer number = Integer.valueOf(coupons[i].getName().substring(3, 7));
                boolean matched = false;
                // Percent rules are tried first. A rule matches when its option with id 5 equals
                // the prefix and its option with id 20 equals the number, and a missing option
                // counts as 0. The matched coupon takes the rule's max uses as its quantity and is
                // marked RATE, or VALUE when the match comes from the amount rules.
                for (final PromoRules rule : this.percentCouponRedeemRules) {
                    Integer rulePrefix = 0;
                    Integer ruleNumber = 0;
                    for (final RuleOption option : rule.getItems()) {
                        final int optionType = option.getId();
                        if (optionType == 5) {
                            rulePrefix = Integer.valueOf(option.getText());
                        }
                        else if (optionType == 20) {
                            ruleNumber = Integer.valueOf(option.getText());
                        }
                    }
                    if (rulePrefix.intValue() == prefix.intValue() && ruleNumber.intValue() == number.intValue()) {
                        coupons[i].setQuantity(rule.getMaxUses());
                        coupons[i].setStatus(DiscountSetting.DiscountType.RATE);
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    for (final PromoRules rule : this.fixedCouponRedeemRules) {
                        Integer rulePrefix = 0;
                        Integer ruleNumber = 0;
                        for (final RuleOption option : rule.getItems()) {
                            final int optionType = option.getId();
                            if (optionType == 5) {
                                rulePrefix = Integer.valueOf(option.getText());
                            }
                            else if (optionType == 20) {
                                ruleNumber = Integer.valueOf(option.getText());
                            }
                        }
                        if (rulePrefix.intValue() == prefix.intValue() && ruleNumber.intValue() == number.intValue()) {
                            coupons[i].setQuantity(rule.getMaxUses());
                            coupons[i].setStatus(DiscountSetting.DiscountType.VALUE);
                            break;
                        }
                    }
                }
            }
        }
        final ArrayList<DocumentManager.ReceiptItem> all = new ArrayList<DocumentManager.ReceiptItem>();
        Collections.addAll(all, coupons);
        // Among VALUE coupons only those with the lowest quantity are kept, ties included:
        // quantities 3, 1, 1 leave the two coupons with 1. Every VALUE coupon after the first sets
        // multipleRules.
        final ArrayList<DocumentManager.ReceiptItem> valueCoupons = new ArrayList<DocumentManager.ReceiptItem>();
        for (final DocumentManager.ReceiptItem item : all) {
            if (item.getStatus() == DiscountSetting.DiscountType.VALUE) {
                if (!valueCoupons.isEmpty()) {
                    if (valueCoupons.get(0).getQuantity() > item.getQuantity()) {
                        valueCoupons.clear();
                        valueCoupons.add(item);
                    }
                    else if (item.getQuantity() == valueCoupons.get(0).getQuantity()) {
                        valueCoupons.add(item);
                    }
                    this.multipleRules = true;
                    continue;
                }
                valueCoupons.add(item);
            }
        }
        DocumentManager.ReceiptItem bestRate = null;
        for (final DocumentManager.ReceiptItem item : all) {
            if (item.getStatus() != null && item.getStatus() == DiscountSetting.DiscountType.RATE) {
                if (bestRate == null) {
                    bestRate = item;
                    continue;
                }
                // The best RATE coupon has the lowest quantity. On a tie, the coupon whose five
                // characters ending just before the last character form the smaller number wins.
                // Names must then be at least six characters long, or substring throws.
                if (item.getQuantity() < bestRate.getQuantity() || item.getQuantity() == bestRate.getQuantity() && Integer.valueOf(item.getName().substring(item.getName().length() - 6, item.getName().length() - 1)).intValue() < Integer.valueOf(bestRate.getName().substring(bestRate.getName().length() - 6, bestRate.getName().length() - 1)).intValue()) {
                    bestRate = item;
                }
                this.multipleRules = true;
            }
        }
        // When both kinds are present, the RATE coupon wins only with a strictly lower quantity,
        // and a tie returns the VALUE list. Example: RATE quantity 1 against VALUE quantity 2
        // returns the RATE coupon alone.
        if (bestRate == null) {
            return valueCoupons.toArray(new DocumentManager.ReceiptItem[valueCoupons.size()]);
        }
        if (valueCoupons.isEmpty()) {
            return new DocumentManager.ReceiptItem[]{bestRate};
        }
        this.multipleRules = true;
        if (bestRate.getQuantity() < valueCoupons.get(0).getQuantity()) {
            return new DocumentManager.ReceiptItem[]{bestRate};
        }
        return valueCoupons.toArray(new DocumentManager.ReceiptItem[valueCoupons.size()]);
    }
    
    /**
     * Handles a gift-issue receipt. At least one fiscal gift rule must exist, and the receipt must
     * hold exactly one item that is discountable, not discount-locked, not gastro, not prepaid and
     * not a package. Otherwise a RuleFailureException with the matching message is thrown.
     * DefaultLoyaltyFunctions.chooseGift then fills the extra documents and reports a status, and
     * some statuses print an explanation to the operator.
     */
    private void applyFiscalGift(final LoyaltyTicket doc) throws RuleException {
        if (doc.getItemCount() == 0) {
            return;
        }
        // On first use this.rules is replaced by the fiscal gift rules alone, and later passes in
        // the same session iterate those.
        if (!this.fiscalGiftLoaded) {
            this.rules = EntryFilter.filterActive(this.ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_FiskalneWydaniePrezentu}));
            
            this.fiscalGiftLoaded = true;
        }
        final ArrayList<PromoRules> rules = new ArrayList<PromoRules>();
        for (final PromoRules r : this.rules) {
            if (r.getRuleType() == PromoRules.PromoRuleType.Regula_FiskalneWydaniePrezentu) {
                rules.add(r);
            }
        }
        if (rules.size() == 0) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Brak_regul_lojajnosciowych_fiskalnego_wydania_prezentu"));
        }
        if (doc.getItemCount() != 1) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Do_paragonu_moze_byc_przyspisany_tylko_1_prezent"));
        }
        if (!doc.isLineDiscountable(0)) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_produkt_ktory_nie_podlega_rabatowaniu"));
        }
        if (doc.isLineDiscountLocked(0)) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_tandem"));
        }
        if (doc.isLineGastro(0)) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_zestaw"));
        }
        if ((doc.getLineProductType(0) == ProductType.v03_PREPAID)) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrany_prepaid"));
        }
        if (doc.getLineProductType(0).isPackage()) {
            throw new RuleFailureException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Jako_prezent_nie_moze_zostac_wybrane_opakowanie"));
        }
        final ArrayList<SaleDocument> additionalItems = new ArrayList<SaleDocument>();
        DefaultLoyaltyFunctions.GiftStatus r = DefaultLoyaltyFunctions.chooseGift(doc, rules, additionalItems, this.cardInfo.getAccountId(), logger);
        // The extra documents replace the receipt's list for every status except
        // BRAK_NIE_ZAAKCEPTOWANY_PREZENT.
        if (r != DefaultLoyaltyFunctions.GiftStatus.BRAK_NIE_ZAAKCEPTOWANY_PREZENT) {
            doc.setDiscountItems(additionalItems);
        }
        // Statuses without a case of their own print nothing.
        switch (r) {
            case ILOSC_CALKOWITA_PROGRAM_JA_OBNIZYL:
                this.settings.onPrint("", LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Ilosc_zgromadzonych_punkotw_przez_klienta_jest_za_mala_na_wydanie_podanej_ilosci_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu"));
                break;
            case ILOSC_NIE_CALKOWITA_ZAOKRAGLONO_LUB_OBNIZONO:
                this.settings.onPrint("", LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Podana_ilosc_prezentu_nie_jest_calkowita_lub_ilosc_zgromadzonych_punktow_przez_klienta_jest_za_mala_program_odpowiednio_obnizy_lub_podyzy_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu"));
                break;
            case ILOSC_NIE_CALKOWITA_TYLKO_ZAOKRAGLONO:
                this.settings.onPrint("", LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.W_ramach_fiskalnego_wydania_prezentu_mozna_wydac_tylko_calkowita_ilosc_towaru_prezentu_minimum_1_a_ilosc_zgromadzonych_punktow_przez_klienta_musi_byc_wystarczajaca_na_wydanie_podanej_ilosci_prezentu") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Podana_ilosc_prezentu_do_wydania_nie_jest_calkowita_program_odpowiednio_obnizy_lub_podwzyzszy_do_1_tak_aby_mozliwe_bylo_zrealizowanie_wydania_prezentu"));
                break;
            case ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE:
                // The two surcharge statuses print fixed text instead of text looked up by message
                // key.
                this.settings.onPrint("", "Ilo\u015b\u0107 zgromadzonych punkt\u00f3w przez klienta jest zby\u0142 ma\u0142a do odebrania prezentu w najni\u017cszej cenie, ale jest ona wystarczaj\u0105ca do pozwolenia na dokonanie dop\u0142aty do ceny prezentu.");
                break;
            case ILOSC_POJEDYNCZA_WYKORZYSTANO_DOPLATE_I_ZAOKRAGLONO:
                this.settings.onPrint("", "Podana ilo\u015b\u0107 prezentu do wydania nie jest ca\u0142kowita, program odpowiednio obni\u017cy lub podwy\u017cszy do 1. Ilo\u015b\u0107 zgromadzonych punkt\u00f3w przez klienta jest zby\u0142 ma\u0142a do odebrania prezentu w najni\u017cszej cenie, ale jest ona wystarczaj\u0105ca do pozwolenia na dokonanie dop\u0142aty do ceny prezentu.");
                break;
            default:
                return;
        }
    }
    
    /**
     * Checks three limit pairs from limits in turn. Each check adds the amount to the sum already
     * recorded and compares the result with a limit value. The first limit exceeded throws a
     * RuleException naming the limit and the recorded sum, and a limit value of zero disables its
     * check. Example: with minusOne 1000 and maxValue 900, an amount of 150 gives 1050, which
     * exceeds 1000 and throws; an amount of 100 gives exactly 1000 and passes.
     */
    private void checkSalesLimits(final Decimal amount) throws RuleException {
        if (this.limits == null) {
            throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Brak_zdefiniowanych_limitow"));
        }
        if (!this.limits.minusOne().isZero() && amount.add(this.limits.maxValue()).compareTo2(this.limits.minusOne()) > 0) {
            throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Przekroczony_limit_dzienny_kwota_limitu") + this.limits.minusOne().format("0.00") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Kwota_sprzedazy") + this.limits.maxValue().format("0.00"));
        }
        if (!this.limits.one().isZero() && amount.add(this.limits.zero()).compareTo2(this.limits.one()) > 0) {
            throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Przekroczony_limit_tygodniowy_kwota_limitu") + this.limits.one().format("0.00") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Kwota_sprzedazy") + this.limits.zero().format("0.00"));
        }
        if (!this.limits.ten().isZero() && amount.add(this.limits.two()).compareTo2(this.limits.ten()) > 0) {
            throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Przekroczony_limit_miesieczny_kwota_limitu") + this.limits.ten().format("0.00") + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Kwota_sprzedazy") + this.limits.two().format("0.00"));
        }
    }
    
    /**
     * Applies only when limits.isExact(). It sums getLineOriginalPrice per identifier name over
     * all lines, adds limits.fromOther, and compares the total with limits.fromObject, throwing at
     * the first identifier over its limit. Example: two lines of one identifier with 2 and 3 give
     * 5; adding 4 from fromOther gives 9, which exceeds a limit of 8. HashMap order decides which
     * identifier is reported when several exceed.
     */
    private void checkQuantityLimits(final LoyaltyTicket doc) throws RuleException {
        if (this.limits == null) {
            throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Brak_zdefiniowanych_limitow"));
        }
        if (!this.limits.isExact()) {
            return;
        }
        final HashMap<String, Object[]> amounts = new HashMap<String, Object[]>();
        for (int i = 0; i < doc.getLineCount(); ++i) {
            final Identifier id = doc.getLineIdentifier(i);
            Object[] vals = amounts.get(id.getName());
            if (vals == null) {
                // Each entry keeps the first Identifier seen for its name, together with a running
                // total that starts at zero.
                final Object[] array= {id, Amounts.ZERO} ;
                vals = array;
            }
            vals[1] = ((Decimal) vals[1]).add(doc.getLineOriginalPrice(i));
            amounts.put(id.getName(), vals);
        }
        for (final String key : amounts.keySet()) {
            final Object[] values = amounts.get(key);
            final Identifier indexId = (Identifier) values[0];
            final Decimal documentValue = (Decimal) values[1];
            final Decimal docOther = this.limits.fromOther(indexId);
            final Decimal docObject = this.limits.fromObject(indexId);
            // Each identifier is logged at INFO level, with three decimals, before the comparison.
            this.logger.log(Level.INFO, "id=" + indexId.toString() + ", q=" + documentValue.format("0.000") + ", sale=" + docOther.format("0.000") + ", limit=" + docObject.format("0.000"));
            final Decimal totalQuantity = documentValue.add(docOther);
            if (totalQuantity.compareTo2(docObject) > 0) {
                throw new RuleException(LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Przekroczony_limit_ilosciowy_towaru") + docObject.toScaledString(3) + ", " + LoyaltyMessages.getInstance().getText("TDefaultLoyaltyCustomerSession.Ilosc_sprzedana") + totalQuantity.toScaledString(3) + ", id = " + indexId);
            }
        }
    }
    
    /**
     * Wraps each coupon in a CouponCheckResult, one to one and in the same order.
     */
    private CouponCheckResult[] toActions(final DocumentManager.ReceiptItem[] coupons) {
        final CouponCheckResult[] result = new CouponCheckResult[coupons.length];
        for (int i = 0; i < coupons.length; ++i) {
            result[i] = new CouponCheckResult(coupons[i]);
        }
        return result;
    }
    
    /**
     * Public so that callers can load rules before a pass. Later calls do nothing, even if
     * matchMode or card mode has changed since the first.
     */
    public void ensureRulesLoaded() {
        if (this.rulesLoaded) {
            return;
        }
        loadRules();
        rulesLoaded = true;
    }
    
    /**
     * Returns the coupon printed in the last pass, or an empty array if there was none.
     */
    @Override
    public Coupon[] getProducts() {
        final ArrayList<Coupon> result = new ArrayList<Coupon>();
        if (this.printedCoupon != null) {
            result.add(this.printedCoupon);
        }
        return result.toArray(new Coupon[result.size()]);
    }
    
    @Override
    public void prepareReceipt(final LoyaltyTicket doc) throws RuleException {
        if (doc.isGiftIssue()) {
            applyFiscalGift(doc);
        }
        else if (!this.config.isCustomerCardMode() && !this.macroMode) {
            applyRatesOnly(doc);
        }
        else {
            try {
                applyDiscounts(doc, false);
            }
            catch (final RuleLoadException e) {
                // a recalculation request is not repeated here
            }
        }
    }
    
    @Override
    public void finishReceipt(final LoyaltyTicket doc) throws RuleException {
        if (!this.config.isCustomerCardMode()) {
            return;
        }
        super.finishReceipt(doc);
    }
    
    @Override
    public Coupon[] getRewards() {
        return new Coupon[0];
    }
    
    @Override
    public void refreshReceipt(final boolean update, final DocumentManager doc) {
        if (doc.isNotInvoice()) {
            return;
        }
        if (this.useGiftLines) {
            if (this.bestGiftLine != null && this.bestGiftLine.isActive() && this.cardInfo != null) {
                this.ruleSet.storeValue(this.cardInfo.getDisplayCode(), this.bestGiftLine.getRemainder());
            }
        }
    }
    
    @Override
    public DocumentManager.ItemState buildOption(final LoyaltyTicket doc) {
        try {
            if (this.config.isCustomerCardMode() || this.macroMode) {
                try {
                    applyDiscounts(doc, true);
                }
                catch (final RuleLoadException e) {
                    try {
                        applyDiscounts(doc, true);
                    }
                    catch (final RuleLoadException retry) {
                        retry.printStackTrace();
                    }
                    return new DiscountOption(true, false, "");
                }
            }
            return new DiscountOption(true, false, "");
        }
        catch (final RuleException e) {
            e.printStackTrace();
            return new DiscountOption(false, false, "");
        }
    }
    
    @Override
    public List<Object> listEntries(final DocumentManager.ReceiptItems items) {
        // Reset before matching, so the notice reflects only this call.
        this.multipleRules = false;
        if (items.getItems().length > 0 && items.getItems()[0] instanceof ReceiptItem) {
            ensureRulesLoaded();
            this.appliedRules = matchRulesToCoupons(items.getItems());
            if (this.multipleRules) {
                this.settings.onPrint("Uwaga", "W przypadku zarejestreowania 2 lub wiecej regul zostanie naliczony rabat centralnie!\n\nDla aktualnie wczytanych rabat\u00f3w wyniesie:  " + CouponUtils.formatDiscount(this.appliedRules));
            }
        }
        else {
            this.appliedRules = items.getItems();
        }
        final List<Object> result = new ArrayList<Object>();
        for (final DocumentManager.ReceiptItem item : this.appliedRules) {
            result.add(new RuleContext(item, true, ""));
        }
        return result;
    }
    
    @Override
    public void loadReceipt(final DocumentManager doc) {
    }
    
    @Override
    public void setLoyaltyListener(final CardFormatList l) {
        this.listener = l;
    }
    
    @Override
    public SplitSource calculate(Identifier user, final DocumentManager doc) {
        Decimal giftValue = Amounts.ZERO;
        Identifier accountId = null;
        Identifier supportID = null;
        Decimal documentValue = giftValue;
        if (this.cardInfo != null) {
            documentValue = this.ruleSet.findValue(this.cardInfo.getDisplayCode());
            // Account ids come from the card only in card-only mode. For a non-invoice document in
            // fiscal mode, the document's cashier and customer ids replace them.
            if (this.config.isCardOnly()) {
                accountId = this.cardInfo.getAccountId();
                supportID = this.cardInfo.getSecondaryAccountId();
            }
        }
        if (doc.isNotInvoice() && this.config.isFiscalMode()) {
            accountId = doc.getCashierId();
            supportID = doc.getCustomerId();
        }
        if (doc.isGiftIssue()) {
            for (final SaleDocument op : doc.getSaleDocuments()) {
                if (op.getKind() == PromoRules.PromoRuleType.Regula_FiskalneWydaniePrezentu) {
                    giftValue = giftValue.add(op.getBaseAmount());
                }
            }
            return new FixedPointsRule(documentValue, giftValue, this.config.isCardOnly());
        }
        if (doc.isDiscountEnabled()) {
            return new RatioPointsRule(doc, this.promotions, documentValue, accountId, this.config.isCardOnly());
        }
        return new PointsCalculation(doc, documentValue, this.keepClosedPrice, this.promotions, accountId, supportID, this.config.isCardOnly(), this.logger, this.config.isFiscalMode());
    }
    
    @Override
    public RuleValue getSessionSettings() {
        return new LoyaltySource(this.cardInfo, this.statusText, this.rawCode, this.ruleSet, this.limits, this.logger);
    }
}
