/*
 * Turns a promotion rule and a ticket into a Basket of per-item value discounts. allocate filters
 * the matched items. prepare loads those items into a Pool of buckets keyed by name, each holding
 * priced units, and cuts the buckets into groups of a set unit count, either one unit per bucket
 * or filling across buckets. assemble keeps only the groups whose total price exceeds the rule's
 * minimum amount. It spreads each group's excess over its items through
 * ItemAllocator.buildAllocation, merges the per-item results across groups by item id, and pushes
 * cent-level rounding drift back onto the items before each item becomes its own DiscountGroup.
 * prepare and assemble return null rather than an empty Basket when no group can be formed or
 * kept.
 */
package allocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import app.loyalty.LoyaltyTicket;
import app.loyalty.PositionData;
import app.loyalty.PromoRules;
import app.loyalty.RuleException;
import app.loyalty.RuleOption;
import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import app.session2.FilterFactory;
import app.session2.ItemPairRule;
import app.session2.ItemPriceMap;
import app.session2.Sample;
import decimal.Amounts;
import decimal.Decimal;
import io.printer.connection.AppLogger;
import promotion.Basket;
import promotion.BasketItem;
import promotion.DiscountGroup;

/**
 * Spreads a rule's discount over groups of matched items.
 */
public class Allocator2 {

    /**
     * The pair filter from FilterFactory and the rule's eligibility flag feed ItemAllocator's
     * matching; prepare's result, null included, goes straight back to the caller.
     */
    public static Basket allocate(PromoRules rule, LoyaltyTicket ticket, ItemPriceMap map, AppLogger logger2) {
        ItemPairRule pair = FilterFactory.createFilter(rule, true);
        ArrayList<Item> items = ItemAllocator.filterMatchedItemsAlt(rule, ticket, map, rule.isEligible(), pair);
        return prepare(rule, items, ticket);
    }

    /**
     * netWeight is the rule's minimum amount and index the value prepare parsed; subItems are the
     * matched items, looked up again by id to give the allocator their prices and limits.
     */
    private static Basket assemble(PromoRules rule, ArrayList<Group> groups, Decimal netWeight, int index, LoyaltyTicket ticket, ArrayList<Item> subItems) {

        Decimal accumWeight3 = Amounts.fromInt(0);

        ArrayList<Group> selectedGroups = new ArrayList<Group>();

        for (Group group : groups) {
            Decimal sum = Amounts.ZERO;
            // 计算组中所有Bundle的总金额
            for (Bundle2 bundle : group.bundles) {
                sum = sum.add2(bundle.getAmount());
            }
            // 筛选出总金额大于目标重量的组
            if (sum.compareTo2(netWeight) > 0) {
                selectedGroups.add(group);
                // offset is the amount by which the group's prices exceed netWeight; e.g. bundles
                // costing 7.00 and 5.00 against 10.00 leave 2.00 to spread over the group's items.
                Decimal offset = sum.subtract(netWeight);

                ArrayList<Sample> samples = null;
                // Any exception here leaves samples null; the group stays in selectedGroups and
                // still counts toward universal, but its candidates keep an offset of zero.
                try {
                    ArrayList<PositionData> dataList = new ArrayList<>();
                    // RecordIndex resolves a candidate's id back to its matched Item, so each
                    // PositionData carries the units taken, the unit price, the line value and the
                    // item's own limits.
                    RecordIndex index3 = new RecordIndex(ticket.getPaymentProvider(), subItems, ticket.getLineCount());

                    for (Bundle2 bundle : group.bundles) {
                        for (Candidate temp : bundle.getItems()) {
                            Item record = index3.findRecord(temp.getIndex());
                            dataList.add(new PositionData(
                                    temp.minimum, record.price, temp.weight, record.minimum, record.maximum, record.id, record.uuid, rule.isStopProcessing()));
                        }
                    }

                    samples = ItemAllocator.buildAllocation(dataList, new ArrayList<>(), offset, ticket.getPaymentProvider(), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (samples != null) {
                    for (Sample sample : samples) {
                        for (Bundle2 bundle : group.bundles) {
                            for (Candidate item : bundle.getItems()) {
                                if (sample.getIndex().intValue() == item.getIndex()) {
                                    // A sample is matched to candidates by id, and offset becomes
                                    // the line value minus the sample's computed value;
                                    // getAdjusted, which falls back to weight minus offset, then
                                    // yields the computed value. E.g. weight 7.00 and compute 1.17
                                    // give offset 5.83 and adjusted 1.17.
                                    item.setOffset(item.getWeight().subtract(sample.compute()).roundHalfUp(2));
                                    accumWeight3 = accumWeight3.add2(item.getOffset());
                                }
                            }
                        }
                    }
                }
            }
        }

        // universal counts the kept groups; it later multiplies netWeight to give the total that
        // the summed offsets should reach.
        int universal = selectedGroups.size();

        if (universal == 0) {
            return null;
        }
        // The same item id can appear in several kept groups; its candidates are merged into one
        // copy, summing adjusted, offset and units while keeping the first copy's weight and
        // maximum.
        ArrayList<Candidate> itemResults = new ArrayList<Candidate>();



        for (Group group : selectedGroups) {
            for (Bundle2 bundle : group.bundles) {
                for (Candidate item : bundle.getItems()) {
                    boolean zero = false;
                    for (Candidate item2 : itemResults) {
                        if (item.getIndex() == item2.getIndex()) {
                            item2.setAdjusted(item.getAdjusted().add2(item2.getAdjusted()).roundHalfUp(2));
                            item2.setOffset(item.getOffset().add2(item2.getOffset()).roundHalfUp(2));
                            item2.setMinimum(item.getMinimum().add2(item2.getMinimum()));
                            zero = true;
                        }
                    }
                    if (!zero) {
                        // The copy holds adjusted as a fixed value, so later offset changes no
                        // longer move it; this is why both the merge and the residual steps update
                        // offset and adjusted together.
                        itemResults.add(item.copy());
                    }
                }
            }
        }
        // 计算itemResults中所有Candidate的offset的总和
        Decimal offsetSum = Amounts.fromInt(0);
        for (Candidate item : itemResults) {
            offsetSum = offsetSum.add2(item.offset);
        }
        // Each kept group should contribute netWeight in offsets, so residual is the rounding
        // drift left over; e.g. two groups at 10.00 with offsets summing to 19.99 leave 0.01.
        Decimal residual = netWeight.multiply(Amounts.fromInt(universal)).subtract(offsetSum);

        if (!residual.isZero()) {
            // Candidates whose maximum (the item's full quantity) is exactly one move to the
            // front, and all other pairs compare equal; Collections.sort is stable, so the rest
            // keep their order.
            Collections.sort(itemResults, new Comparator<Candidate>() {
                @Override
                public int compare(Candidate lhs, Candidate rhs) {
                    Decimal lhsMaximum = lhs.getMaximum();
                    Decimal rhsMaximum = rhs.getMaximum();
                    if (lhsMaximum.compareTo2(Amounts.ONE) == 0) {
                        return rhsMaximum.compareTo2(Amounts.ONE) == 0 ? 0 : -1;
                    }
                    if (rhsMaximum.compareTo2(Amounts.ONE) == 0) {
                        return 1;
                    }
                    return 0;
                }
            });

            // The whole residual goes to the first candidate holding exactly one unit whose weight
            // plus residual stays positive. Otherwise each pass moves one cent per candidate, onto
            // offset and off adjusted when positive, the reverse when negative, skipping weights
            // not above 0.01. E.g. 0.03 over two two-unit candidates moves 0.01, 0.01, then 0.01
            // to the first on the next pass.
            while (!residual.roundHalfUp(4).isZero()) {

                for (Candidate item : itemResults) {
                    // Checked for each candidate, so no extra cent moves once the residual reaches
                    // zero partway through a pass.
                    if(residual.roundHalfUp(4).isZero()){
                        break;
                    }
                    // minimum here is the merged unit count, not a price.
                    if (item.getMinimum().compareTo2(Amounts.ONE) == 0 && item.getWeight().add2(residual).isPositive()) {
                        item.setOffset(item.getOffset().add2(residual));
                        item.setAdjusted(item.getAdjusted().subtract(residual));
                        residual = Amounts.fromInt(0);
                    } else {
                        if (residual.isNegative()) {
                            if (item.getWeight().subtract(Amounts.fromDouble(0.01)).isPositive()) {
                                item.setOffset(item.getOffset().subtract(Amounts.fromDouble(0.01)));
                                item.setAdjusted(item.getAdjusted().add2(Amounts.fromDouble(0.01)));
                                residual = residual.add2(Amounts.fromDouble(0.01));
                            }
                        } else {

                            item.setOffset(item.getOffset().add2(Amounts.fromDouble(0.01)));
                            item.setAdjusted(item.getAdjusted().subtract(Amounts.fromDouble(0.01)));
                            residual = residual.subtract(Amounts.fromDouble(0.01));
                        }
                    }
                }
            }
        }

        ArrayList<DiscountGroup> discountGroupResult = new ArrayList<DiscountGroup>();
        ArrayList<BasketItem> itemResults2 = new ArrayList<BasketItem>();
        for (Candidate item : itemResults) {
            // The discount is a fixed value equal to the candidate's adjusted amount, and each
            // candidate gets its own single-item DiscountGroup.
            DiscountSetting discount = DiscountFactory.create(DiscountSetting.DiscountType.VALUE, item.getAdjusted());

            BasketItem basketItem = new BasketItem(item.getIndex(), item.getMinimum(), rule.isStopProcessing(), item.uuid);
            ArrayList<BasketItem> basketItems = new ArrayList<BasketItem>();
            basketItems.add(basketItem);
            DiscountGroup discountGroup = new DiscountGroup(discount, basketItems);
            // 自定义优惠金额
            try{
                // When the item's full quantity exceeds the basket item's amount, compared at four
                // places, the balance is set to that amount; an exception is printed and the group
                // is still added.
                if (item.getMaximum().roundHalfUp(4).compareTo2(basketItems.get(0).getAmount().roundHalfUp(4)) > 0) {
                    discountGroup.setBalance(basketItems.get(0).getAmount());
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            discountGroupResult.add(discountGroup);
        }
        // universal is the number of kept groups, and index is the number read from the text of
        // getItemAt(9).
        return new Basket(discountGroupResult, itemResults2, universal, index);
    }

    /**
     * getDiscountValue gives the units per group and getMinAmount the threshold, and status 1
     * selects mode 1; getItemAt(9) gives index from its text (0 when the option is absent or the
     * text is empty) and the group cap from its amount (9999 when the option is absent).
     */
    private static Basket prepare(PromoRules rule, ArrayList<Item> items, LoyaltyTicket ticket) {
        Decimal groupSize = rule.getDiscountValue();
        RuleOption option = rule.getItemAt(9);
        int mode = 0;
        // Text that is not a number makes Integer.parseInt throw NumberFormatException, which is
        // not caught here.
        int index = option != null && rule.getItemAt(9).getText().length() > 0 ? Integer.parseInt(rule.getItemAt(9).getText()) : 0;
        Decimal maxSets = Amounts.fromInt(9999);
        if (rule.getItemAt(9) != null) {
            maxSets = rule.getItemAt(9).getAmount();
        }
        Decimal netWeight = rule.getMinAmount();
        if (rule.getStatus() == 1) {
            mode = 1;
        }
        Pool pool = new Pool();
        Decimal totalWeight = Amounts.ZERO;
        for (Item item : items) {
            // Items with the same name share one bucket; each item adds a portion priced at
            // item.price, with item.quantity units of capacity.
            pool.add4(item.id, item.name, item.price, item.minimum, item.quantity, item.uuid);
            totalWeight = totalWeight.add2(item.weight);
        }
        // Compares the items' summed weight field with the threshold; e.g. weights totalling 10.00
        // against a minimum of 10.00 return null, because the total must exceed the minimum
        // strictly.
        if (totalWeight.compareTo2(netWeight) <= 0) {
            return null;
        }
        // In mode 0 each group takes one unit from each of several distinct buckets, so fewer
        // distinct names than the group size can never fill a group.
        if (mode == 0 && pool.size() < groupSize.intValue()) {
            return null;
        }
        // Buckets are ordered by descending average unit price, so both grouping modes draw from
        // the dearest names first.
        pool.sortBuckets();
        new ArrayList<Group>();
        int groupCount = groupSize.intValue();
        int setLimit = maxSets.intValue();
        // mode 1 fills groups across buckets, otherwise one unit is taken from each bucket
        ArrayList<Group> groups = mode != 0 ? pool.buildGroups(groupCount, setLimit) : pool.collectGroups(groupCount, setLimit);
        if (groups.size() == 0) {
            return null;
        }
        return assemble(rule, groups, netWeight, index, ticket, items);
    }


    /**
     * Units drawn in one takeFrom call: one Candidate per portion touched, and amount is the sum
     * of each portion's unit price times units taken, each product rounded to two places.
     */
    private static class Bundle2 {
        ArrayList<Candidate> items = null;
        private Decimal amount;

        public Bundle2(ArrayList<Candidate> items, Decimal amount) {
            this.items = items;
            this.amount = amount;
        }

        public ArrayList<Candidate> getItems() {
            return items;
        }

        public Decimal getAmount() {
            return amount;
        }

    }

    /**
     * Group keeps the given list by reference and does not copy it.
     */
    private static class Group {
        private List<Bundle2> bundles;

        Group(List<Bundle2> bundles2) {
            new ArrayList<Bundle2>();
            this.bundles = bundles2;
        }

    }

    /**
     * 保存Item分摊的金额
     */
    private static class Candidate {
        /**
         * Units taken from the portion, summed when candidates are merged; not a price.
         */
        private Decimal minimum = null;
        /**
         * The source portion's capacity, which is the item's full quantity.
         */
        private Decimal maximum = null;
        /**
         * Unit price times units, stored unrounded; getWeight rounds it.
         */
        private Decimal weight = null;
        private Decimal offset = Amounts.ZERO;
        /**
         * Null until it is set; getAdjusted then derives it from weight minus offset.
         */
        private Decimal adjusted = null;
        /**
         * Item id of the source portion; it matches samples and merges candidates across groups.
         */
        private int index;
        private UUID uuid;

        public Candidate(int index2, Decimal min, Decimal weight2, UUID uuid, Decimal max) {
            this.index = index2;
            this.minimum = min;
            this.weight = weight2;
            this.uuid = uuid;
            this.maximum = max;
        }

        /**
         * The copy gets the rounded offset and an explicit adjusted value, even when the original
         * derived it.
         */
        public Candidate copy() {
            Candidate copy = new Candidate(this.index, this.minimum, this.weight, this.uuid, this.maximum);
            copy.offset = getOffset();
            copy.adjusted = getAdjusted();
            return copy;
        }

        public Decimal getMaximum() {
            return maximum;
        }

        /**
         * Every read is rounded half-up to two places; e.g. weight 7.005 and offset 5.83 derive
         * 1.18.
         */
        public Decimal getAdjusted() {
            if (adjusted == null) {
                return this.weight.subtract(this.offset).roundHalfUp(2);
            } else {
                return adjusted.roundHalfUp(2);
            }
        }

        public int getIndex() {
            return this.index;
        }

        public Decimal getWeight() {
            return weight.roundHalfUp(2);
        }


        public Decimal getMinimum() {
            return minimum;
        }

        public Decimal getOffset() {
            return offset.roundHalfUp(2);
        }

        public void setAdjusted(Decimal adjustWeight) {
            this.adjusted = adjustWeight.roundHalfUp(2);
        }

        public void setMinimum(Decimal adjustWeight) {
            this.minimum = adjustWeight;
        }

        public void setOffset(Decimal offset2) {
            this.offset = offset2.roundHalfUp(2);
        }
    }

    /**
     * One item's units inside a bucket: size is the unit price, capacity is the item quantity, and
     * used grows with each takeFrom.
     */
    private static class Portion {
        private Decimal size = null;
        private Decimal used = Amounts.ZERO;
        private Decimal capacity;
        private int index;
        private UUID uuid;

        public Portion(Decimal singleWeight, Decimal totalWeight, int index, UUID uuid) {
            this.size = singleWeight;
            this.capacity = totalWeight;
            this.index = index;
            this.uuid = uuid;
        }

        public void addUsed(Decimal allocation) {
            this.used = this.used.add2(allocation);
        }

        public Decimal getRemaining() {
            return this.capacity.subtract(this.used);
        }
    }

    private static class Bucket {
        private String name = null;
        private ArrayList<Portion> portions = new ArrayList<Portion>();

        public Bucket(String name2) {
            this.name = name2;
        }


        /**
         * Units still free across every portion of this name.
         */
        public Decimal remainingTotal() {
            Decimal total = Amounts.ZERO;
            for (Portion portion : this.portions) {
                total = total.add2(portion.getRemaining());
            }
            return total;
        }

        /**
         * Mean unit price rounded to two places, or 0 for an empty bucket; sortBuckets orders the
         * buckets by it.
         */
        public Decimal averageSize() {
            Decimal sum = Amounts.ZERO;

            for (Portion portion : this.portions) {
                sum = sum.add2(portion.size);
            }

            if (this.portions.size() > 0) {
                return sum.divideHalfUp(Amounts.fromInt(this.portions.size()), 2);
            }

            return Amounts.ZERO;
        }

        /**
         * Takes up to toAllocate units from the portions in list order. E.g. remaining 1 and 3
         * with toAllocate 2 take one unit from each, at a cost of the two prices. Returns the
         * bundle once the full count is reached, a partial bundle when the bucket runs out after
         * taking some units, and null when nothing was taken.
         */
        public Bundle2 takeFrom(Decimal toAllocate) {
            Decimal allocated = Amounts.ZERO;
            Decimal cost = Amounts.ZERO;

            ArrayList<Candidate> contributions = new ArrayList<Candidate>();
            for (Portion sla : this.portions) {
                if (sla.getRemaining().isPositive()) {

                    Decimal use = sla.getRemaining().compareTo2(toAllocate) > 0 ? toAllocate : sla.getRemaining();


                    // Caps the take at what is still needed, so a later portion never pushes the
                    // total past toAllocate.
                    if (use.compareTo2(toAllocate.subtract(allocated)) > 0) {
                        use = toAllocate.subtract(allocated);
                    }
                    Decimal totalOf = use;

                    cost = cost.add2(sla.size.multiply(totalOf).roundHalfUp(2));

                    allocated = allocated.add2(totalOf);
                    sla.addUsed(use);
                    contributions.add(new Candidate(sla.index, totalOf, sla.size.multiply(totalOf), sla.uuid, sla.capacity));

                    if (allocated.compareTo2(toAllocate) == 0) {
                        if (contributions.size() > 0) {
                            return new Bundle2(contributions, cost);
                        }
                        return null;
                    }
                }
            }

            if (allocated.compareTo2(toAllocate) < 0 && allocated.isPositive()) {

                if (contributions.size() > 0) {
                    return new Bundle2(contributions, cost);
                }
            }
            return null;
        }

        public ArrayList<Portion> getPortions() {
            return this.portions;
        }

    }

    private static class Pool {
        private ArrayList<Bucket> buckets = new ArrayList<Bucket>();

        private Bucket findBucket(String name) {
            // 从已有的bucket中查找
            for (Bucket bucket : this.buckets) {
                if (bucket.name.compareTo(name) == 0) {
                    return bucket;
                }
            }
            return null;
        }

        /**
         * Creates the bucket on first use, appended in insertion order; sortBuckets reorders the
         * buckets afterwards.
         */
        public void add4(int id, String name, Decimal net, Decimal weight, Decimal capacity, UUID uuid) {
            Bucket bucket = findBucket(name);

            if (bucket == null) {
                bucket = new Bucket(name);
                this.buckets.add(bucket);
            }
            ;

            bucket.getPortions().add(new Portion(net, capacity, id, uuid));

        }

        /**
         * Lets a group span buckets: a bucket holding fewer free units than still needed gives
         * what it has, and the next bucket tops the group up. E.g. group size 3 with A:5 and B:4
         * units: A gives 3 (group 1) then 2, and B gives 1 to finish group 2, then 3 (group 3). A
         * final incomplete group is dropped.
         */
        public ArrayList<Group> buildGroups(int groupSize, int maxSets) {
            ArrayList<Group> groups = new ArrayList<Group>();
            ArrayList<Bundle2> partial = new ArrayList<Bundle2>();

            int total = 0;
            int built = 0;
            int toAllocate = 0;

            for (Bucket bucket : this.buckets) {

                // Carries over the shortfall of a group started in an earlier bucket.
                toAllocate = groupSize - total;

                while (bucket.remainingTotal().compareTo2(Amounts.ONE) >= 0) {

                    if (bucket.remainingTotal().compareTo2(Amounts.fromInt(toAllocate)) >= 0 && toAllocate > 0) {
                        Bundle2 picked = bucket.takeFrom(Amounts.fromInt(toAllocate));

                        total += toAllocate;
                        partial.add(picked);

                        if (total == groupSize) {
                            // partial is cleared and reused below, and Group keeps its list by
                            // reference, so the bundles are first copied into a new list.
                            ArrayList<Bundle2> bundleResult = new ArrayList<Bundle2>();
                            for (Bundle2 bundle2 : partial) {
                                bundleResult.add(bundle2);
                            }

                            // Once maxSets is reached, full groups are still drawn from the
                            // buckets but are not kept.
                            if (built < maxSets) {
                                groups.add(new Group(bundleResult));
                                built++;
                            }
                            partial.clear();
                            toAllocate = groupSize;
                            total = 0;
                        }
                    } else {
                        // When the bucket holds fewer units than needed, the chunk shrinks by one
                        // and is tried again; since at least one unit remains, it settles at a
                        // size the bucket can give.
                        toAllocate--;
                    }
                }
            }

            return groups;
        }

        /**
         * Each round takes one unit from each bucket in turn, skipping empty ones, until the group
         * is full; rounds stop when a round falls short or the cap is hit. E.g. group size 2 with
         * A:2, B:1, C:1 units gives groups A+B and A+C.
         */
        public ArrayList<Group> collectGroups(int groupSize, int maxSets) {

            ArrayList<Group> groups = new ArrayList<Group>();
            int built = 0;

            boolean run = true;
            while (run) {
                ArrayList<Bundle2> partial = new ArrayList<Bundle2>();

                for (int j = 0; j < this.buckets.size(); j++) {
                    // 1个元素的bundle
                    Bundle2 bundle = this.buckets.get(j).takeFrom(Amounts.ONE);
                    if (bundle == null) {
                        continue;
                    }
                    partial.add(bundle);

                    if (partial.size() == groupSize) {
                        break;
                    }
                }

                if (partial.size() == groupSize) {
                    if (built < maxSets) {
                        groups.add(new Group(partial));
                        built++;
                    } else {
                        run = false;
                    }
                } else {
                    run = false;
                }
            }

            return groups;
        }


        public int size() {
            return this.buckets.size();
        }


        public void sortBuckets() {
            Collections.sort(this.buckets, new Comparator<Bucket>() {
                @Override
                public int compare(Bucket o1, Bucket o2) {
                    Decimal compare1 = o1.averageSize();
                    Decimal compare2 = o2.averageSize();
                    // Comparing the second bucket against the first sorts them in descending
                    // order.
                    return compare2.compareTo2(compare1);
                }
            });
        }

    }

}
