/*
 * Spreads the promo handler's requested balance as value discounts over the ticket's discountable
 * lines. applyPointsDiscount picks the qualifying lines and lets ItemAllocator split the balance
 * over them. It nudges the per-line amounts a cent at a time until they add up to that balance. It
 * then converts the total with the rule's discountValue / reducedAmount ratio, gives each line its
 * share, and reports both figures to the handler. The logger and the two running totals are static
 * and are shared by the log methods across calls.
 */
package points.discount;

import java.util.ArrayList;
import java.util.logging.Level;

import app.loyalty.PromoRules;
import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.RuleException;

import app.session2.ItemPairRule;
import app.session2.FilterFactory;
import app.session2.ItemPriceMap;
import app.session2.Sample;

import decimal.Decimal;
import decimal.Amounts;

import app.pricing.DiscountSetting;
import app.pricing.DiscountFactory;

import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

import allocation.ItemAllocator;

import io.printer.connection.AppLogger;

public class PointsDiscountApplier {
    /**
     * Holds the logger from the last applyPointsDiscount call. While it is null, both log methods
     * do nothing, not even update the totals.
     */
    static AppLogger logger;
    static Decimal totalDiscount = Amounts.fromInt(0);
    static Decimal totalPoints = Amounts.fromInt(0);

    /**
     * Returns null when the unmatched quantity is below minAmount, when no line gets an
     * allocation, or when the over-limit check marks the handler as applied. Otherwise it returns
     * a Basket and updates the handler.
     */
    static Basket applyPointsDiscount(PromoRules promoRules, PromoRules.PromoAmountHandler promoAmountHandler, LoyaltyTicket ticket, ItemPriceMap priceMap, AppLogger logger) throws RuleException {

        PointsDiscountApplier.logger = logger;
        Decimal totalQuantity;
        Decimal minPrice = Amounts.ZERO;
        ItemPairRule itemPairRule = FilterFactory.createFilterByMode(promoRules);
        totalQuantity = ItemAllocator.sumUnmatched(promoRules, ticket, itemPairRule, false);
        if (promoRules.getMinAmount() != null && totalQuantity.compareTo2(promoRules.getMinAmount()) < 0)
                return null;
        else {
            // Only the sign of the parsed rule code matters below: a positive value switches on
            // the limit check instead of the cent adjustment.
            if(promoRules.getRuleCode() !=null && promoRules.getRuleCode().length()>0 )
                minPrice = parseAmount(promoRules.getRuleCode());
            ArrayList<PositionData> sortedPositionsPriceEQ = new ArrayList<>();
            ArrayList<PositionData> sortedPositionsPriceNEQ = new ArrayList<>();
            for (int position = 0; position < ticket.getLineCount(); position++) {
                // A line qualifies only if it is not prepaid, returned or locked, is marked
                // discounted and discountable, and has a positive amount in priceMap. Lines whose
                // net price equals their unit price go in the first list handed to the allocator,
                // the rest in the second.
                if (!ticket.isLinePrepaid(position) && !ticket.isLineReturned(position) && ticket.isLineDiscounted(position) && !ticket.isLineLocked(position) && ticket.isLineDiscountable(position) &&  priceMap.hasPositiveAmount(position)) {
                    if(ticket.getLineNetPrice(position).compareTo2(ticket.getLineUnitPrice(position))==0)
                        sortedPositionsPriceEQ.add(new PositionData(ticket,priceMap.hasPositiveAmount(position), position, promoRules.isStopProcessing()));
                    else
                        sortedPositionsPriceNEQ.add(new PositionData(ticket,priceMap.hasPositiveAmount(position), position, promoRules.isStopProcessing()));
                }
            }
            Decimal balance;
            ArrayList<Sample> samples = ItemAllocator.buildAllocation(sortedPositionsPriceEQ, sortedPositionsPriceNEQ, promoAmountHandler.getBalance(), ticket.getPaymentProvider(), true);
            if(samples.size()== 0 )
                return null;
            else {
                ArrayList<AllocatedLine> allocatedLines = new ArrayList<AllocatedLine>();
                Decimal totalAmount = Amounts.ZERO;
                for (Sample sample : samples) {
                    // Each line's amount is first × fourth and its base is third × fourth, both
                    // rounded to cents, and the gap between them is kept as the ratio. For
                    // example, first 2.50, third 3.00 and fourth 4 give amount 10.00, base 12.00
                    // and ratio 2.00.
                    balance = sample.getFirst().multiply(sample.getFourth()).roundHalfUp(2);
                    totalAmount = totalAmount.add2(balance);
                    balance = sample.third.multiply(sample.getFourth()).roundHalfUp(2);
                    AllocatedLine allocatedLine = new AllocatedLine(sample.getIndex(), sample.getFourth(), balance, sample.getUuid(), Amounts.fromInt(0));
                    allocatedLine.setPointsRatio(sample.third.subtract(sample.getFirst()).multiply(sample.getFourth()));
                    allocatedLine.setPointsOverride(sample.getFirst().multiply(sample.getFourth()));
                    allocatedLines.add(allocatedLine);
                }

                // If a positive rule code is set, loyalty is inactive and the amounts missed the
                // balance, no cent adjustment is made. Instead, if the converted total exceeds
                // maxAmount, the handler is marked applied and no basket is returned.
                if(minPrice.isPositive() && !ticket.isLoyaltyActive() && totalAmount.compareTo2(promoAmountHandler.getBalance())!=0) {
                    if (pointsValueOf(promoRules, totalAmount).compareTo2(promoAmountHandler.getMaxAmount()) > 0) {
                        promoAmountHandler.setApplied(true);
                        return null;
                    }
                }
                else if(totalAmount.compareTo2(promoAmountHandler.getBalance())!=0){
                    // spread the difference to the requested balance over the lines in 0.01 steps, at most 100 passes
                    Decimal Difference = totalAmount.subtract(promoAmountHandler.getBalance());
                    int ctr = 0;
                    // Each step moves one line by a cent toward the balance, and the gap is
                    // re-checked after every line. A total of 10.02 against 10.00 over three lines
                    // lowers the first two lines by 0.01 and stops. When the total is short, a
                    // line rises only while its ratio stays above 0.01, so if no line can move,
                    // only the pass counter ends the loop.
                    while (!Difference.roundHalfUp(2).isZero()){
                        for(AllocatedLine Line: allocatedLines){
                            Difference = totalAmount.subtract(promoAmountHandler.getBalance());
                            if(Difference.roundHalfUp(2).isZero())
                                break;
                            if(Difference.isNegative()) {
                                if(Line.getPointsRatio().subtract(Amounts.fromDouble(0.01)).isPositive()) {
                                    Line.setPointsRatio(Line.getPointsRatio().subtract(Amounts.fromDouble(0.01)));
                                    Line.setPointsOverride(Line.getAmount().add2(Amounts.fromDouble(0.01)));
                                    totalAmount = totalAmount.add2(Amounts.fromDouble(0.01));
                                }
                            }
                            else {
                                Line.setPointsRatio(Line.getPointsRatio().add2(Amounts.fromDouble(0.01)));
                                Line.setPointsOverride(Line.getAmount().subtract(Amounts.fromDouble(0.01)));
                                totalAmount = totalAmount.subtract(Amounts.fromDouble(0.01));
                            }
                        }
                        ctr++;
                        if(ctr > 100)
                            break;
                    }
                }

                // The adjusted total is converted by discountValue × total / reducedAmount,
                // rounded by quota mode. With 3/2 and 10.05, the result 15.075 becomes 15 in modes
                // 0 and 2, 16 in mode 1, and 15.0750 in mode 3.
                Decimal total = roundByMode(promoRules.getDiscountValue(), promoRules.getReducedAmount(),totalAmount, promoRules.getQuantityLimit());
                Decimal totalAllocated = Amounts.fromInt(0);
                for(int i=0;i<allocatedLines.size();i++) {
                    AllocatedLine line = allocatedLines.get(i);
                    Decimal discount = promoRules.getDiscountValue().multiply(line.getAmount()).divide(promoRules.getReducedAmount(), 4, Decimal.Rounding.DOWN);
                    // Every line but the last gets its own share, truncated to four places. The
                    // last line takes total minus the others, so the shares sum exactly to total:
                    // 15 with a first share of 7.5375 leaves 7.4625.
                    if(i==samples.size()-1)
                        line.setDiscountAmount(total.subtract(totalAllocated));
                    else{
                        line.setDiscountAmount(discount);
                        totalAllocated = totalAllocated.add2(discount);
                    }
                }
                ArrayList<DiscountGroup> discountGroups = new ArrayList<>();
                ArrayList<BasketItem> discontinuedItems = new ArrayList<>();
                for(AllocatedLine line: allocatedLines) {
                    DiscountSetting discount = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, line.getAmount());
                    // Each group is a VALUE discount of the line's adjusted amount on a basket
                    // item whose base is the sample's fourth value, with the line's converted
                    // share attached.
                    BasketItem basketItem = new BasketItem(line.getLineNumber(), line.getCostBase(), promoRules.isStopProcessing(), line.lineId);
                    ArrayList<BasketItem> basketItems = new ArrayList<>();
                    basketItems.add(basketItem);
                    DiscountGroup discountGroup = new DiscountGroup(discount, basketItems, line.getDiscountAmount());
                    discountGroups.add(discountGroup);
                }
                Basket basket = new Basket(discountGroups, discontinuedItems, 1, 0, total);
                // The handler keeps the adjusted total as its balance and the converted total as
                // its discount.
                promoAmountHandler.setBalance(totalAmount);
                promoAmountHandler.setDiscount(total);
                return basket;
            }
        }
    }

    /**
     * Uses the same ratio as the total conversion but always truncates to four places;
     * discountValue 3, reducedAmount 2 and 10.05 give 15.0750.
     */
    public static Decimal pointsValueOf(PromoRules promoRules, Decimal requestedValue) {
        return promoRules.getDiscountValue().multiply(requestedValue).divide(promoRules.getReducedAmount(), 4, Decimal.Rounding.DOWN);
    }

    /**
     * Computes value × multiplier / divisor. Mode 0 truncates to a whole number, 1 rounds up, 2
     * rounds half up, and 3 rounds half up to four places; any other mode behaves like 2.
     */
    private static Decimal roundByMode(Decimal value, Decimal divisor, Decimal multiplier, int roundOption) {
        Decimal product = value.multiply(multiplier);
        switch (roundOption) {
            case 0:
                return product.divide(divisor, 0, Decimal.Rounding.DOWN);
            case 1:
                return product.divide(divisor, 0, Decimal.Rounding.UP);
            case 2:
                return product.divideHalfUp(divisor, 0);
            case 3:
                return product.divideHalfUp(divisor, 4);
        }
        return  product.divideHalfUp(divisor, 0);
    }

    /**
     * Logs one line's granted value and its converted value, and adds both to the running totals.
     */
    public static void logItemDiscount(LoyaltyTicket ticket, Sample sample, Decimal itemDiscountAmount, Decimal pointsDiscountAmount) {
        if (logger != null) {
            logger.log(Level.INFO, "Numer pozycji: " + sample.getIndex()+", produkt: "+ticket.getLineName(sample.getIndex())+", kod: "+ticket.getLineCode((sample.getIndex()))+ ", ilość: "+ ticket.getLineOriginalPrice(sample.getIndex()).format("0.000") +" - udzielono rabat z reguły rabat za punkty - wartość rabatu w pozycji: " + itemDiscountAmount.format("0.00")+", wartość punktowa rabatu: "+pointsDiscountAmount);
            totalDiscount = totalDiscount.add2(itemDiscountAmount);
            totalPoints = totalPoints.add2(pointsDiscountAmount);
        }
    }
    /**
     * Logs the accumulated totals and resets them to zero, so each call reports only what was
     * logged since the previous one.
     */
    public static void logTotalDiscount() {
        if (logger != null) {
            logger.log(Level.INFO, "Całkowita wartość rabatu udzielonego z reguły rabat za punkty: " + totalDiscount.format("0.00")+" wartość punktowa rabatu: "+totalPoints);
            totalDiscount = Amounts.fromInt(0);
            totalPoints = Amounts.fromInt(0);
        }
    }

    /**
     * When the whole string is not a number, falls back to the text before the first space, so
     * "12.50 x" parses as 12.50.
     */
    private static Decimal parseAmount(String str) {
        try {
            return Amounts.parse(str);
        } catch (NumberFormatException ex) {
            return Amounts.parse(str.split(" ")[0]);
        }
    }

    /**
     * Per-line state for the balancing loop. costBase receives the itemRatio argument and quantity
     * receives the costBase argument. Every setter and the ratio getter round to cents.
     */
    private static class AllocatedLine{
        private Decimal costBase = null;
        private Decimal quantity = null;
        private Decimal pointsRatio = Amounts.ZERO;
        private Decimal pointsOverride = null;
        private java.util.UUID lineId = null;
        private int lineNumber;
        private Decimal discountAmount;



        public AllocatedLine(int lineNumber, Decimal itemRatio, Decimal costBase, java.util.UUID lineId, Decimal discount){
            this.lineNumber = lineNumber;
            this.costBase = itemRatio;
            this.quantity = costBase;
            this.lineId =  lineId;
            this.discountAmount = discount;
        }
        /**
         * Without an override, the amount is quantity minus the ratio, e.g. 12.00 − 2.00 = 10.00.
         * applyPointsDiscount sets an override on every line, so there the override is what is
         * returned.
         */
        public Decimal getAmount(){
            if(pointsOverride == null)
                return  quantity.subtract(pointsRatio).roundHalfUp(2);
            else
                return  pointsOverride.roundHalfUp(2);
        }
        public Decimal getDiscountAmount(){
            return discountAmount;
        }
        public int getLineNumber(){
            return lineNumber;
        }
        public Decimal getCostBase(){
            return costBase;
        }
        public Decimal getPointsRatio() {
            return pointsRatio.roundHalfUp(2);
        }
        public void setPointsOverride(Decimal value){
            pointsOverride = value.roundHalfUp(2);
        }
        public void setDiscountAmount(Decimal value){
            discountAmount = value;
        }

        public void setPointsRatio(Decimal points) {
            pointsRatio = points.roundHalfUp(2);
        }
    }
}
