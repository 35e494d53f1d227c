/*
 * Applies amount coupons that match a collective promotion rule to the lines of a loyalty ticket,
 * and separately issues a new coupon when a purchase qualifies. calculateItemsDiscount picks the
 * matching coupons, caps how many may be used by the qualifying purchase value, then loops over
 * calculateBundleDiscount, which spreads the coupons' total over the matched lines. When that
 * spread cannot be completed, lines are split on the ticket, the shared price map original is
 * extended with the new lines, and the matched items are rebuilt before the next pass.
 * ItemSplitter then chooses which coupons the applied discount consumes, and each chosen coupon is
 * drawn down line by line into a consumption document.
 */
package app.discount;

import static decimal.Amounts.ZERO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import app.coupon.emission.CouponCheckResult;
import app.coupon.emission.EmissionResult;
import app.loyalty.AbstractRule;
import app.loyalty.DiscountSplitter;
import app.loyalty.LoyaltyTicket;
import app.loyalty.RuleAmounts;
import app.loyalty.PositionData;
import app.loyalty.PositionGroups;
import app.loyalty.PromoRules;
import app.loyalty.RecalcResult;
import app.loyalty.RecalcResult.RecalcStatus;
import app.loyalty.RuleException;
import app.loyalty.RuleOption;
import app.loyalty.RuleOutcomes;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.db.result.UdrException;
import app.session2.DiscountRebalancer;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.ObjectFactory;
import app.session2.Rate;
import app.session2.ReceiptLine;
import app.session2.ReceiptLineFactory;
import app.session2.Sample;
import app.session2.SaleDocument;
import allocation.Item;
import allocation.ItemAllocator;
import allocation.RecordIndex;
import coupon.Coupon;
import coupon.CouponDetails;
import coupon.CouponFactory;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import velmevan.IdFactories;

/**
 * Holds only static methods; the package-private entry points are called from DiscountService.
 */
class DiscountEngine {

    /**
     * Visits every coupon not yet applied: a coupon whose item id, as a string, equals the rule id
     * is flagged applied and collected, and any other gets RULE_NOT_FIND. Coupons already applied
     * are skipped untouched. The collected list is returned sorted by value ascending, so the
     * index cutoff in calculateItemsDiscount keeps the cheapest coupons.
     */
    private static ArrayList<CouponCheckResult> filterRulesByCode(CouponCheckResult[] kupony, PromoRules regula) {
        ArrayList<CouponCheckResult> pasujacePozycjeDoRegulyZbiorowej = new ArrayList<>();
        for (CouponCheckResult m : kupony) {
            if (m.isApplied())
                continue;
            if (! regula.getRuleId().equals(String.valueOf(m.getItem().getItemId()))) {
                m.setStatus(RuleOutcomes.Outcome.RULE_NOT_FIND);
            }
            else {
                // The applied flag is set at selection time and is not cleared by the later value
                // checks in calculateItemsDiscount.
                m.setApplied(true);
                pasujacePozycjeDoRegulyZbiorowej.add(m);
            }
        }
        // sort by coupon value, lowest first
        Collections.sort(pasujacePozycjeDoRegulyZbiorowej, new Comparator<CouponCheckResult>() {
            @Override
            public int compare(CouponCheckResult c1, CouponCheckResult c2) {
                // compareTo2 serves as a three-way comparison; equal values keep their input order
                // because Collections.sort is stable.
                return c1.getValue().compareTo2(c2.getValue());
            }
        });
        return pasujacePozycjeDoRegulyZbiorowej;
    }

    /**
     * Applies the coupons matching regula to the ticket and returns the recalculation result; an
     * empty RecalcResult means nothing was applied. The while loop exits only by returning a
     * PRZELICZONO result or through a thrown RuleException, so every other status leads to another
     * pass.
     */
    static RecalcResult calculateItemsDiscount(PromoRules regula, LoyaltyTicket stan, ItemPriceMap original, CouponCheckResult[] kupony, boolean czyPrzeliczycCR, AppLogger logger) throws RuleException {
        // Wybieranie pozycji pasujacych do regul promocji zbiorowej
        ArrayList<CouponCheckResult> pasujacePozycjeDoRegulyZbiorowej = filterRulesByCode(kupony, regula);
        // No coupon for this rule, so nothing is applied and no further status is set.
        if (pasujacePozycjeDoRegulyZbiorowej.size() == 0)
            return new RecalcResult();
        // sprawdzanie czy wartosc zakupow colaczem laczy przekracza
        Decimal wartoscZakupuRodzaj = ItemAllocator.sumUnmatched(regula, stan, FilterFactory.createFilterByMode(regula), false);
        // compareTo2 returning -1 means the purchase value is below the rule's discount value,
        // which acts as a minimum spend; every matched coupon is marked and none is applied.
        if (wartoscZakupuRodzaj.compareTo2(regula.getDiscountValue()) == -1) {
            for (CouponCheckResult m : pasujacePozycjeDoRegulyZbiorowej) {

                m.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_LOW);
            }
            return new RecalcResult();
        }


        // Wybieranie N najtanszych pozycji
        int maxPozPx = pasujacePozycjeDoRegulyZbiorowej.size();
        if (!regula.getDiscountValue().isZero()) {
            // Each full multiple of the discount value allows one coupon: a purchase of 250 with a
            // discount value of 100 gives 2, so of three matched coupons only the two cheapest are
            // used. A zero discount value skips this cap and allows all matched coupons.
            int po = wartoscZakupuRodzaj.divide(regula.getDiscountValue(), 0, Decimal.Rounding.DOWN).intValue();
            maxPozPx = po > pasujacePozycjeDoRegulyZbiorowej.size() ? pasujacePozycjeDoRegulyZbiorowej.size() : po;
        }

        Decimal pTotal = ZERO;

        ArrayList<CouponCheckResult> pasujacePozycjeDoRegulyZbiorowej2 = new ArrayList<>();
        for (int i = 0 ; i < pasujacePozycjeDoRegulyZbiorowej.size() ; i++) {
            CouponCheckResult m = pasujacePozycjeDoRegulyZbiorowej.get(i);
            // Coupons past the cap are marked too low; pTotal sums only the accepted ones and is
            // the amount to spread over the lines.
            if (i >= maxPozPx)
                m.setStatus(RuleOutcomes.Outcome.TRANSACTIONVALUE_IS_TOO_LOW);
            else {
                pTotal = pTotal.add2(m.getValue());
                pasujacePozycjeDoRegulyZbiorowej2.add(m);
            }
        }

        // ZAAPLIKOWANIE KUPONOW PROMOCJI
        ItemPairRule pf = FilterFactory.createFilter(regula, true);

        RecalcStatus status = null;
        boolean przeliczJeszczeRaz =  false;
        boolean przeliczojnelySplitem = false;

        // Split-and-recalculate is enabled only when loyalty is active and the caller asked for
        // it.
        if (stan.isLoyaltyActive() && czyPrzeliczycCR)
            przeliczJeszczeRaz = true;
        // Index of the first item that the next split adds to the ticket.
        int start = stan.getItemCount();

        ArrayList<Item> matchedItems = ItemAllocator.filterMatchedItems(regula, stan, original, regula.isEligible(), pf);
        while (true) {
            // True only on a pass that follows a PRZELICZ_JESZCZE_RAZ result while recalculation
            // is still enabled; calculateBundleDiscount then answers ROZBIJ instead of applying
            // discounts.
            przeliczojnelySplitem = przeliczJeszczeRaz && status == RecalcStatus.PRZELICZ_JESZCZE_RAZ;

            // After a failed split, or once more than 30 split items have piled up, the failure is
            // logged, matched items are rebuilt from the current ticket and both flags are
            // cleared, so later passes no longer take the split-only path.
            if (status == RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI || DiscountSplitter.countSplitItems(matchedItems) > 30) {
                DiscountSplitter.logSplitFailure(logger, regula, status, matchedItems);
                matchedItems = ItemAllocator.filterMatchedItems(regula, stan, original, regula.isEligible(), pf);
                przeliczJeszczeRaz = false;
                przeliczojnelySplitem = false;
            }

            // PRZELICZAMY
            RecalcResult recalculate = calculateBundleDiscount(regula, stan, matchedItems, original, wartoscZakupuRodzaj, pTotal, pasujacePozycjeDoRegulyZbiorowej2, pf, przeliczJeszczeRaz, przeliczojnelySplitem);

            // PO PRZELICZENIU ZOBACZYMY, CO DALEJ...
            status = recalculate.getStatus();
            if (status ==  RecalcStatus.PRZELICZONO) {

                return recalculate;
            }
            else if (status == RecalcResult.RecalcStatus.ROZBIJ) {
                // ROZBIJ: every pending split group is applied to the ticket, and the lines from
                // start onward are then priced in original.
                HashMap<String, PositionGroups> splitHashMap = DiscountSplitter.groupSplitItems(matchedItems);
                Collection<PositionGroups> values = splitHashMap.values();
                for (PositionGroups value : values)
                    stan.applyPositionGroups(value);

                // a potem odpowiednio trzeba update'owac ceny w slowniku original
                for (int u = start ; u < stan.getItemCount() ; u++) {
                    // Each line added since start gets the slot keyed by original's current count;
                    // prepaid lines are priced at zero, others at their line value.
                    int pn = original.getCount();
                    original.setPrice(
                            pn,
                            stan.isLinePrepaid(u) ? ZERO : stan.getLineValue(u)
                    );
                }
                // Moving start forward keeps the next split pass from pricing these lines again.
                start = stan.getItemCount();

                // update items according to new items added
                matchedItems = ItemAllocator.filterMatchedItems(regula, stan, original, regula.isEligible(), pf);
            }
        }
    }

    private static RecalcResult calculateBundleDiscount(PromoRules regula, LoyaltyTicket stan, ArrayList<Item> matchedItems,
                                                        ItemPriceMap original, Decimal doPodzialuKwotaBazowa, Decimal pTotal,
                                                        ArrayList<CouponCheckResult> pasujacePozycjeDoRegulyZbiorowej,
                                                        ItemPairRule pf,
                                                        boolean przeliczJeszczeRaz, boolean przeliczojnelySplitem) throws RuleException {
        // Podzial rabatu na pozycje
        ArrayList<PositionData> list = ItemAllocator.toAllocations(matchedItems);

        ArrayList<Sample> an = ItemAllocator.buildAllocation(list, new ArrayList<>(), pTotal, stan.getPaymentProvider(), true);

        // Sums the per-line shares so buildSplitCheck can compare them with pTotal.
        Decimal pSplittedTotal = ZERO;
        for (Sample a : an)
            pSplittedTotal = pSplittedTotal.add2(a.compute());
        RuleAmounts totalDiff = DiscountRebalancer.buildSplitCheck(przeliczJeszczeRaz, pSplittedTotal, pTotal, list);

        if (totalDiff != null) {
            // kwota rabatu nie mogla byc calkowicie podzielona
            // sproboj rozbic pozycje
            RecordIndex rs = new RecordIndex(stan.getPaymentProvider(), matchedItems, stan.getItemCount());
            // A null result means no split was possible; the caller then logs the failure and
            // resets its flags.
            PositionGroups kwotyNieRozbite = stan.splitLines(list, pTotal, ZERO);
            if (kwotyNieRozbite == null) {
                return new RecalcResult(RecalcStatus.NIE_UDALO_ROZBIC_SIE_POZYCJI);
            }
            else {
                return DiscountSplitter.recalculateSplit(matchedItems, rs, kwotyNieRozbite);
            }
        }
        else {
            // On a pass meant only to split, nothing is applied; ROZBIJ makes the caller apply the
            // pending split groups.
            if (przeliczojnelySplitem)
                return new RecalcResult(RecalcStatus.ROZBIJ);

            ArrayList<ItemDiscount> m = new ArrayList<>();
            Decimal doPodzSuma = Amounts.ZERO;

            for (Sample a : an) {
                // Both prices are read and rounded to two places before applyDiscount changes the
                // line, so calculateAdjustment can compare the line before and after.
                Decimal pxSplittedPrice = stan.getLineNetPrice(a.getIndex()).roundHalfUp(2);
                Decimal adjPrice = stan.getLineValue(a.getIndex()).roundHalfUp(2);

                Decimal itemDiscount = a.getFirst();
                Decimal originalNetPrice = a.getFourth();
                DiscountSetting pd = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, itemDiscount);

                ReceiptLine newLine = ReceiptLineFactory.createLineWithDescription(
                        regula.getProduct(),
                        regula.getRuleId(),
                        itemDiscount,
                        pd,
                        LoyaltyTicket.TriggerMode.DISCOUNTED,
                        PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineRealizacja,
                        regula.isStopProcessing()
                );

                stan.applyDiscount(a.getIndex(), newLine, true, false, true);

                // The line's price in original is zeroed once the discount is on it.
                original.setPrice(a.getIndex(), ZERO);

                // prevDiscount is the amount coupons may draw from this line; the sum doPodzSuma
                // decides which coupons are picked and whether any are drawn at all.
                Decimal prevDiscount = ItemAllocator.calculateAdjustment(stan, a.getIndex(), a.getFourth(), pxSplittedPrice, adjPrice);

                Decimal partialDiscount = a.getFirst().multiply(originalNetPrice);
                partialDiscount = partialDiscount.roundHalfUp(2);
                m.add(new ItemDiscount(a.getIndex(), prevDiscount, partialDiscount));
                doPodzSuma = doPodzSuma.add2(prevDiscount);
            }

            // Argument order matters: the distributed total is the splitter's totalValue and the
            // coupon total pTotal is its discountVal.
            ArrayList<CouponCheckResult> kuponyPozycjeDoRabatu = ItemSplitter.splitItems(pasujacePozycjeDoRegulyZbiorowej.toArray(new CouponCheckResult[pasujacePozycjeDoRegulyZbiorowej.size()]), doPodzSuma, pTotal);

            for (CouponCheckResult vx : kuponyPozycjeDoRabatu) {
                // Provisional status; coupons fully covered or left untouched are corrected below,
                // so OK_NOT_FULL_USED remains only on partial use.
                vx.setStatus(doPodzSuma.isZero() ? RuleOutcomes.Outcome.NO_ITEMS_TO_DISCOUNT : RuleOutcomes.Outcome.OK_NOT_FULL_USED);
            }

            ArrayList<SaleDocument> rozbicie = new ArrayList<>();

            if (doPodzSuma.isPositive()) {
                // *** rozbij na pozycje ***
                for (CouponCheckResult vx : kuponyPozycjeDoRabatu) {
                    Decimal grosze = vx.getValue();
                    ArrayList<Rate> listaPr = new ArrayList<>();
                    Decimal xx = ZERO;
                    // Greedy draw over lines in sample order: each line gives up what it still
                    // holds (value minus applied), up to what the coupon still needs. With a
                    // coupon of 10 and lines holding 6 and 7, the first gives 6, the second gives
                    // 4 and keeps 3 for the next coupon.
                    for (Iterator<ItemDiscount> iterator = m.iterator(); iterator.hasNext(); ) {
                        ItemDiscount ss = iterator.next();
                        Decimal sx = ss.getValue().subtract(ss.getApplied());
                        if (!sx.isPositive())
                            continue;
                        UUID ux = stan.getLineUuid(ss.getItemId());
                        Decimal px = stan.getLineValue(ss.getItemId());
                        Decimal splitRateDiscount = grosze.subtract(xx);
                        if (sx.compareTo2(splitRateDiscount) >= 0) {
                            xx = xx.add2(splitRateDiscount);
                            // Recording applied on the shared ItemDiscount makes the next coupon
                            // see only the line's remainder.
                            ss.setApplied(ss.getApplied().add2(splitRateDiscount));
                            listaPr.add(ObjectFactory.createItem(regula, ss.getItemId(), ux, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, splitRateDiscount, splitRateDiscount, px, ZERO));
                            break;
                        } else {
                            xx = xx.add2(sx);
                            ss.setApplied(ss.getApplied().add2(sx));
                            listaPr.add(ObjectFactory.createItem(regula, ss.getItemId(), ux, Rate.RateType.DISCOUNT, DiscountSetting.DiscountType.VALUE, sx, sx, px, ZERO));
                        }
                    }


                    // The drawn amount is stored as the coupon's rounding whether or not it
                    // reached the coupon value.
                    vx.setRounding(xx);

                    if (xx.compareTo2(vx.getValue()) == 0) {
                        vx.setStatus(RuleOutcomes.Outcome.OK);
                    } else if (xx.isZero()) {
                        vx.setStatus(RuleOutcomes.Outcome.NO_ITEMS_TO_DISCOUNT);
                    }

                    if (xx.isPositive()) {

                        // Only coupons that drew something produce a consumption document,
                        // carrying the drawn amount xx beside the full coupon value and its
                        // per-line rates.
                        SaleDocument d = ObjectFactory.createConsumption(regula, vx.getItem().getName(), vx.getItem(), PromoRules.PromoRuleType.Regula_KuponKwotowyOnlineRealizacja, xx, null, null, grosze, listaPr);
                        rozbicie.add(d);
                    }
                }
            }

            // rozbicie stays empty when doPodzSuma was not positive.
            return new RecalcResult(rozbicie, false);
        }
    }

    /**
     * Works out the value of a new coupon for this purchase and builds the coupon with its
     * emission document; an empty EmissionResult means none is issued.
     */
    static EmissionResult calculateItemDiscount(PromoRules regula, LoyaltyTicket stan, String number) throws UdrException {
        DiscountService.DiscountLabels dl = new DiscountService.DiscountLabels(regula);
        Decimal rx = ZERO;
        Decimal kx = ZERO;
        Decimal oto = ZERO;

        Decimal totalTransactionValue = ItemAllocator.sumUnmatched(regula, stan, FilterFactory.createFilterByMode(regula), true);
        RuleOption zx = regula.getItemAt(25);
        Decimal FixOrderTotalLimit = null;
        // Option 25, when present with text, holds an order-total limit; a total above a positive
        // limit issues nothing.
        if (zx != null && zx.getText() != null && zx.getText().length() > 0) {
            FixOrderTotalLimit = Amounts.parse(zx.getText());
        }

        if (FixOrderTotalLimit != null && FixOrderTotalLimit.isPositive() && totalTransactionValue.compareTo2(FixOrderTotalLimit) > 0) {
            return new EmissionResult();
        }
        else {

            // Tiered value: with both reduced and discount amounts set and non-zero, each full
            // reducedAmount of purchase counts once. A total of 250 with reducedAmount 100 gives
            // 2, so the coupon is worth discountAmount; a total of 80 gives 0 and falls to the
            // threshold below.
            if (regula.getReducedAmount() != null && !regula.getReducedAmount().isZero()
                    && regula.getDiscountAmount() != null && !regula.getDiscountAmount().isZero())
                rx = totalTransactionValue.divide(regula.getReducedAmount(), 0, Decimal.Rounding.DOWN);

            if (rx.isZero()) {
                // The minimum amount is granted when the total reaches at least one discount
                // value, or whenever the discount value is zero.
                if (!regula.getDiscountValue().isZero()) {
                    kx = totalTransactionValue.divide(regula.getDiscountValue(), 0, Decimal.Rounding.DOWN);
                    if (kx.isPositive())
                        oto = regula.getMinAmount();
                } else
                    oto = regula.getMinAmount();

            } else {
                oto = regula.getDiscountAmount();
            }
        }

        Decimal ro = oto;
        // A zero or negative amount issues nothing.
        if (ro.isPositive()) {
            String promoRuleId = regula.getRuleId();
            int icode = IdFactories.create().toInt(regula.getProduct());

            int promoRuleType = AbstractRule.codeOf(regula.getRuleType());

            CouponDetails detail = CouponFactory.createDetails(
                    icode,
                    regula.getName(),
                    promoRuleId,
                    dl.getLabel2(),
                    dl.getDescription(),
                    promoRuleType);


            // Each call passes a fresh random UUID string along with the caller's number; the
            // emission document then reuses the coupon's own number and amount.
            Coupon coupon = CouponFactory.createCoupon(
                    Coupon.CouponKind.kupon,
                    ro,
                    UUID.randomUUID().toString(),
                    dl.getLabel(),
                    number,
                    detail);

            SaleDocument emission = ObjectFactory.createEmission(
                    regula.getProduct(), coupon.getNumber(), coupon.getAmount(), regula.getRuleType());

            return new EmissionResult(emission, coupon);
        }

        return new EmissionResult();
    }


    /**
     * Per-line tally for drawing coupons down: itemId is the ticket line index, value the discount
     * the line can hand out, and applied what coupons have already taken from it.
     */
    static class ItemDiscount {
        private int itemId = 0;
        private Decimal applied = ZERO;
        private Decimal value;

        public ItemDiscount(int i, Decimal v, Decimal partialDiscount) {
            itemId = i;
            value = v;
            remainder = partialDiscount;
        }

        public Decimal getValue() {
            return value;
        }

        public int getItemId() {
            return itemId;
        }

        public Decimal getApplied() {
            return applied;
        }

        public void setApplied(Decimal applied) {
            this.applied = applied;
        }


        private Decimal remainder;
    }

}
