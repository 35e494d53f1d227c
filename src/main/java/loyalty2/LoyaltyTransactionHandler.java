/*
 * Runs the loyalty promotion pass over a sale ticket and the closing exchange with the loyalty
 * service for a finished receipt. processTransaction loads the rule arrays once, clears earlier
 * line discounts, then runs applyRules, applyLineDiscounts, collectEmissionRules and the message
 * rules, and hands the collected sale documents to the ticket. listEntries sorts scanned codes
 * into offline discount codes, points coupons and vouchers, which later passes read as
 * redemptions, while addVoucher records vouchers accepted by their rule. loadReceipt calls
 * transactionTotalVerify, which reports the receipt online and issues points coupons, points
 * vouchers and emitted coupons, or falls back to offline points. redemptionState keeps the last
 * request of each kind so that an unchanged request is sent again with the same stored value.
 */
package loyalty2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import lombok.SneakyThrows;

import app.catalog.CardFormatList;

import app.customer.CustomerAccount;
import app.customer.CustomerCard;

import app.loyalty.AbstractPromoProcessor;
import app.loyalty.DiscountOption;
import app.loyalty.ItemInfo;
import app.loyalty.LoyaltyTicket;
import app.catalog.ProductType;
import app.loyalty.RuleValue;
import app.loyalty.PrintListener;
import app.loyalty.PromoRules;
import app.loyalty.PromoSource;
import app.loyalty.PrinterCallbacks;
import app.loyalty.RecalcResult;
import app.loyalty.RuleContext;
import app.loyalty.RuleException;
import app.loyalty.RuleFailureException;
import app.loyalty.RuleLoadException;
import app.loyalty.RuleOption;
import app.loyalty.RuleService;
import app.loyalty.SplitSource;

import app.loyalty.model.CardInfo;
import app.loyalty.model.CouponItem;
import app.loyalty.model.PaymentException;
import app.loyalty.model.PointsInfo;
import app.loyalty.model.PosClient;
import app.loyalty.model.Receipt;
import app.loyalty.model.ReceiptResult;
import app.loyalty.model.ReceiptSummary;
import app.loyalty.model.Voucher;

import app.loyalty3.PclPaymentException;
import app.loyalty3.PointsCalculator;

import app.session2.DiscountRebalancer;
import app.session2.EntryFilter;
import app.session2.ItemPriceMap;
import app.session2.ReceiptState;
import app.session2.SaleDocument;

import allocation.Allocator;
import allocation.Item;
import allocation.ReceiptFacade;

import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.CouponUtils;
import app.coupon.emission.EmissionResult;

import app.discount.DiscountService;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;

import app.db.result.Identifier;

import coupon.Coupon;
import coupon.CouponDetails;
import coupon.CouponFactory;
import coupon.CouponProcessor;
import coupon.EmptyCouponInfo;

import datetime.CalendarDate;
import datetime.DateUtils;

import decimal.Decimal;
import decimal.Decimals;

import document.display.DocumentManager;

import fiscal.text.StringUtils;

import gateway.GatewayException;

import imaging.BitmapHolder;
import imaging.BitmapLoader;

import io.printer.connection.AppLogger;

import data.BinaryData;

import promotion.Basket;
import promotion.DiscountCalculator;

import points.discount.ItemDiscountEvaluator;
import points.discount.PriceRules;

import pelnoza.CouponResponse;

import velmevan.IdFactories;

/**
 * Uses inherited state such as cardInfo, ruleSet, settings, logger, tentative, active, matchMode
 * and basket; the inherited basket's isEnabled() gates each coupon and voucher emission in this
 * class.
 */
public class LoyaltyTransactionHandler extends AbstractPromoProcessor {

    private CardFormatList callback;
    /**
     * Points figures of the last verification: null until loadReceipt or transactionTotalVerify
     * runs, replaced by an empty Amounts at the start of each, and handed to the
     * LoyaltyRequestHandler built by calculate.
     */
    private Amounts amounts;

    protected PcLoyaltyClient loyaltyClient;
    /**
     * Rebuilt by collectEmissionRules on every pass; emitVouchers matches the service's answers to
     * these entries by name.
     */
    protected Coupon[] voucherEmissions = new Coupon[0]; //bony które mamy do wydrukowania
    /**
     * Rebuilt by collectEmissionRules on every pass; emitTransactionCoupons matches the service's
     * answers to these entries by name.
     */
    protected Coupon[] couponEmissions = new Coupon[0]; //kupony które mamy do wydrukowania

    /**
     * Main rule list, kept sorted by sortRules; every rule pass walks it in this order, so a
     * rule's position decides which result wins when a pass stops early.
     */
    private PromoRules[] rules = new PromoRules[0];
    protected PrintListener receiptAdapter;
    private Coupon emittedCoupon = null; //Kupon, który jest emitowany na paragonie - wydrukowanie wzorca
    /**
     * Voucher-form scans kept by filterCouponsOnline; they feed the online amount-coupon rule and
     * count towards requiresVerification.
     */
    protected DocumentManager.ReceiptItem[] couponItems = new DocumentManager.ReceiptItem[0];
    private Coupon pointsCoupon = null; //Kupon punktowy, który jest emitowany na paragonie - wydrukowanie wzorca
    /**
     * Coupon-form scans kept by selectPointsCoupons; the points-coupon rule reads them and
     * transactionTotalVerify reports those left unused.
     */
    private DocumentManager.ReceiptItem[] pointsCouponItems = new DocumentManager.ReceiptItem[0];
    /**
     * Remaining scanned codes as chosen by selectDiscountRules; they feed the offline amount and
     * percent coupon redemption rules.
     */
    protected DocumentManager.ReceiptItem[] discountItems = new DocumentManager.ReceiptItem[0];
    /**
     * addVoucher appends here and checks duplicates only against this array; resetItems empties
     * it.
     */
    protected LoyaltyTicket.Promotion[] standardVouchers = new LoyaltyTicket.Promotion[0]; //bony standardowe
    /**
     * addVoucher appends points-voucher codes here; resetItems leaves this array untouched.
     */
    protected LoyaltyTicket.Promotion[] specialVouchers = new LoyaltyTicket.Promotion[0]; //bony specjalne
    /**
     * When true, applyLineDiscounts uses each line's own rate and the points-discount rule in
     * applyRules is allowed to run.
     */
    private boolean rateLinesEnabled = false;
    private Coupon pointsVoucher = null; //Bon punktowy, który jest emitowany na paragonie - wydrukowanie wzorca
    private PosClient posClient;
    private boolean lookupCustomerName;
    private PromoRules[] amountCouponRedeemRules = new PromoRules[0]; //Reguły realizacji kuponów kwotowych
    private PromoRules[] percentCouponRedeemRules = new PromoRules[0]; //Reguły realizacji kuponów procentowych
    private PromoRules[] amountCouponIssueRules = new PromoRules[0]; //Reguły emisji kuponów kwotowych
    private PromoRules[] percentCouponIssueRules = new PromoRules[0]; //Reguły emisji kuponów procentowych
    private int cardType = -1; //Typ karty, dla którego ładowane są reguły w trybie BY_CARD_TYPE
    /**
     * Points state for the points-discount rule: processTransaction resets its remaining value and
     * applied flag on each pass, and transactionTotalVerify requires its max amount to equal the
     * card's current points when a points discount is on the receipt.
     */
    private ReceiptState pointsBalance;
    private CardInfo pointsAccount;
    /**
     * Holds the last request sent for three calls together with the fetchResult value used: the
     * transaction total (VoucherOne/AmountOne), the points coupon (RuleOne/AmountRule) and the
     * points voucher (RuleTwo/AmountTwo). A new request that compares equal reuses the stored pair
     * instead of drawing a new value.
     */
    private OperationPairs redemptionState;
    protected boolean receiptListView;
    protected boolean operatorList;
    /**
     * Set true by applyRules when a limited-sale rule yields a basket; nothing in this class sets
     * them back, so afterwards requiresVerification stays true for the handler's life.
     */
    private boolean limitedSaleApplied;
    private boolean limitedAccountApplied;
    /**
     * Guards loadRules so it runs once per handler, on the first processTransaction or listEntries
     * call that gets past its early return.
     */
    private boolean loaded;

    /**
     * The list the rule passes of processTransaction start from: a new, empty one on every pass,
     * since setDiscountItems replaces the receipt's documents with what the passes add.
     */
    private ArrayList<SaleDocument> collectBaseChanges(LoyaltyTicket ticket) {
        return new ArrayList<SaleDocument>();
    }

    /**
     * Builds a handler for a known card: delegates the common setup, then stores the given rules
     * and coupon-redemption arrays and sorts rules in place, which reorders the caller's array
     * because it is kept by reference. cardType is unboxed into an int field, so a null value
     * throws NullPointerException.
     */
    public LoyaltyTransactionHandler(CustomerCard cardInfo, LoyaltyTicket.DiscountError status, PrintListener receiptAdapter, PromoRules[] rules,
                                     PromoRules.PromoMatchMode matchMode, Integer cardType, boolean applied, CalendarDate expiryDate,
                                     int selectedIndex, boolean rateLineEnabled, PromoRules[] couponRedeemRules,
                                     PromoRules[] percentCouponRedeemRules, AppLogger logger, PcLoyaltyClient loyaltyClient, RuleService ruleSet,
                                     PosClient posClient, PrintListener printListener, CouponProcessor receiptReader,
                                     RuleService.RuleHandle[] plugins, boolean tentative, boolean extended, boolean lookupCustomerName,
                                     CardInfo pointsAccount) {

        this(printListener, logger, ruleSet, receiptReader, plugins, tentative, extended, null, receiptAdapter, loyaltyClient, posClient, lookupCustomerName, matchMode);
        this.selectedIndex = selectedIndex;
        this.cardInfo = cardInfo;
        this.secondaryResult = status;
        this.applied = applied;
        this.rateLinesEnabled = rateLineEnabled;
        this.discountDate = expiryDate;
        // Arrays set here last only until the first ensureRulesLoaded: loadRules then replaces the
        // coupon-rule arrays in every mode, and rules in modes NONE, ALL and BY_CARD_TYPE.
        this.rules = rules;
        this.cardType = cardType;
        this.amountCouponRedeemRules = couponRedeemRules;
        this.percentCouponRedeemRules = percentCouponRedeemRules;
        this.pointsAccount = pointsAccount;
        sortRules();

        // With name lookup on and a non-empty display code, the account name from
        // ruleSet.fetchRule becomes statusText; any failure is printed and statusText is left
        // unchanged.
        if (this.lookupCustomerName && cardInfo != null && cardInfo.getDisplayCode().length() > 0) {
            try {
                CustomerAccount cardData = this.ruleSet.fetchRule(cardInfo);
                if (cardData != null) {
                    this.statusText = cardData.getName();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Common setup: the points balance starts at zero with a null id, redemptionState starts empty
     * and amounts null, and every rule array keeps its empty initial value, so a handler built
     * only this way gets its rules from loadRules.
     */
    public LoyaltyTransactionHandler(PrintListener printListener, AppLogger logger, RuleService ruleSet, CouponProcessor receiptReader,
                                     RuleService.RuleHandle[] plugins, boolean tentative, boolean extended, Exception error,
                                     PrintListener receiptAdapter, PcLoyaltyClient loyaltyClient, PosClient posClient, boolean lookupCustomerName,
                                     PromoRules.PromoMatchMode matchMode) {

        super(printListener, logger, ruleSet, receiptReader, plugins, tentative, extended, error, matchMode);
        this.pointsBalance = new ReceiptState(Decimals.ZERO, Decimals.ZERO, IdFactories.create().ofNull());
        this.redemptionState = new OperationPairs();
        this.amounts = null;
        this.receiptListView = true;
        this.operatorList = false;
        this.limitedSaleApplied = false;
        this.limitedAccountApplied = false;
        this.pointsAccount = null;
        this.receiptAdapter = receiptAdapter;
        this.loyaltyClient = loyaltyClient;
        this.posClient = posClient;
        this.lookupCustomerName = lookupCustomerName;
    }

    /**
     * Looks among the rules from findRedemptionRules for the one whose rule id equals the
     * voucher's id and lets DiscountService.calculateBundle price the voucher with it; the first
     * match wins. No candidate rules, or no matching id, gives a failing CouponResponse carrying a
     * message instead.
     */
    private CouponResponse applyVoucherRule(LoyaltyTicket ticket, LoyaltyTicket.Promotion promotion, boolean isPointsVoucher) {
        PromoRules[] allRules = findRedemptionRules(ticket, isPointsVoucher);

        if (allRules.length == 0) {
            return new CouponResponse("Brak reguł realizacji bonu. ");
        } else {
            for (PromoRules rule : allRules) {
                if (promotion.getId().equals(rule.getRuleId())) {
                    return DiscountService.calculateBundle(rule, promotion, ticket);
                }
            }
            return new CouponResponse("Brak reguły przypisanej do bonu. ");
        }
    }

    /**
     * Recognises voucher codes by length and leading three characters; the length test runs first,
     * so substring never sees a code shorter than three characters. Matches are 13 or 16
     * characters long, and listEntries sends them to filterCouponsOnline.
     */
    private boolean isVoucherCode(String code) {
        if (code.length() == 13 && code.substring(0, 3).equals("993")) {
            return true;
        } else if (code.length() == 16 && code.substring(0, 3).equals("893")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same length-and-prefix test with its own prefixes; listEntries routes matches to
     * selectPointsCoupons. A match is 13 or 16 characters long, which keeps the 12-character
     * substring in the check-digit test there in range.
     */
    private boolean isCouponCode(String code) {
        if (code.length() == 13 && code.substring(0, 3).equals("991")) {
            return true;
        } else if (code.length() == 16 && code.substring(0, 3).equals("891")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the other two tests the short form here is 12 characters. addVoucher uses this test
     * to send a voucher to the points-voucher rules and the special list.
     */
    private boolean isPointsVoucherCode(String code) {
        if (code.length() == 12 && code.substring(0, 3).equals("994")) {
            return true;
        } else if (code.length() == 16 && code.substring(0, 3).equals("894")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops all three scanned-code lists so that listEntries rebuilds them from the current scan
     * alone; a category absent from the scan ends up empty.
     */
    private void clearRedemptions() {
        discountItems = new DocumentManager.ReceiptItem[0];
        pointsCouponItems = new DocumentManager.ReceiptItem[0];
        couponItems = new DocumentManager.ReceiptItem[0];
    }

    /**
     * Wraps each scanned item as a CouponCheckResult in the same order; used for offline discount
     * codes, whose value is not copied.
     */
    private CouponCheckResult[] toRedemptionItems(DocumentManager.ReceiptItem[] items) {
        CouponCheckResult[] redemptions = new CouponCheckResult[items.length];
        for (int idx = 0; idx < items.length; idx++) {
            redemptions[idx] = new CouponCheckResult(items[idx]);
        }
        return redemptions;
    }

    /**
     * Like toRedemptionItems, but also copies each item's value from toResult(); used for online
     * vouchers and points coupons.
     */
    private CouponCheckResult[] toValuedRedemptionItems(DocumentManager.ReceiptItem[] items) {
        CouponCheckResult[] redemptions = new CouponCheckResult[items.length];
        for (int idx = 0; idx < items.length; idx++) {
            redemptions[idx] = new CouponCheckResult(items[idx]);
            redemptions[idx].setValue(items[idx].toResult().getValue());
        }
        return redemptions;
    }

    /**
     * Picks the rules for voucher redemption. With a card code (from cardInfo, else the ticket
     * address) it asks the service for the card type and takes the active rules for that type; an
     * empty code or any exception falls back to every rule in ruleSet. Only one rule type is then
     * kept.
     */
    private PromoRules[] findRedemptionRules(LoyaltyTicket ticket, boolean isPointsVoucher) {
        PromoRules[] allRules = null;
        String code;
        if (cardInfo != null) {
            code = cardInfo.getEncodedCode();
        } else {
            code = ticket.getAddress();
        }
        if (code.length() > 0) {
            try {
                CardInfo card = loyaltyClient.queryCardInfo(code);
                Integer cardType = Integer.valueOf(card.getCardType());
                allRules = EntryFilter.filterActive(posClient.getItems(cardType));
            } catch (Exception e) {
                e.printStackTrace();
                allRules = null;
            }
        }
        if (allRules == null) {
            //Dodanie niezbędnych regul
            allRules = this.ruleSet.getAllRules();
        }
        //Filtrowanie dodanych reguł
        ArrayList<PromoRules> listRules = new ArrayList<PromoRules>();
        for (PromoRules rule : allRules) {
            // With isPointsVoucher true the second clause always holds, so only points-voucher
            // rules pass; with false the first clause always holds, so only amount-voucher
            // redemption rules pass.
            if ((!isPointsVoucher || rule.getRuleType() == PromoRules.PromoRuleType.Regula_BonPunktowy)
                    && (isPointsVoucher || rule.getRuleType() == PromoRules.PromoRuleType.Regula_BonKwotowyRealizacja)) {
                listRules.add(rule);
            }
        }
        return listRules.toArray(new PromoRules[listRules.size()]);
    }

    /**
     * True when any line that is not prepaid carries a discount request whose source is the given
     * rule type; transactionTotalVerify uses it to decide whether the service must be reachable.
     */
    private boolean hasRuleOfType(DocumentManager receipt, PromoRules.PromoRuleType type) {
        for (int i = 0; i < receipt.getItemCount(); i++) {
            if (receipt.isLinePrepaid(i)) {
                continue;
            }
            for (LoyaltyTicket.DiscountRequest rule : receipt.getLineDiscounts(i)) {
                if (rule.getSource() == type) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when any non-prepaid line is open with a card; transactionTotalVerify treats this as a
     * voucher use that needs the service online.
     */
    private boolean hasPointsCoupon(DocumentManager receipt) {
        for (int i = 0; i < receipt.getItemCount(); i++) {
            if (receipt.isLinePrepaid(i)) {
                continue;
            }
            if (receipt.isLineOpenWithCard(i)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the customer-message rules within their limit now: each rule that builds an item adds
     * it to the result and its option 50 text to the messages. The ticket's coupon codes are
     * replaced only when at least one message exists; processTransaction calls this on remote
     * passes only.
     */
    private ArrayList<SaleDocument> collectCustomerMessages(LoyaltyTicket ticket) {
        ArrayList<SaleDocument> promoChanges = new ArrayList<SaleDocument>();
        ArrayList<String> customerMessages = new ArrayList<String>();
        for (PromoRules rule : rules) {
            if (!rule.isWithinLimit(DateUtils.now())) {
                continue;
            }
            switch (rule.getRuleType()) {
                case Regula_KomunikatDlaKlienta: {
                    SaleDocument promoItem = ReceiptFacade.buildItem(rule, ticket, promoChanges, logger);
                    if (promoItem != null) {
                        promoChanges.add(promoItem);
                        customerMessages.add(rule.getItemAt(50).getText());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (customerMessages.size() > 0) {
            ticket.setCouponCodes(customerMessages.toArray(new String[customerMessages.size()]));
        }
        return promoChanges;
    }

    /**
     * Gives each line the rules left free its rate or value discount. Prepaid, discount-locked,
     * locked, package and prepaid-product lines are skipped. The rate comes, in this order, from
     * the secondary result combined with the line rate, the line rate alone, or a primary rate or
     * markup rate; otherwise a positive external attribute applies, or the line joins the value
     * discount or markup split done after the loop.
     */
    private void applyLineDiscounts(LoyaltyTicket ticket, boolean calculateOnly, ItemPriceMap priceCache) throws RuleException {
        //Rekalkulacja pozostalych atrybutow bez regul i podzial rabatow.
        boolean isDiscount = primaryResult.getValue().isPositive();
        // Only a positive primary value sets one of these flags; a zero or negative one leaves all
        // four false, so only line rates and attributes can apply.
        boolean valueDiscount = false, valueMarkup = false, rateDiscount = false, rateMarkup = false;

        if (isDiscount) {
            if (primaryResult.getType() == DiscountSetting.DiscountType.VALUE) {
                valueDiscount = true;
            } else if (primaryResult.getType() == DiscountSetting.DiscountType.MARKUP_VALUE) {
                valueMarkup = true;
            } else if (primaryResult.getType() == DiscountSetting.DiscountType.RATE) {
                rateDiscount = true;
            } else if (primaryResult.getType() == DiscountSetting.DiscountType.MARKUP_RATE) {
                rateMarkup = true;
            }
        }

        // Lines whose net price equals their unit price go to the first list, the rest to the
        // second; DiscountRebalancer spreads the primary value over both.
        ArrayList<Item> listReceiptPayment = new ArrayList<Item>();
        ArrayList<Item> listReceiptFormula = new ArrayList<Item>();
        //Pozostalym pozycjom paragonu przypisujemy procent rabatu lub narzutu.
        for (int index = 0; index < ticket.getItemCount(); index++) {
            if (ticket.isLinePrepaid(index)) continue;
            if (ticket.isLineDiscountLocked(index)) continue;
            if (ticket.isLineLocked(index)) continue;
            if (ticket.getLineProductType(index).isPackage()) continue;
            if (ticket.getLineProductType(index) == ProductType.v03_PREPAID) continue;

            //Reset
            ticket.clearLineDiscount(index);
            try {
                Decimal discount = Decimals.ZERO;
                if (rateLinesEnabled) {
                    discount = ticket.getLineZeroValue(index);  //Wielkosc rabatu z linii
                }
                DiscountSetting attribute = attributes.get(ticket.getLineCode(index));   //Rabat przypisany z zewnątrz

                DiscountSetting discountNew;
                if (rateLinesEnabled && secondaryResult.getValue().isPositive()) {
                    if (discount.isPositive()) {
                        // Example: a secondary rate of 60 combined with a line rate of 45 gives
                        // 105, which is at least 100 and becomes 99.99; 20 with 15 gives 35, used
                        // as is.
                        Decimal discountValue = secondaryResult.getValue().add2(discount);
                        if (discountValue.compareTo2(Decimals.HUNDRED) >= 0) {
                            discountValue = Decimals.parse("99.99");
                        }
                        discountNew = DiscountFactory.create(DiscountSetting.DiscountType.RATE, discountValue);
                    } else {
                        discountNew = secondaryResult;
                    }
                } else if (rateLinesEnabled && ticket.getLineZeroValue(index).isPositive()) {
                    discountNew = DiscountFactory.create(DiscountSetting.DiscountType.RATE, ticket.getLineZeroValue(index));
                } else if (rateDiscount) {
                    discountNew = primaryResult;
                } else if (rateMarkup) {
                    discountNew = primaryResult;
                } else {
                    // A positive external attribute of markup rate, rate or value type wins over
                    // the value split and is set as the line's reason unchanged.
                    if (attribute != null && attribute.getType() == DiscountSetting.DiscountType.MARKUP_RATE &&
                            (attribute.getValue()).isPositive()
                            || attribute != null && attribute.getType() == DiscountSetting.DiscountType.RATE &&
                            (attribute.getValue()).isPositive()
                            || attribute != null && attribute.getType() == DiscountSetting.DiscountType.VALUE &&
                            (attribute.getValue()).isPositive()) {
                        ticket.setLineReason(index, attribute);
                        continue;
                    }
                    // Without a value discount or markup, the line is left with no discount.
                    if (!valueDiscount && !valueMarkup) {
                        continue;
                    }
                    Item item = new Item(ticket.getLineCode(index), index, ticket.getLineOriginalPrice(index), ticket.getLineNetPrice(index),
                            ticket.getLineNetPrice(index), ticket.getLineUnitPrice(index), ticket.getLineValue(index), ticket.getLineValueRounded(index),
                            ticket.getLineUuid(index), ticket.hasLineDiscounts(index), ticket.getLinePriceRounded(index), false);
                    if ((ticket.getLineNetPrice(index)).compareTo2(ticket.getLineUnitPrice(index)) == 0) {
                        listReceiptPayment.add(item);
                    } else {
                        listReceiptFormula.add(item);
                    }
                    continue;
                }

                ticket.setLineReason(index, discountNew);
            } catch (RuleException ex) {
                logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        // A value markup passes the negated primary value, and that call takes no calculateOnly
        // flag.
        if (valueDiscount) {
            DiscountRebalancer.rebalance(ticket, primaryResult.getValue(), listReceiptPayment, listReceiptFormula, calculateOnly);
        } else if (valueMarkup) {
            DiscountRebalancer.applyMarkup(ticket, primaryResult.getValue().negate(), listReceiptPayment, listReceiptFormula);
        }
    }

    /**
     * Loads the rules on first use only; later calls keep the arrays, so rule changes in ruleSet
     * after that are not picked up by this handler.
     */
    private void ensureRulesLoaded() {
        if (this.loaded) {
            return;
        }
        loadRules();
        this.loaded = true;
    }

    /**
     * NONE empties every array. ALL takes the active rules from ruleSet and BY_CARD_TYPE the
     * active rules for cardType; any other mode keeps rules as they were. The four coupon arrays
     * are then refilled by rule type from ruleSet, the redemption ones with filterActive and the
     * issue ones with filterNotExpired, and rules is sorted again.
     */
    private void loadRules() {
        if (matchMode == PromoRules.PromoMatchMode.NONE) {
            this.rules = new PromoRules[0];
            this.amountCouponRedeemRules = new PromoRules[0];
            this.percentCouponRedeemRules = new PromoRules[0];
            this.amountCouponIssueRules = new PromoRules[0];
            this.percentCouponIssueRules = new PromoRules[0];
            return;
        }
        switch (matchMode) {
            case ALL:
                rules = EntryFilter.filterActive(ruleSet.getAllRules());
                break;
            case BY_CARD_TYPE:
                rules = EntryFilter.filterActive(posClient.getItems(cardType));
                break;
            default:
                break;
        }
        //Reguły realizacji kuponów kwotowych
        amountCouponRedeemRules = EntryFilter.filterActive(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja}));

        //Reguły realizacji kuponów procentowych
        percentCouponRedeemRules = EntryFilter.filterActive(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja}));

        //Reguły emisji kuponów kwotowych
        amountCouponIssueRules = EntryFilter.filterNotExpired(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja}));

        //Reguły emisji kuponów procentowych
        percentCouponIssueRules = EntryFilter.filterNotExpired(ruleSet.filterRules(new PromoRules.PromoRuleType[]{PromoRules.PromoRuleType.Regula_KuponProcentowyRealizacja}));

        sortRules();
    }

    /**
     * Sorts rules ascending by max uses, with rules whose option 85 holds 1 pushed after the
     * others by adding 10000. Example: a has max uses 5 and option 85 set to 1, b has 20 and no
     * option 85; a scores 10005 and b 20, so b comes first. When neither has option 85 the plain
     * max-use values are compared.
     */
    private void sortRules() {
        Arrays.sort(this.rules, new Comparator<PromoRules>() {
            @Override
            public int compare(PromoRules a, PromoRules b) {
                if ((a.getItemAt(85) == null) && (b.getItemAt(85) == null)) {
                    return Integer.valueOf(a.getMaxUses()).compareTo(Integer.valueOf(b.getMaxUses()));
                }
                long ia = a.getMaxUses();
                if ((a.getItemAt(85) != null) && a.getItemAt(85).getIntValue() == 1) {
                    ia += 10000;
                }
                long ib = b.getMaxUses();
                if ((b.getItemAt(85) != null) && b.getItemAt(85).getIntValue() == 1) {
                    ib += 10000;
                }
                // Summing in long keeps the added 10000 from overflowing for very large max-use
                // values.
                return Long.valueOf(ia).compareTo(Long.valueOf(ib));
            }
        });
    }

    /**
     * Fills the coupons emitted in this pass with what the service returned: each response is
     * matched by tmpId to the coupon of that name in couponEmissions, which must exist because the
     * lookup result is used directly. A response whose error is neither null nor "0" only logs a
     * warning. Otherwise the first stored template is loaded as a bitmap (a failure leaves it
     * null) and the coupon receives the service code and dates.
     */
    private void emitTransactionCoupons(ArrayList<CouponItem> couponsAdapter) {
        if (couponsAdapter.size() == 0) return;
        if (!basket.isEnabled()) {
            logger.log(Level.FINER, "Drukarka fiskalna nie obsługuje wydruku kuponów systemu PC-Loyalty");
            return;
        }
        try {
            logger.log(Level.FINER, "-> transactionCouponEmission()");
            //Mapowanie wygenerowanych kuponów z identyfikatorem zewnetrznym
            HashMap<String, Coupon> mapUidCoupon = new HashMap<String, Coupon>();
            for (Coupon coupon : couponEmissions) {
                mapUidCoupon.put(coupon.getName(), coupon);
            }

            //Aktualizacja kuponów wygenerowanych przez serwis lojalnościowy
            for (CouponItem couponItem : couponsAdapter) {
                Coupon coupon = mapUidCoupon.get(couponItem.getTmpId());
                CouponDetails param = coupon.getInfo();
                if (couponItem.getError() != null && !couponItem.getError().equalsIgnoreCase("0")) {
                    String barcode = param.getTitle();
                    logger.log(Level.WARNING, "Kupon kwotowy, obliczony przez regułe systemu lojalnościowego PC-Loyalty o identyfikatorze zewnętrznym: [" + barcode + "], nie zostanie wyemitowany. " +
                            "Odpowiedź od serwisu PC-Loyalty podczas generowania kuponu: " + couponItem.getError());
                } else {
                    //Wczytanie szablonu
                    ArrayList<BinaryData> listTemplates = ruleSet.getTransactions(param.getLimit(), param.getTitle());
                    BitmapHolder bitmap = null;
                    if (listTemplates.size() > 0) {
                        try {
                            BinaryData templateItem = listTemplates.get(0);
                            InputStream inputStream = new ByteArrayInputStream(templateItem.getData());
                            bitmap = BitmapLoader.loadFromStream(inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    CalendarDate validTo = couponItem.getValidTo();
                    if (validTo != null) {
                        // The printed last valid day is one day before the service's validTo, e.g.
                        // a service date of the 15th is printed as the 14th.
                        validTo.subtractDays(1);
                    }
                    coupon.update(couponItem.getCode(), couponItem.getValidFrom(), validTo, bitmap);
                }
            }
        } finally {
            logger.log(Level.FINER, "<- transactionCouponEmission()");
        }
    }

    /**
     * Asks the service to issue a coupon paid for with the customer's points when the verification
     * reply offered one. Unless the offer is mandatory, the cashier must answer YES. A returned
     * code that is neither 12 nor 16 characters is logged and dropped; otherwise pointsCoupon is
     * built for printing, with the 16-character form flagged. Timeouts and gateway errors mark the
     * connection offline; these and field or payment errors are printed, not rethrown.
     */
    private void emitPointsCoupon(DocumentManager receipt, app.loyalty.model.Coupon pointsCoupon, String ruleId) throws app.loyalty.model.RuleException {
        if (pointsCoupon == null) return;
        if (!basket.isEnabled()) {
            logger.log(Level.FINER, "Drukarka fiskalna nie obsługuje wydruku kuponów systemu PC-Loyalty");
            return;
        }
        try {
            logger.log(Level.FINER, "-> transactionCouponForPointsEmission() [ONLINE]");
            if (!pointsCoupon.isMandatory()) {
                PrintListener.ConfirmResult result = settings.onConfirm("Czy wydać kupon za punkty zgromadzone na koncie klienta?", "Czy wydać kupon rabatowy serwisu lojalnościowego PC-Loyalty online? " +
                        "Po wydrukowaniu kuponu serwis lojalnościowy PC-Loyalty online odpowiednio zmniejszy ilość punktów zebranych na koncie klienta. " +
                        "Wartość kuponu: " + pointsCoupon.getNominal().format("0.00") + ".");
                if (result != PrintListener.ConfirmResult.YES) {
                    return;
                }
            }
            String code;
            if (cardInfo != null) {
                code = cardInfo.getEncodedCode();
            } else {
                code = receipt.getAddress();
            }
            ReceiptSummary param = new ReceiptSummary(code, receipt.getReceiptUuid().toString(), String.valueOf(receipt.getSaleNumber()), ruleId, receipt.getReceiptDate(),
                    pointsCoupon.getNominal(), receipt.isInvoice());
            Decimal redeemablePoints;
            // An equal request reuses the stored request and its fetchResult value instead of
            // drawing a new one; either way the pair is stored for the next comparison.
            if (redemptionState.hasRuleOne() && param.compareTo(redemptionState.getRuleOne()) == 0) {
                param = redemptionState.getRuleOne();
                redeemablePoints = redemptionState.getAmountRule();
            } else {
                redeemablePoints = posClient.fetchResult();
            }
            redemptionState.setRuleOne(param);
            redemptionState.setAmountRule(redeemablePoints);
            //Wydanie kuponu
            app.loyalty.model.Coupon issuedCoupon = loyaltyClient.service.emitCoupons(param, redeemablePoints).getCoupon();
            if (issuedCoupon != null) {
                boolean isLength12 = issuedCoupon.getCode().length() == 12;
                boolean isLength16 = issuedCoupon.getCode().length() == 16;
                if (!isLength12 && !isLength16) {
                    logger.log(Level.FINER, "Kupon nie może zostać wyemitowany, nieprawidłowa długość kodu kuponu.");
                } else {
                    CalendarDate createdOn = receipt.getReceiptDate();
                    CalendarDate issuableThru = issuedCoupon.getValidTo();
                    if (issuableThru != null) {
                        issuableThru.subtractDays(1);
                    }
                    this.pointsCoupon = CouponFactory.createKupon(issuedCoupon.getCode(), issuedCoupon.getNominal(), createdOn, issuableThru, "", issuedCoupon.getInfo(),
                            Coupon.ValueType.kwota, false, isLength16, ruleSet.getServerUrl());
                }
            }
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (PaymentException ex) {
            ex.printStackTrace();
        } catch (SocketTimeoutException ex) {
            this.loyaltyClient.connection.setOnline(false);
            ex.printStackTrace();
        } catch (GatewayException ex) {
            this.loyaltyClient.connection.setOnline(false);
            ex.printStackTrace();
        } finally {
            logger.log(Level.FINER, "<- transactionCouponForPointsEmission() [ONLINE]");
        }
    }

    /**
     * Sends the finished receipt to the service and handles its reply. It first checks which
     * online-only features the receipt uses; if any, it pings the service, throws a RuleException
     * naming the first such feature when offline, and for a points discount also requires the
     * card's points to still match. Online, it sends the transaction, records points before and
     * after, and runs the four emission steps. If offline, or the send did not complete, points
     * are left for offline handling.
     */
    private void transactionTotalVerify(DocumentManager receipt) throws RuleException {
        boolean isOnline;
        boolean isTransactionSent = false;
        // Any option entry on the receipt counts as a points payment.
        boolean isPointsPayment = (receipt.getOptionEntries().size() > 0);
        boolean hasPointsCouponRule = hasRuleOfType(receipt, PromoRules.PromoRuleType.Regula_KuponPunktowy);
        boolean hasPointsBonRule = hasRuleOfType(receipt, PromoRules.PromoRuleType.Regula_BonPunktowy);
        boolean hasPointsDiscountRule = hasRuleOfType(receipt, PromoRules.PromoRuleType.Regula_RabatZaPunkty);
        boolean onlineCouponRule = hasRuleOfType(receipt, PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineRealizacja);
        boolean hasPointsVoucher = hasPointsCoupon(receipt);

        if (hasPointsCouponRule || hasPointsBonRule || hasPointsDiscountRule || hasPointsVoucher || isPointsPayment || onlineCouponRule) {
            loyaltyClient.pingOnline();
            if (!loyaltyClient.connection.isOnline()) {
                if (hasPointsCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsBonRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsDiscountRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie rabatów za punkty z serwisu PC-Loyalty wymaga wymaga połączenia online.");
                } else if (hasPointsVoucher) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów serwisu PC-Loyalty wymaga połączenia online.");
                } else if (isPointsPayment) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Płatność punktami wymaga połączenia online.");
                } else if (onlineCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów kwotowych online serwisu PC-Loyalty wymaga połączenia online.");
                }
            }

            if (hasPointsDiscountRule) {
                try {
                    String cardNumber;
                    if (cardInfo != null) {
                        cardNumber = cardInfo.getEncodedCode();
                    } else {
                        cardNumber = receipt.getAddress();
                    }
                    CardInfo card = loyaltyClient.queryCardInfo(cardNumber);
                    // Example: the discount was computed with 500 points and the card now shows
                    // 450, so the cashier must remove and re-enter the discount. Any exception
                    // here, this one included, is rethrown as a RuleException carrying only its
                    // message.
                    if (card.getPoints().compareTo2(pointsBalance.getMaxAmount()) != 0) {
                        throw new RuleException("Obecna liczba punktów na karcie jest inna niż ilość punktów, która została wzięta do przeliczenia rabatów z reguły: rabat za punkty.\n" +
                                "Należy usunąć rabat za punkty, a następnie wprowadzić ten rabat ponownie.");
                    }
                } catch (Exception ex) {
                    throw new RuleException(ex.getMessage());
                }
            }
        }
        // Read after the ping, so an offline ping skips the online block even when no online-only
        // feature is in use.
        isOnline = loyaltyClient.connection.isOnline();

        // A fresh empty Amounts replaces the previous one and stays empty unless the reply carries
        // points info.
        amounts = new Amounts();
        Decimal redeemablePoints = null;
        if (isOnline) {
            try {
                logger.log(Level.FINER, "-> transactionTotalVerify() [ONLINE]");
                String ruleIdentifier = posClient.formatMessage(receipt);
                // The connection stays paused for the exchange; the finally block below unpauses
                // it on every exit path.
                loyaltyClient.connection.pause(true);
                String cardNumber;
                if (cardInfo != null) {
                    cardNumber = cardInfo.getEncodedCode();
                } else {
                    cardNumber = receipt.getAddress();
                }
                Receipt transaction = loyaltyClient.buildTransactionRequest(receipt, cardNumber, ruleIdentifier, voucherEmissions, couponEmissions, pointsBalance.getMaxAmount());
                //Ponowne użycie numeru żądania dla niezmienionej transakcji
                if (redemptionState.hasVoucherOne() && transaction.compareTo(redemptionState.getVoucherOne()) == 0) {
                    transaction = redemptionState.getVoucherOne();
                    redeemablePoints = redemptionState.getAmountOne();
                } else {
                    redeemablePoints = posClient.fetchResult();
                }

                redemptionState.setVoucherOne(transaction);
                redemptionState.setAmountOne(redeemablePoints);

                ReceiptResult transactionOutput = loyaltyClient.service.getTransactionInfo(transaction, redeemablePoints, true);
                //Sprawdzenie numeru operacji
                if (hasPointsCouponRule || hasPointsDiscountRule || hasPointsVoucher || isPointsPayment || onlineCouponRule || hasPointsBonRule) {
                    loyaltyClient.checkOperationStatus(transactionOutput.getResult());
                }

                PointsInfo data = transactionOutput.getPointsInfo();
                if (data != null) {
                    Decimal previousState = data.getPointsBefore();
                    Decimal newState = data.getPointsAfter();
                    // The difference is after minus before, e.g. 120 before and 150 after give 30.
                    Decimal difference = newState.subtract(previousState);
                    amounts = new Amounts(previousState, newState, difference, data.getAwardedPoints(), data.getDeductedPoints());
                    receipt.setCallback(amounts);
                }

                // A null cashier name marks a completed online send; the offline branch writes the
                // points value there instead.
                receipt.setCashierName(null);
                logger.log(Level.FINER, "<- transactionTotalVerify() [ONLINE]");
                // Both points emissions catch their own service errors, but an
                // app.loyalty.model.RuleException from either, such as one from fetchResult,
                // reaches the catch below and aborts with a RuleException.
                emitPointsCoupon(receipt, transactionOutput.getCoupon(), ruleIdentifier);
                emitPointsVoucher(receipt, transactionOutput.getVoucher(), ruleIdentifier);
                emitVouchers(transactionOutput.getVoucherEmItems());
                emitTransactionCoupons(transactionOutput.getCouponEmItems());
                isTransactionSent = true;
            } catch (app.loyalty.model.RuleException ex) {
                ex.printStackTrace();
                logger.log(Level.FINER, "<- transactionTotalVerify() [TPCLoyaltyRequestIdException][ONLINE]");
                throw new RuleException(ex.getMessage());
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
                logger.log(Level.FINER, "<- transactionTotalVerify() [NoSuchFieldException][ONLINE]");
                if (hasPointsCouponRule) {
                    throw new RuleException("Błąd przetwarzania transakcji na stanowisku kasowym. Wykorzystanie kuponów punktowych " +
                            "na tym stanowisku, w obecnej chwili nie jest możliwe. Usuń wprowadzone kupony punktowe serwisu PC-Loyalty.");
                } else if (hasPointsBonRule) {
                    throw new RuleException("Błąd przetwarzania transakcji na stanowisku kasowym. Wykorzystanie bonów punktowych " +
                            "na tym stanowisku, w obecnej chwili nie jest możliwe. Usuń wprowadzone bony punktowe serwisu PC-Loyalty.");
                } else if (hasPointsDiscountRule) {
                    throw new RuleException("Błąd przetwarzania transakcji na stanowisku kasowym. Wykorzystanie rabatów z reguły rabat za punkty " +
                            "w obecnej chwili nie jest możliwe. Usuń rabat za punkty.");
                } else if (hasPointsVoucher) {
                    throw new RuleException("Błąd przetwarzania transakcji na stanowisku kasowym. Wykorzystanie rabatów z reguły rabat za punkty " +
                            "w obecnej chwili nie jest możliwe. Usuń rabat za punkty.");
                } else if (onlineCouponRule) {
                    throw new RuleException("Błąd przetwarzania transakcji na stanowisku kasowym. Wykorzystanie kuponów kwotowych " +
                            "na tym stanowisku, w obecnej chwili nie jest możliwe. Usuń wprowadzone kupony kwotowe serwisu PC-Loyalty.");
                }
            } catch (PaymentException ex) {
                // Result code 127 is rethrown with the service message; any other payment error is
                // printed and the receipt falls through to offline points.
                if (ex.getResult().getResultCode().getCode() == 127) {
                    throw new RuleException(ex.getMessage());
                } else {
                    ex.printStackTrace();
                    logger.log(Level.FINER, "<- transactionTotalVerify() [EPCLoayltyInterfaceException][ONLINE]");
                }
            } catch (SocketTimeoutException ex) {
                this.loyaltyClient.connection.setOnline(false);
                ex.printStackTrace();
                logger.log(Level.FINER, "<- transactionTotalVerify() [SocketTimeoutException][ONLINE]");
                if (hasPointsCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsBonRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsDiscountRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie rabatów z reguły rabat za punkty serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsVoucher) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów PC-Loyalty wymaga połączenia online.");
                } else if (onlineCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów kwotowych serwisu PC-Loyalty wymaga połączenia online.");
                }
            } catch (GatewayException ex) {
                this.loyaltyClient.connection.setOnline(false);
                ex.printStackTrace();
                logger.log(Level.FINER, "<- transactionTotalVerify() [EXMLCommException][ONLINE]");
                if (hasPointsCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsBonRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów punktowych serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsDiscountRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie rabatów z reguły rabat za punkty serwisu PC-Loyalty wymaga połączenia online.");
                } else if (hasPointsVoucher) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie bonów PC-Loyalty wymaga połączenia online.");
                } else if (onlineCouponRule) {
                    throw new RuleException("Brak połączenia z serwisem PC-Loyalty. Wykorzystanie kuponów kwotowych serwisu PC-Loyalty wymaga połączenia online.");
                }
            } finally {
                loyaltyClient.connection.pause(false);
            }
        }

        // Only after an online exchange, scanned points coupons that no points-coupon sale
        // document used are listed to the cashier.
        if (isOnline && pointsCouponItems.length > 0) {
            //Sprawdzenie niewykorzystanych kuponów punktowych
            HashSet<String> couponCodesTransaction = new HashSet<String>();
            HashSet<String> couponCodesZPL = new HashSet<String>();

            //Zebranie kuponów wykorzystanych podczas transakcji
            for (SaleDocument item : receipt.getSaleDocuments()) {
                if (item.getKind() != PromoRules.PromoRuleType.Regula_KuponPunktowy) continue;
                couponCodesTransaction.add(item.getCode());
            }

            //Zebranie kuponów, które zostały okazane na paragonie
            for (DocumentManager.ReceiptItem couponItem : pointsCouponItems) {
                if (!couponCodesTransaction.contains(couponItem.getName())) {
                    couponCodesZPL.add(couponItem.getName());
                }
            }

            //Co najmniej jeden kupon nie został wykorzystany
            if (couponCodesZPL.size() > 0) {
                CouponMessages.showUnusedCoupons(couponCodesZPL, settings);
            }
        }

        // Offline fallback: reuses the value drawn for the online request if one was drawn, else
        // draws a new one; failing to draw it aborts with a RuleException. The value is stored as
        // a long in the cashier name.
        if (!isOnline || !isTransactionSent) {
            //Punkty zostaną naliczone w trybie OFFLINE
            try {
                if (redeemablePoints == null) {
                    redeemablePoints = posClient.fetchResult();
                }
            } catch (app.loyalty.model.RuleException ex) {
                ex.printStackTrace();
                logger.log(Level.FINER, "Punkty dla transakcji [" + receipt.getSaleNumber() + "] nie mogą zostać naliczone przy pomocy komunikacji [ONLINE] i [OFFLINE]. " +
                        "Bład generowania numeru żądania.");
                throw new RuleException(ex.getMessage());
            }
            logger.log(Level.FINER, "Punkty dla transakcji [" + receipt.getSaleNumber() + "] zostaną naliczonę przy użyciu komunikacji [OFFLINE] ");
            receipt.setCashierName(String.valueOf(redeemablePoints.toLong()));
        }
    }

    /**
     * Counterpart of emitTransactionCoupons for vouchers: matches service responses by tmpId to
     * voucherEmissions, which must hold the name, logs and skips those with an error other than
     * null or "0", and otherwise loads the first template bitmap, moves validTo back one day and
     * stores the service code on the voucher.
     */
    private void emitVouchers(ArrayList<Voucher> bonyAdapter) {
        if (bonyAdapter.size() == 0) return;
        if (!basket.isEnabled()) {
            logger.log(Level.FINER, "Drukarka fiskalna nie obsługuje wydruku bonów systemu PC-Loyalty");
            return;
        }
        try {
            logger.log(Level.FINER, "-> transactionVoucherEmission()");
            //Mapowanie wygenerowanych bonów z identyfikatorem zewnetrznym
            HashMap<String, Coupon> mapUidVoucher = new HashMap<String, Coupon>();
            for (Coupon voucher : voucherEmissions) {
                mapUidVoucher.put(voucher.getName(), voucher);
            }

            //Aktualizacja bonów wygenerowanych przez serwis lojalnościowy
            for (Voucher couponItem : bonyAdapter) {
                Coupon coupon = mapUidVoucher.get(couponItem.getTmpId());
                CouponDetails param = coupon.getInfo();
                if (couponItem.getError() != null && !couponItem.getError().equalsIgnoreCase("0")) {
                    String barcode = param.getTitle();
                    logger.log(Level.WARNING, "Bon kwotowy, obliczony przez regułe systemu lojalnościowego PC-Loyalty o identyfikatorze zewnętrznym: [" + barcode + "], nie zostanie wyemitowany. " +
                            "Odpowiedź od serwisu PC-Loyalty podczas generowania bonu: " + couponItem.getError());
                } else {
                    //Wczytanie szablonu
                    ArrayList<BinaryData> listTemplates = ruleSet.getTransactions(param.getLimit(), param.getTitle());
                    BitmapHolder bitmap = null;
                    if (listTemplates.size() > 0) {
                        try {
                            BinaryData templateItem = listTemplates.get(0);
                            InputStream inputStream = new ByteArrayInputStream(templateItem.getData());
                            bitmap = BitmapLoader.loadFromStream(inputStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    CalendarDate validTo = couponItem.getValidTo();
                    if (validTo != null) {
                        validTo.subtractDays(1);
                    }
                    coupon.update(couponItem.getCode(), couponItem.getValidFrom(), validTo, bitmap);
                }
            }
        } finally {
            logger.log(Level.FINER, "<- transactionVoucherEmission()");
        }
    }

    /**
     * Works like emitPointsCoupon for a voucher bought with points, using the RuleTwo/AmountTwo
     * pair of redemptionState. A valid code yields a new pointsVoucher with an empty coupon info,
     * dated from the receipt date to the day before the service's validTo, then updated with the
     * service code and no bitmap.
     */
    private void emitPointsVoucher(DocumentManager receipt, app.loyalty.model.Coupon pointsVoucher, String ruleId) throws app.loyalty.model.RuleException {
        if (pointsVoucher == null) return;
        if (!basket.isEnabled()) {
            logger.log(Level.FINER, "Drukarka fiskalna nie obsługuje wydruku bonów systemu PC-Loyalty");
            return;
        }
        try {
            logger.log(Level.FINER, "-> transactionVoucherForPointsEmission() [ONLINE]");
            if (!pointsVoucher.isMandatory()) {
                PrintListener.ConfirmResult result = settings.onConfirm("Czy wydać bon za punkty zgromadzone na koncie klienta?", "Czy wydać bon rabatowy serwisu lojalnościowego PC-Loyalty online? Po wydrukowaniu bonu serwis lojalnościowy PC-Loyalty online odpowiednio zmniejszy ilość punktów zebranych na koncie klienta. Wartość bonu: "
                        + pointsVoucher.getNominal().format("0.00") + ".");
                if (result != PrintListener.ConfirmResult.YES) {
                    return;
                }
            }
            String code;
            if (cardInfo != null) {
                code = cardInfo.getEncodedCode();
            } else {
                code = receipt.getAddress();
            }

            ReceiptSummary param = new ReceiptSummary(code, receipt.getReceiptUuid().toString(), String.valueOf(receipt.getSaleNumber()), ruleId, receipt.getReceiptDate(),
                    pointsVoucher.getNominal(), receipt.isInvoice());
            Decimal redeemablePoints;
            if (redemptionState.hasRuleTwo() && param.compareTo(redemptionState.getRuleTwo()) == 0) {
                param = redemptionState.getRuleTwo();
                redeemablePoints = redemptionState.getAmountTwo();
            } else {
                redeemablePoints = posClient.fetchResult();
            }

            redemptionState.setRuleTwo(param);
            redemptionState.setAmountTwo(redeemablePoints);
            //Wydanie bonu
            app.loyalty.model.Coupon issuedVoucher = loyaltyClient.service.emitVouchers(param, redeemablePoints).getVoucher();
            if (issuedVoucher != null) {
                boolean isLength12 = issuedVoucher.getCode().length() == 12;
                boolean isLength16 = issuedVoucher.getCode().length() == 16;
                if (!isLength12 && !isLength16) {
                    logger.log(Level.FINER, "Kupon nie może zostać wyemitowany, nieprawidłowa długość kodu kuponu.");
                } else {
                    CalendarDate createdOn = receipt.getReceiptDate();
                    CalendarDate validTo = issuedVoucher.getValidTo();
                    if (validTo != null) {
                        validTo.subtractDays(1);
                    }
                    this.pointsVoucher = CouponFactory.createCouponWithPeriod(Coupon.CouponKind.bon, issuedVoucher.getNominal(), "",
                            issuedVoucher.getInfo(), ruleSet.getServerUrl(),
                            new EmptyCouponInfo(-1, -1, "", "", "", ""),
                            createdOn, validTo);
                    this.pointsVoucher.update(issuedVoucher.getCode(), createdOn, validTo, null);
                }
            }
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (PaymentException ex) {
            ex.printStackTrace();
        } catch (SocketTimeoutException ex) {
            this.loyaltyClient.connection.setOnline(false);
            ex.printStackTrace();
        } catch (GatewayException ex) {
            this.loyaltyClient.connection.setOnline(false);
            ex.printStackTrace();
        } finally {
            logger.log(Level.FINER, "<- transactionVoucherForPointsEmission() [ONLINE]");
        }
    }

    /**
     * Matches each scanned offline discount code to a redemption rule and decides which codes
     * apply. Codes of at least seven characters are split into a three-digit reference and a
     * four-digit value and compared with options 5 and 20 of percent rules first, then amount
     * rules. A match copies the rule's max uses into the item's quantity, used as priority where
     * lower wins, and tags the item RATE or VALUE.
     */
    private DocumentManager.ReceiptItem[] selectDiscountRules(DocumentManager.ReceiptItem[] discountEntries) {
        //Przypisanie reguły realizacji do kuponu na podstawie prefiksu kodu
        Integer referenceFilter = 0;
        Integer valueFilter = 0;
        for (int i = 0; i < discountEntries.length; i++) {
            if (discountEntries[i].getName().length() >= 7) {
                referenceFilter = Integer.valueOf(discountEntries[i].getName().substring(0, 3));
                // Example: a code starting 1230045 gives reference 123 and value 45, as
                // Integer.valueOf drops leading zeros; a non-digit in these seven characters
                // throws NumberFormatException.
                valueFilter = Integer.valueOf(discountEntries[i].getName().substring(3, 7));

                //Znalezienie reguły kuponu procentowego
                boolean found = false;
                for (PromoRules couponPercentRules : percentCouponRedeemRules) {
                    Integer couponPercentagePriceOne = 0;
                    Integer couponPercentType = 0;
                    for (RuleOption value : couponPercentRules.getItems()) {
                        switch (value.getId()) {
                            case 5:
                                couponPercentType = Integer.valueOf(value.getText());
                                break;
                            case 20:
                                couponPercentagePriceOne = Integer.valueOf(value.getText());
                                break;
                        }
                    }
                    if (couponPercentType.intValue() == referenceFilter.intValue() &&
                            couponPercentagePriceOne.intValue() == valueFilter.intValue()) {
                        discountEntries[i].setQuantity(couponPercentRules.getMaxUses());
                        discountEntries[i].setStatus(DiscountSetting.DiscountType.RATE);
                        found = true;
                        break;
                    }
                }
                //Znalezienie reguly kuponu kwotowego
                if (!found) {
                    for (PromoRules couponRedeemRules : amountCouponRedeemRules) {
                        Integer couponType = 0;
                        Integer couponValue = 0;
                        for (RuleOption value : couponRedeemRules.getItems()) {
                            switch (value.getId()) {
                                case 5:
                                    couponType = Integer.valueOf(value.getText());
                                    break;
                                case 20:
                                    couponValue = Integer.valueOf(value.getText());
                                    break;
                            }
                        }
                        if (couponType.intValue() == referenceFilter.intValue() && couponValue.intValue() == valueFilter.intValue()) {
                            discountEntries[i].setQuantity(couponRedeemRules.getMaxUses());
                            discountEntries[i].setStatus(DiscountSetting.DiscountType.VALUE);
                            break;
                        }
                    }
                }
            }
        }

        ArrayList<DocumentManager.ReceiptItem> discountEntriesList = new ArrayList<DocumentManager.ReceiptItem>();
        Collections.addAll(discountEntriesList, discountEntries);
        //Rabaty kwotowe
        ArrayList<DocumentManager.ReceiptItem> amountEntries = new ArrayList<DocumentManager.ReceiptItem>();
        boolean multipleCoupons = false;
        // Keeps every amount entry tied for the lowest quantity. Example: quantities 3, 2, 2 keep
        // the two entries with 2; any second amount entry, kept or not, sets multipleCoupons.
        for (DocumentManager.ReceiptItem entry : discountEntriesList) {
            if (entry.getStatus() == DiscountSetting.DiscountType.VALUE) {
                if (!amountEntries.isEmpty()) {
                    if (amountEntries.get(0).getQuantity() > entry.getQuantity()) {
                        amountEntries.clear();
                        amountEntries.add(entry);
                    } else if (entry.getQuantity() == amountEntries.get(0).getQuantity()) {
                        amountEntries.add(entry);
                    }
                    multipleCoupons = true;
                } else {
                    amountEntries.add(entry);
                }
            }
        }
        //Kupon procentowy o najniższym priorytecie
        DocumentManager.ReceiptItem percentageEntry = null;
        // Only one percent entry survives: the lowest quantity, and on a tie the one whose five
        // characters before the last form the smaller number.
        for (DocumentManager.ReceiptItem entry : discountEntriesList) {
            if (entry.getStatus() == null || entry.getStatus() != DiscountSetting.DiscountType.RATE) continue;
            if (percentageEntry == null) {
                percentageEntry = entry;
            } else {
                if (entry.getQuantity() < percentageEntry.getQuantity() || (entry.getQuantity() == percentageEntry.getQuantity() &&
                        Integer.valueOf(entry.getName().substring(entry.getName().length() - 6, entry.getName().length() - 1)) <
                                Integer.valueOf(percentageEntry.getName().substring(percentageEntry.getName().length() - 6, percentageEntry.getName().length() - 1)))) {
                    percentageEntry = entry;
                }
                multipleCoupons = true;
            }
        }

        //Wybór kuponu kwotowego lub procentowego
        DocumentManager.ReceiptItem[] selectedEntries;
        // A percent entry wins only with a strictly lower quantity than the kept amount entries.
        // Example: percent 1 against amounts 2 picks the percent coupon; 2 against 2 picks the
        // amount entries.
        if (percentageEntry == null) {
            selectedEntries = amountEntries.toArray(new DocumentManager.ReceiptItem[amountEntries.size()]);
        } else {
            if (amountEntries.isEmpty()) {
                selectedEntries = new DocumentManager.ReceiptItem[]{percentageEntry};
            } else {
                if (percentageEntry.getQuantity() < amountEntries.get(0).getQuantity()) {
                    selectedEntries = new DocumentManager.ReceiptItem[]{percentageEntry};
                } else {
                    selectedEntries = amountEntries.toArray(new DocumentManager.ReceiptItem[amountEntries.size()]);
                }
                multipleCoupons = true;
            }
        }
        // With more than one candidate the cashier gets a notice naming the discount that the
        // selected entries will give.
        if (multipleCoupons) {
            settings.onPrint(LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Uwaga"), LoyaltyMessages.getInstance().getText("TPCLoyaltyService.W_przypadku_zarejestreowania_2_lub_wiecej_regul_zostanie_naliczony_rabat_centralnie") + "!\n\n" +
                    LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Dla_aktualnie_wczytanych_rabat_wyniesie") + " " + CouponUtils.formatDiscount(selectedEntries));
        }
        return selectedEntries;
    }

    /**
     * Checks scanned voucher codes with the service. Offline, the cashier is told these coupons
     * need the service and nothing is returned. Otherwise lookupCardBatch returns the accepted
     * items and fills invalidCoupons with rejected codes.
     */
    private DocumentManager.ReceiptItem[] filterCouponsOnline(DocumentManager.ReceiptItem[] listCoupons) {
        if (!loyaltyClient.isConnected()) {
            settings.onPrint("Uwaga", "Obsługa kuponów rabatowych, wymaga połączenia online z serwisem " +
                    "lojalnościowym PC-Loyalty. Bez połączenia z serwisem PC-Loyalty kupony nie zostaną wykorzystane. ");
            return new DocumentManager.ReceiptItem[0];
        }
        HashMap<String, DocumentManager.ReceiptItem> couponMap = new HashMap<String, DocumentManager.ReceiptItem>();
        HashSet<String> invalidCouponsMask = new HashSet<String>();
        for (int i = 0; i < listCoupons.length; i++) {
            //Kody 16-cyfrowe z prefiksem 891 lub kody EAN-13 z poprawną cyfrą kontrolną
            String id = listCoupons[i].getName();
            // The only caller passes 13- or 16-character codes, so the 12-character substring
            // stays in range.
            if (id.length() == 16 && id.startsWith("891")) {
                couponMap.put(id, listCoupons[i]);
            } else if (StringUtils.appendCheckDigit(id.substring(0, 12)).equals(id)) {
                couponMap.put(id, listCoupons[i]);
            } else {
                invalidCouponsMask.add(id);
            }
        }
        HashSet<String> invalidCoupons = new HashSet<String>();
        ArrayList<DocumentManager.ReceiptItem> couponList = new ArrayList<DocumentManager.ReceiptItem>();
        if (listCoupons.length > 0) {
            couponList = loyaltyClient.lookupCardBatch(listCoupons, invalidCoupons);
        }
        // Only the service's rejections are reported; the other two sets are passed empty.
        CouponMessages.showCouponErrors(new HashSet<String>(), invalidCoupons, new HashSet<String>(), settings);
        return couponList.toArray(new DocumentManager.ReceiptItem[couponList.size()]);
    }

    /**
     * Validates scanned points coupons with the service, returning nothing with a notice when
     * offline or without an assigned card. Codes failing the format test are reported as
     * mismatched; the rest go to lookupCards, which collects service errors, and a failing call
     * leaves the list empty. Only coupons sharing the lowest quantity are kept; the others are
     * reported as invalid.
     */
    private DocumentManager.ReceiptItem[] selectPointsCoupons(DocumentManager.ReceiptItem[] listCoupons) {
        if (!loyaltyClient.isConnected()) {
            settings.onPrint("Uwaga", "Obsługa kuponów punktowych, wymaga połączenia online " +
                    "z serwisem lojalnościowym PC-Loyalty. Bez połączenia z serwisem PC-Loyalty kupony nie zostaną wykorzystane. ");
            return new DocumentManager.ReceiptItem[0];
        }
        if (this.cardInfo == null) {
            settings.onPrint("Uwaga", "Obsługa kuponów punktowych, wymaga przypisania karty. Bez przypisania karty, " +
                    "kupony punktowe nie zostaną wykorzystane. ");
            return new DocumentManager.ReceiptItem[0];
        }
        HashMap<String, DocumentManager.ReceiptItem> couponMap = new HashMap<String, DocumentManager.ReceiptItem>();
        HashSet<String> mismatchedCouponCodes = new HashSet<String>();
        for (int i = 0; i < listCoupons.length; i++) {
            //Kody 16-cyfrowe z prefiksem 891 lub kody EAN-13 z poprawną cyfrą kontrolną
            String id = listCoupons[i].getName();
            if (id.length() == 16 && id.startsWith("891")) {
                couponMap.put(id, listCoupons[i]);
            } else if (StringUtils.appendCheckDigit(id.substring(0, 12)).equals(id)) {
                couponMap.put(id, listCoupons[i]);
            } else {
                mismatchedCouponCodes.add(id);
            }
        }
        HashSet<String> serviceErrorCodes = new HashSet<String>();
        ArrayList<DocumentManager.ReceiptItem> couponList = new ArrayList<DocumentManager.ReceiptItem>();
        if (couponMap.size() > 0) {
            try {
                String code;
                if (cardInfo != null) {
                    code = cardInfo.getEncodedCode();
                } else {
                    code = this.getSessionSettings().getCode();
                }
                couponList = loyaltyClient.lookupCards(code, couponMap, serviceErrorCodes);
            } catch (Exception e) {
            }
        }
        //Najniższa wartość priorytetu wśród kuponów punktowych
        Integer lowestValue = null;
        for (DocumentManager.ReceiptItem value : couponList) {
            if (lowestValue != null && value.getQuantity() >= lowestValue.intValue()) {
                continue;
            }
            lowestValue = value.getQuantity();
        }
        HashSet<String> invalidCoupons = new HashSet<String>();
        ArrayList<DocumentManager.ReceiptItem> couponListSorted = new ArrayList<DocumentManager.ReceiptItem>();
        for (DocumentManager.ReceiptItem validCoupon : couponList) {
            //Wybór kuponów punktowych o najniższym priorytecie
            if (validCoupon.getQuantity() == lowestValue.intValue()) {
                couponListSorted.add(validCoupon);
            } else {
                invalidCoupons.add(validCoupon.getName());
            }
        }
        CouponMessages.showCouponErrors(mismatchedCouponCodes, serviceErrorCodes, invalidCoupons, settings);
        Collections.sort(couponListSorted, new DescendingValueComparator());
        return couponListSorted.toArray(new DocumentManager.ReceiptItem[couponListSorted.size()]);
    }

    /**
     * Passes the card code and ticket to applyFiscalPresent; cardInfo must be non-null.
     */
    private void syncPointsCard(LoyaltyTicket ticket) throws RuleFailureException {
        loyaltyClient.applyFiscalPresent(cardInfo.getEncodedCode(), ticket);
    }

    @SneakyThrows
    public PromoSource applyPointsDiscount(LoyaltyTicket ticket) {
        boolean ruleFound = false;
        for (PromoRules rule : rules) {
            if (rule.getRuleType() == PromoRules.PromoRuleType.Regula_RabatZaPunkty) {
                String cardNumber = cardInfo.getEncodedCode();
                //Aktualna liczba punktów na karcie
                Decimal cardPoints = loyaltyClient.queryCardInfo(cardNumber).getPoints();
                ReceiptState info = new ReceiptState(Decimals.ZERO, Decimals.ZERO, IdFactories.create().ofNull());
                PromoSource discountReceiptAdapter = PriceRules.computeRule(rule, ticket, cardPoints, info, ticket.getPaymentProvider());

                if (discountReceiptAdapter != null) {
                    // setCustomer acts on the fresh ReceiptState given to computeRule, not on
                    // pointsBalance.
                    info.setCustomer(rule.getProduct());
                    return discountReceiptAdapter;
                }
                ruleFound = true;
            }
        }
        if (!ruleFound) {
            throw new Exception("Nie znaleziono reguły o typie: rabat za punkty.");
        }
        throw new Exception("Nie spełniono warunków początkowych do wyzwolenia reguły.");
    }

    /**
     * Clears only the ticket's selection; no handler state is reset.
     */
    public void endTransaction(LoyaltyTicket ticket) {
        ticket.clearSelection();
    }

    public ReceiptState getPointsBalance() {
        return pointsBalance;
    }

    public boolean isRateLinesEnabled() {
        return rateLinesEnabled;
    }

    /**
     * Checks only the main rules array, not the coupon-rule arrays.
     */
    public boolean hasPointsDiscountRule() {
        for (PromoRules couponRedeemRules : rules) {
            if (couponRedeemRules.getRuleType() == PromoRules.PromoRuleType.Regula_RabatZaPunkty) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the receipt has an address or this handler holds emissions, online vouchers,
     * accepted vouchers or applied limited-sale rules; loadReceipt skips transactionTotalVerify
     * otherwise. Scanned points coupons or offline discount codes alone do not count.
     */
    public boolean requiresVerification(DocumentManager receipt) {
        return (receipt.getAddress().length() > 0 || voucherEmissions.length > 0 ||
                standardVouchers.length > 0 || couponEmissions.length > 0 || couponItems.length > 0 ||
                specialVouchers.length > 0 || limitedSaleApplied || limitedAccountApplied);
    }

    /**
     * Recomputes every loyalty discount on the ticket. remote selects the remote variant of each
     * rule and enables customer messages. A tentative pass keeps the selection and coupon codes,
     * and only a non-tentative pass after an earlier completed pass removes line discounts first.
     * Emission arrays and emitted coupons are reset, so getRewards and getProducts reflect the
     * latest pass only.
     */
    public void processTransaction(LoyaltyTicket ticket, boolean remote) throws RuleException, RuleLoadException {
        ArrayList<SaleDocument> promoChanges;
        // An empty ticket returns before rules are loaded or any state is touched.
        if (ticket.getItemCount() == 0) return;
        ensureRulesLoaded();
        //Zerujemy ilosc punktow
        this.pointsBalance.setRemaining(Decimals.ZERO);
        this.pointsBalance.setApplied(false);
        ticket.getDiscountSettings().getLabeledSource().setLabel(null);
        if (!tentative) {
            ticket.clearSelection();
            ticket.clearCouponCodes();
        }
        this.emittedCoupon = null;
        this.pointsCoupon = null;
        this.pointsVoucher = null;
        this.voucherEmissions = new Coupon[0];
        this.couponEmissions = new Coupon[0];
        if (tentative == false && this.active == true) {
            //Ponowne przeliczenie pozycji paragonu
            ticket.setFiscal(true);
            for (int i = 0; i < ticket.getItemCount(); i++) {
                if (!ticket.isLinePrepaid(i) && !ticket.isLineLocked(i)) {
                    ticket.removeLineDiscount(i);
                }
            }
            ticket.setFiscal(false);
        }

        promoChanges = collectBaseChanges(ticket);

        //Pozycje paragonu
        ItemPriceMap cache = new ItemPriceMap(ticket);
        // The scanned lists are wrapped once per pass, so the same CouponCheckResult objects go to
        // the rules and then to the batch handler.
        CouponCheckResult[] redemptions = this.toRedemptionItems(discountItems);
        CouponCheckResult[] redemptionItems = this.toValuedRedemptionItems(couponItems);
        CouponCheckResult[] redemptionPoints = this.toValuedRedemptionItems(pointsCouponItems);
        // When isAllowed(remote) is false no rule or emission runs, but line discounts below still
        // apply.
        if (isAllowed(remote)) {
            if (ticket.getItemCount() > 0) {
                promoChanges.addAll(applyRules(remote, ticket, cache, redemptions, redemptionItems, redemptionPoints));
            }
        }
        // Runs on every pass after the rules, even when isAllowed is false.
        applyLineDiscounts(ticket, remote, cache);

        //Emisja kuponów
        ItemInfo listMessage = null;
        if (isAllowed(remote)) {
            promoChanges.addAll(collectEmissionRules(ticket, remote));

            //Regula komunikatu dla kasjera
            listMessage = findCashierMessage(ticket, promoChanges);
        }

        if (remote) {
            promoChanges.addAll(collectCustomerMessages(ticket));
        }
        // Queue order: the emitted coupon first, null when there is none, then the coupon
        // emissions; voucher emissions are removed from the queue.
        if (basket.isEnabled()) {
            //Wzorzec kuponów
            PrinterCallbacks.PrintQueue emissionRules = ticket.getDiscountSettings().getQueue();
            emissionRules.add(emittedCoupon == null ? null : emittedCoupon);
            emissionRules.addAll(couponEmissions);
            emissionRules.removeAll(voucherEmissions);
        }

        //Komunikaty dla kasjera
        if (listMessage != null && (listMessage.getKind() == ItemInfo.IconKind.ICON || listMessage.getKind() == ItemInfo.IconKind.QUESTION)) {
            ticket.getDiscountSettings().getHolder().setItem(listMessage);
        } else {
            ticket.getDiscountSettings().getHolder().setItem(null);
        }

        //Informacja o wykorzystanych kuponach kwotowych offline oraz bonach
        ticket.getDiscountSettings().getBatchHandler().handleBatch(redemptions, redemptionItems, redemptionPoints);

        //Informacja o punktach
        ticket.getDiscountSettings().getItemHandler().handle(pointsBalance);

        // active is set only here, after a complete pass; an exception anywhere above leaves it as
        // it was.
        ticket.setDiscountItems(promoChanges);
        active = true;
    }

    /**
     * Runs each rule of the sorted list that is within its limit and allowed, dispatching on its
     * type. A Basket result is turned into sale documents by DiscountCalculator.applyDiscounts; a
     * RecalcResult adds its items directly and, if it reports a change, ends the loop so later
     * rules are skipped. Static state is shared: committedSteps is cleared at the start, and
     * Allocator.unmet and ItemDiscountEvaluator.missingData are reset at the normal end.
     */
    public ArrayList<SaleDocument> applyRules(boolean remote, LoyaltyTicket ticket, ItemPriceMap cache, CouponCheckResult[] redemptions, CouponCheckResult[] redemptionItems, CouponCheckResult[] redemptionPoints) throws RuleLoadException {
        ArrayList<SaleDocument> promoChanges = new ArrayList<SaleDocument>();
        allocation.DiscountCalculator.committedSteps.clear();
        boolean interrupt = false;
        for (PromoRules rule : rules) {
            if (!rule.isWithinLimit(DateUtils.now())) continue;
            if (!rule.applyRule(rule.getRuleType(), getWarnings())) continue;
            // This local basket shadows the inherited field that elsewhere tells whether the
            // printer supports coupons.
            Basket basket = null;
            RecalcResult outputParams = new RecalcResult();
            if (!interrupt) {
                switch (rule.getRuleType()) {
                    case Regula_Rabat_na_najtansze: {
                        if (ReceiptFacade.isEnabled(rule, logger)) {
                            basket = ReceiptFacade.computePayment(rule, ticket, remote, cache, logger);
                        }
                        break;
                    }
                    case Regula_Towary_plus_gratis: {
                        if (ReceiptFacade.isValid(rule, logger)) {
                            basket = ReceiptFacade.computeDiscount(rule, ticket, cache, remote, logger);
                            // For a one-use gift rule on a remote pass with loyalty active and
                            // Allocator.unmet equal to 1, discounts are allocated, unmet is raised
                            // to 2 and RuleLoadException asks for a recompute. The throw skips the
                            // resets after the loop, so the unmet test fails on the retry unless
                            // something else resets it; buildOption catches it and runs one more
                            // pass.
                            if (rule.getUsedCount() == 1) {
                                if (remote && ticket.isLoyaltyActive() && Allocator.unmet == 1) {
                                    try {
                                        DiscountCalculator.allocateDiscounts(basket, ticket, rule);
                                    } catch (RuleException e) {
                                        e.printStackTrace();
                                    }
                                    Allocator.unmet++;
                                    throw new RuleLoadException("RecalculateRule");
                                }
                            }
                        }
                        break;
                    }
                    case Regula_Wielopak: {
                        if (ReceiptFacade.isPermitted(rule, logger)) {
                            outputParams = ReceiptFacade.computeResult(rule, ticket, cache, remote, logger);
                        }
                        break;
                    }
                    case Regula_RabatOdWartosciPar: {
                        if (ReceiptFacade.hasFeature(rule)) {
                            outputParams = ReceiptFacade.buildOutput(rule, ticket, remote, cache, logger);
                        }
                        break;
                    }
                    case Regula_RabatOdIlosciTow: {
                        if (ReceiptFacade.isAllowed(rule, logger)) {
                            basket = ReceiptFacade.computeTotal(rule, ticket, cache, remote, logger);
                        }
                        break;
                    }
                    case Regula_ZestawZaKwote: {
                        if (ReceiptFacade.isActive(rule)) {
                            basket = ReceiptFacade.computeRounding(rule, ticket, cache, logger);
                        }
                        break;
                    }
                    case Regula_KuponKwotowyRealizacja: {
                        // Offline amount coupons go to each amount-coupon rule, but the percent
                        // coupon rule gets only the first redemption.
                        if (redemptions.length > 0) {
                            basket = CouponUtils.processCoupons(rule, ticket, remote, cache, redemptions, logger);
                        }
                        break;
                    }
                    case Regula_KuponProcentowyRealizacja: {
                        if (redemptions.length > 0) {
                            outputParams = CouponUtils.redeemPercentCoupons(rule, ticket, cache, redemptions[0]);
                        }
                        break;
                    }
                    case Regula_RabatZaPunkty:
                        try {
                            // The points discount needs rate lines on, a positive balance that is
                            // not closed and a matching product reference; any error is printed
                            // and the rule skipped.
                            if (rateLinesEnabled) {
                                if (pointsBalance.getBalance().isPositive() && (!pointsBalance.isClosed())) {
                                    if (pointsBalance.getProductRef().compareTo(rule.getProduct()) == 0) {
                                        basket = PriceRules.applyPointsDiscount(rule, pointsBalance, ticket, cache, logger);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case Regula_SprzedazLimitowanaNaSklep: {
                        try {
                            if (PriceRules.isRuleValid(rule, logger)) {
                                if (!ItemDiscountEvaluator.missingData) {
                                    // Limited-sale rules need the service online or a remote pass,
                                    // and no missingData flag raised earlier in the pass.
                                    if (loyaltyClient.connection.isOnline() || remote) {
                                        basket = PriceRules.calculateRuleDiscount(rule, ticket, cache, remote, loyaltyClient, logger);
                                        if (basket != null) {
                                            limitedSaleApplied = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case Regula_SprzedazLimitowanaNaKonto: {
                        try {
                            if (PriceRules.isApplicable(rule, logger, ticket.getAddress())) {
                                if (!ItemDiscountEvaluator.missingData) {
                                    if (loyaltyClient.connection.isOnline() || remote) {
                                        basket = PriceRules.calculateWithFallback(rule, ticket, cache, remote, loyaltyClient, logger);
                                        if (basket != null) {
                                            limitedAccountApplied = true;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case Regula_KuponKwotowyOnlineRealizacja:
                        if (redemptionItems.length > 0) {
                            outputParams = DiscountService.calculateItems(rule, ticket, cache, redemptionItems, remote, logger);
                        }
                        break;
                    case Regula_KuponPunktowy:
                        if (pointsCouponItems.length > 0) {
                            outputParams = DiscountService.calculateItemsFallback(ticket, cache, redemptionPoints, rule, remote, logger);
                            // A changed result here also sets interrupt, so no rule runs after the
                            // points-coupon rule.
                            interrupt = outputParams.isChanged();
                        }
                        break;
                    default:
                        break;
                }

            }
            if (basket != null) {
                ArrayList<SaleDocument> promoItems = DiscountCalculator.applyDiscounts(basket, ticket, (remote && ticket.isLoyaltyActive()), rule, cache);
                // Amount-coupon documents carry the note of the basket's first result, or null
                // when there is none.
                if (rule.getRuleType() == PromoRules.PromoRuleType.Regula_KuponKwotowyRealizacja) {
                    for (SaleDocument item : promoItems) {
                        item.setNote(basket.getResults().isEmpty() ? null : basket.getResults().get(0).getNote());
                        promoChanges.add(item);
                    }
                } else {
                    promoChanges.addAll(promoItems);
                }
            }
            if (outputParams != null) {
                if (outputParams.getItems().size() > 0) {
                    promoChanges.addAll(outputParams.getItems());
                    // A rule code, when present, becomes the ticket's cashier name; later rules
                    // with items overwrite it.
                    String requestId = rule.getRuleCode();
                    if (requestId != null) {
                        ticket.setCashierName(requestId);
                    }
                }

                if (outputParams.isChanged() || interrupt) {
                    break;
                }
            }
        }
        Allocator.unmet = 0;
        ItemDiscountEvaluator.missingData = false;
        return promoChanges;
    }

    /**
     * Builds this pass's coupon and voucher emissions in two loops. The first stops at the first
     * amount or percent coupon emission rule that yields coupons: it becomes emittedCoupon with
     * its document, or, without printer support, nothing is emitted and the loop ends. The second
     * lets each amount-voucher and online-coupon emission rule add one document, and the vouchers
     * and coupons collected replace voucherEmissions and couponEmissions.
     */
    public ArrayList<SaleDocument> collectEmissionRules(LoyaltyTicket ticket, boolean submit) {
        ArrayList<SaleDocument> promoChanges = new ArrayList<SaleDocument>();
        for (PromoRules rule : rules) {
            if (!rule.isWithinLimit(DateUtils.now())) {
                continue;
            }
            EmissionResult outputParams = new EmissionResult();
            switch (rule.getRuleType()) {
                case Regula_KuponKwotowyEmisja: {
                    if (CouponUtils.hasIssueLimit(rule)) {
                        outputParams = CouponUtils.emitAmountCoupons(rule, ticket, amountCouponIssueRules, logger, ruleSet.getServerUrl());
                    }
                    break;
                }
                case Regula_KuponProcentowyEmisja: {
                    if (CouponUtils.hasIssueLimit(rule)) {
                        outputParams = CouponUtils.emitPercentCoupons(rule, ticket, percentCouponIssueRules, logger, ruleSet.getServerUrl());
                    }
                    break;
                }
                default:
                    break;
            }
            if (outputParams.getCoupons().size() > 0) {
                if (!basket.isEnabled()) {
                    logger.log(Level.FINER, LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                    // This break leaves the rule loop, not only the switch.
                    break;
                }
                emittedCoupon = outputParams.getCoupons().get(0);
                promoChanges.add(outputParams.getTickets().get(0));
                break;
            }
        }
        ArrayList<Coupon> vouchers;
        ArrayList<Coupon> coupons;
        vouchers = new ArrayList<Coupon>();
        coupons = new ArrayList<Coupon>();
        for (PromoRules rule : rules) {
            if (!rule.isWithinLimit(DateUtils.now())) {
                continue;
            }
            switch (rule.getRuleType()) {
                case Regula_BonKwotowyEmisja: {
                    if (DiscountService.hasExtraAmount(rule)) {
                        EmissionResult outputParams = DiscountService.calculateDiscount(rule, ticket, ruleSet.getServerUrl());
                        if (outputParams.getTickets().size() > 0) {
                            if (!basket.isEnabled()) {
                                logger.log(Level.FINER, LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                            } else {
                                promoChanges.add(outputParams.getTickets().get(0));
                                vouchers.add(outputParams.getCoupons().get(0));
                            }
                        }
                    }
                    // continue moves to the next rule; nothing follows the switch in this loop.
                    continue;
                }
                case Regula_KuponKwotowyOnlineEmisja: {
                    if (CouponUtils.hasIssueLimit(rule)) {
                        EmissionResult outputParams = DiscountService.calculateDiscountSafe(rule, ticket, ruleSet.getServerUrl(), logger);
                        if (outputParams.getTickets().size() > 0) {
                            if (!basket.isEnabled()) {
                                logger.log(Level.FINER, LoyaltyMessages.getInstance().getText("TPCLoyaltyService.Drukarka_fiskalna_nie_obsluguje_wydruku_kuponow"));
                            } else {
                                promoChanges.add(outputParams.getTickets().get(0));
                                coupons.add(outputParams.getCoupons().get(0));
                            }
                        }
                    }
                    continue;
                }
                default:
                    continue;
            }

        }
        voucherEmissions = vouchers.toArray(new Coupon[vouchers.size()]);
        couponEmissions = coupons.toArray(new Coupon[coupons.size()]);
        return promoChanges;
    }

    /**
     * Returns the summary of the first cashier-message rule within its limit that builds one from
     * the documents collected so far; null when none does.
     */
    public ItemInfo findCashierMessage(LoyaltyTicket ticket, ArrayList<SaleDocument> promoChanges) {
        ItemInfo listMessage = null;
        for (PromoRules rule : rules) {
            if (!rule.isWithinLimit(DateUtils.now())) {
                continue;
            }
            if (rule.getRuleType() == PromoRules.PromoRuleType.Regula_KomunikatDlaKasjera) {
                listMessage = ReceiptFacade.buildSummary(rule, ticket, promoChanges, logger);
                if (listMessage != null) {
                    return listMessage;
                }
            }
        }
        return listMessage;
    }

    /**
     * Removes discounts from every line, prepaid and locked ones included, printing failures and
     * carrying on; only standard vouchers are dropped, special vouchers stay.
     */
    public void resetItems(LoyaltyTicket ticket) {
        for (int i = 0; i < ticket.getItemCount(); i++) {
            try {
                ticket.removeLineDiscount(i);
            } catch (RuleException ex) {
                ex.printStackTrace();
            }
        }
        this.standardVouchers = new LoyaltyTicket.Promotion[0];
    }

    public void setPointsBalance(ReceiptState pointsBalance) {
        this.pointsBalance = pointsBalance;
    }

    /**
     * Returns the coupon emitted on the receipt and the points coupon, in that order, leaving out
     * those not set in the latest pass.
     */
    @Override
    public Coupon[] getRewards() {
        ArrayList<Coupon> selectedCoupons = new ArrayList<Coupon>();
        if (emittedCoupon != null) {
            selectedCoupons.add(emittedCoupon);
        }

        if (pointsCoupon != null) {
            selectedCoupons.add(pointsCoupon);
        }

        return selectedCoupons.toArray(new Coupon[selectedCoupons.size()]);
    }

    /**
     * With discounts enabled on the ticket only the card is synced, so cardInfo must be non-null;
     * otherwise a non-remote pass runs. Its RuleLoadException is ignored, since the only throw of
     * it in this class needs a remote pass.
     */
    @Override
    public void prepareReceipt(LoyaltyTicket ticket) throws RuleException {
        if (ticket.isDiscountEnabled()) {
            syncPointsCard(ticket);
            return;
        }

        try {
            processTransaction(ticket, false);
        } catch (RuleLoadException ex) {
        }
    }

    /**
     * Lists coupon emissions, then voucher emissions, then the points voucher when one was issued.
     */
    @Override
    public Coupon[] getProducts() {
        ArrayList<Coupon> products = new ArrayList<Coupon>();
        for (Coupon voucher : couponEmissions) {
            products.add(voucher);
        }
        for (Coupon voucher : voucherEmissions) {
            products.add(voucher);
        }
        Coupon listProducts = pointsVoucher; //Bony punktowe
        if (listProducts != null) {
            products.add(listProducts);
        }
        return products.toArray(new Coupon[products.size()]);
    }

    /**
     * Runs a remote pass; a RuleLoadException asks for a recompute, so a second pass follows and
     * its outcome decides. A RuleException on either pass gives a failed DiscountOption.
     */
    @Override
    public DocumentManager.ItemState buildOption(LoyaltyTicket ticket) {
        try {
            processTransaction(ticket, true);
            return new DiscountOption(true, false, "");
        } catch (RuleLoadException e_) {
            //Reguła wymaga ponownego przeliczenia paragonu
        } catch (RuleException ex) {
            ex.printStackTrace();
            return new DiscountOption(false, false, "");
        }

        try {
            processTransaction(ticket, true);
            return new DiscountOption(true, false, "");
        } catch (RuleException ex) {
            ex.printStackTrace();
        } catch (RuleLoadException e_) {
            e_.printStackTrace();
        }

        return new DiscountOption(false, false, "");
    }

    /**
     * Sorts a scan into three lists by code form: coupon codes go to selectPointsCoupons, voucher
     * codes, deduplicated by code, to filterCouponsOnline, and any other code to
     * selectDiscountRules. Each call replaces all three stored lists, and rules are loaded first
     * because selectDiscountRules reads the coupon-rule arrays. The result holds one RuleContext
     * per kept item: discount codes, then points coupons, then vouchers.
     */
    @Override
    public List<Object> listEntries(DocumentManager.ReceiptItems couponItems) {
        clearRedemptions();

        ArrayList<DocumentManager.ReceiptItem> discountItems = new ArrayList<DocumentManager.ReceiptItem>();
        ArrayList<DocumentManager.ReceiptItem> pointsCouponItems = new ArrayList<DocumentManager.ReceiptItem>();
        ArrayList<DocumentManager.ReceiptItem> vouchers = new ArrayList<DocumentManager.ReceiptItem>();
        HashSet<String> duplicateCheck = new HashSet<String>();

        for (int i = 0; i < couponItems.getItems().length; i++) {
            String barcode = couponItems.getItems()[i].getName();
            if (isCouponCode(barcode)) {
                pointsCouponItems.add(couponItems.getItems()[i]);
            } else if (isVoucherCode(barcode)) {
                if (!duplicateCheck.contains(barcode)) {
                    vouchers.add(couponItems.getItems()[i]);
                    duplicateCheck.add(barcode);
                }
            } else {
                discountItems.add(couponItems.getItems()[i]);
            }
        }

        // An empty scan returns at once, after the stored lists were already cleared.
        if (discountItems.size() == 0 && pointsCouponItems.size() == 0 && vouchers.size() == 0) {
            return new ArrayList<Object>();
        }

        ensureRulesLoaded();

        if (discountItems.size() > 0) {
            this.discountItems = selectDiscountRules(discountItems.toArray(new DocumentManager.ReceiptItem[discountItems.size()]));
        }

        if (pointsCouponItems.size() > 0) {
            this.pointsCouponItems = selectPointsCoupons(pointsCouponItems.toArray(new DocumentManager.ReceiptItem[pointsCouponItems.size()]));
        }

        if (vouchers.size() > 0) {
            this.couponItems = filterCouponsOnline(vouchers.toArray(new DocumentManager.ReceiptItem[vouchers.size()]));
        }

        List<Object> couponInfoList = new ArrayList<Object>();

        for (DocumentManager.ReceiptItem item : this.discountItems) {
            couponInfoList.add(new RuleContext(item, true, ""));
        }
        for (DocumentManager.ReceiptItem voucher : this.pointsCouponItems) {
            couponInfoList.add(new RuleContext(voucher, true, ""));
        }
        for (DocumentManager.ReceiptItem voucher : this.couponItems) {
            couponInfoList.add(new RuleContext(voucher, true, ""));
        }
        return couponInfoList;
    }

    /**
     * Closing step for a receipt. With discounts enabled and a card, the client verifies the total
     * itself, and its Amounts replace the empty ones only when not null. Invoices and non-invoices
     * go through transactionTotalVerify when requiresVerification holds; a receipt that is neither
     * returns with empty amounts.
     */
    @Override
    public void loadReceipt(DocumentManager receipt) throws RuleException {
        amounts = new Amounts();
        if (receipt.getItemCount() == 0) {
            return;
        }

        if (receipt.isDiscountEnabled()) {
            if (cardInfo != null) {
                Amounts amounts = loyaltyClient.verifyTransactionTotal(cardInfo.getEncodedCode(), receipt, redemptionState);
                if (amounts != null) {
                    this.amounts = amounts;
                }
            }
            return;
        }

        if (receipt.isInvoice()) {
            if (requiresVerification(receipt)) {
                transactionTotalVerify(receipt);
            }
            return;
        }

        if (!receipt.isNotInvoice()) {
            return;
        }

        if (requiresVerification(receipt)) {
            transactionTotalVerify(receipt);
        }
    }

    @Override
    public void setLoyaltyListener(CardFormatList cardFormatList) {
        this.callback = cardFormatList;
    }

    @Override
    public SplitSource calculate(Identifier identifier, DocumentManager document) {
        // Wraps the amounts from the latest verification; before any loadReceipt call they are
        // null.
        return new LoyaltyRequestHandler(amounts);
    }

    @Override
    public RuleValue getSessionSettings() {
        // Built anew on each call from the current card, status text and points account.
        return new LoyaltyPriceSource(loyaltyClient, ruleSet, cardInfo, statusText, pointsAccount);
    }

    /* package-local */

    CouponResponse addVoucher(LoyaltyTicket ticket, LoyaltyTicket.Promotion bon) {
        // Records a voucher after its rule accepts it. A name already in standardVouchers is
        // refused; special vouchers are not checked. Points-voucher codes are priced against
        // points-voucher rules and kept in specialVouchers, all other codes against amount-voucher
        // rules in standardVouchers; on success the array is copied and grown by one.
        boolean ruleFound = false;
        for (LoyaltyTicket.Promotion voucher : standardVouchers) {
            if (voucher.getName().equals(bon.getName())) {
                ruleFound = true;
            }
        }
        if (ruleFound) {
            return new CouponResponse("Bon o tym numerze został już wprowadzony. ");
        }

        CouponResponse discountReceiptAdapter;
        if (isPointsVoucherCode(bon.getName())) {
            discountReceiptAdapter = applyVoucherRule(ticket, bon, true);
            if (discountReceiptAdapter.isSuccess()) {
                //Bon specjalny
                ArrayList<LoyaltyTicket.Promotion> listVouchers = new ArrayList<LoyaltyTicket.Promotion>(Arrays.asList(this.specialVouchers));
                listVouchers.add(bon);
                this.specialVouchers = listVouchers.toArray(new LoyaltyTicket.Promotion[listVouchers.size()]);
            }
        } else {
            discountReceiptAdapter = applyVoucherRule(ticket, bon, false);
            if (discountReceiptAdapter.isSuccess()) {
                //Bon standardowy
                ArrayList<LoyaltyTicket.Promotion> listVouchers = new ArrayList<LoyaltyTicket.Promotion>(Arrays.asList(this.standardVouchers));
                listVouchers.add(bon);
                this.standardVouchers = listVouchers.toArray(new LoyaltyTicket.Promotion[listVouchers.size()]);
            }
        }
        return discountReceiptAdapter;
    }

    /**
     * Returns how many points may pay towards the total, using the first points-payment rule for
     * the card's type. cardInfo must be non-null. An empty card code, a failed card query, a
     * balance that is not positive or no such rule all give zero; rules are fetched only for a
     * positive balance.
     */
    public Decimal computePointsPayment(LoyaltyTicket ticket, Decimal totalamount) {
        String cardNumber = cardInfo.getEncodedCode();
        if (cardNumber.length() == 0) {
            return Decimals.ZERO;
        }

        PromoRules[] cardRules = new PromoRules[0];
        Decimal pointsBalance = Decimals.ZERO;
        try {
            //Pobranie pełnego opisu karty
            CardInfo card = loyaltyClient.queryCardInfo(cardNumber);
            Integer cardType = Integer.valueOf(card.getCardType());
            pointsBalance = card.getPoints();
            if (pointsBalance.isPositive()) {
                cardRules = EntryFilter.filterActive(posClient.getItems(cardType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pointsBalance.isNegative()) {
            return Decimals.ZERO;
        }

        for (PromoRules promoRules : cardRules) {
            if (promoRules.getRuleType() == PromoRules.PromoRuleType.Regula_PlatnoscPunktami) {
                return PointsCalculator.calculateRedeemablePoints(ticket, promoRules, totalamount, pointsBalance);
            }
        }
        return Decimals.ZERO;
    }

    /**
     * Same lookup as computePointsPayment, then redeems points through the first points-payment
     * rule; in every case where that method returns zero, this does nothing.
     */
    public void applyPointsPayment(LoyaltyTicket ticket, Decimal totalamount) throws PclPaymentException {
        String cardNumber = cardInfo.getEncodedCode();
        if (cardNumber.length() == 0) {
            return;
        }

        PromoRules[] cardRules = new PromoRules[0];
        Decimal pointsBalance = Decimals.ZERO;
        try {
            //Pobranie pełnego opisu karty
            CardInfo card = loyaltyClient.queryCardInfo(cardNumber);
            Integer cardType = Integer.valueOf(card.getCardType());
            pointsBalance = card.getPoints();
            if (pointsBalance.isPositive()) {
                cardRules = EntryFilter.filterActive(posClient.getItems(cardType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pointsBalance.isNegative()) {
            return;
        }

        for (PromoRules promoRules : cardRules) {
            if (promoRules.getRuleType() == PromoRules.PromoRuleType.Regula_PlatnoscPunktami) {
                PointsCalculator.redeemPoints(promoRules, ticket, totalamount, pointsBalance);
                return;
            }
        }
    }

    /**
     * Orders items by quantity, highest first; equal quantities compare as equal.
     */
    private class DescendingValueComparator implements Comparator<DocumentManager.ReceiptItem> {
        @Override
        public int compare(DocumentManager.ReceiptItem o1, DocumentManager.ReceiptItem o2) {
            if (o1.getQuantity() > o2.getQuantity()) {
                return -1;
            } else if (o1.getQuantity() == o2.getQuantity()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
