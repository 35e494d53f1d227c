/*
 * Implements PrinterCallbacks by giving each getter one fixed holder object, created with this
 * instance, so a value a caller stores through a holder can be read back later through the same
 * getter. Each holder keeps only the last value passed to it, because its setters and add-style
 * methods overwrite rather than accumulate. When a batch of rule outcomes arrives, ItemBlocks also
 * splits each of its groups into partly used and failed outcomes.
 */
package app.receipt;

import app.loyalty.ItemInfo;
import app.loyalty.PrinterCallbacks;
import app.loyalty.PromoRules;
import app.loyalty.RuleOutcomes;
import coupon.Coupon;

import java.util.ArrayList;

public class ReceiptBlocks implements PrinterCallbacks {
    /**
     * The label source and the queue are separate instances, so a label set through
     * getLabeledSource does not affect getQueue().isLabeled().
     */
    TextBlock text = new TextBlock();
    TagBlock tags = new TagBlock();
    CardBlock card = new CardBlock();
    NoticeBlock notice = new NoticeBlock();
    BatchHandler items = new ItemBlocks();

    @Override
    public PrintQueue getQueue() {
        return tags;
    }

    @Override
    public LabeledSource getLabeledSource() {
        return text;
    }

    @Override
    public ItemHandler getItemHandler() {
        return notice;
    }

    @Override
    public BatchHandler getBatchHandler() {
        return items;
    }

    @Override
    public CardBlock getHolder() {
        return card;
    }

    /**
     * Inherits setLabel from TextBlock, but its isLabeled override ignores that text and checks
     * only the coupon fields.
     */
    class TagBlock extends TextBlock implements PrintQueue {
        private Coupon tag = null;
        private Coupon[] tagList = new Coupon[0];
        private Coupon[] altTagList = new Coupon[0];

        @Override
        public boolean isLabeled() {
            // True when a head coupon is set or either array is non-empty; for example, after
            // addAll with two coupons it is true even with no head.
            return tag != null || tagList.length > 0 || altTagList.length > 0;
        }

        @Override
        public Coupon getHead() {
            return tag;
        }

        @Override
        public void addAll(Coupon[] tagList) {
            // Stores the caller's array itself and replaces any earlier one, so later changes to
            // that array show through getPending.
            this.tagList = tagList;
        }

        @Override
        public void removeAll(Coupon[] altTagList) {
            // Stores the given array rather than removing anything; getEntries returns it.
            this.altTagList = altTagList;
        }

        @Override
        public void add(Coupon tag) {
            // Sets the single head coupon, overwriting the previous one; getHead returns it.
            this.tag = tag;
        }

        @Override
        public Coupon[] getEntries() {
            return altTagList;
        }

        @Override
        public Coupon[] getPending() {
            return tagList;
        }
    }

    class CardBlock extends TextBlock implements PrinterItemHolder {
        public ItemInfo card = null;

        @Override
        public void setItem(ItemInfo item) {
            this.card = item;
        }

        @Override
        public ItemInfo getItem() {
            return card;
        }
    }

    class TextBlock implements LabeledSource {
        String text = null;

        @Override
        public void setLabel(String desc) {
            this.text = desc;
        }

        @Override
        public boolean isLabeled() {
            return text != null;
        }
    }

    class NoticeBlock implements ItemHandler {
        private PromoRules.PromoAmountHandler notice = null;

        @Override
        public void handle(PromoRules.PromoAmountHandler data) {
            // Keeps only the most recent handler passed in.
            this.notice = data;
        }
    }

    class ItemBlocks implements BatchHandler {
        private RuleOutcomes[] firstGroup = new RuleOutcomes[0];
        private RuleOutcomes[] firstNotFullUsed = new RuleOutcomes[0];
        private RuleOutcomes[] firstFailed = new RuleOutcomes[0];
        private RuleOutcomes[] secondGroup = new RuleOutcomes[0];
        private RuleOutcomes[] secondNotFullUsed = new RuleOutcomes[0];
        private RuleOutcomes[] secondFailed = new RuleOutcomes[0];
        private RuleOutcomes[] thirdGroup = new RuleOutcomes[0];
        private RuleOutcomes[] thirdNotFullUsed = new RuleOutcomes[0];
        private RuleOutcomes[] thirdFailed = new RuleOutcomes[0];

        // Każdą grupę dzieli na wyniki częściowo wykorzystane i pozostałe wyniki różne od OK.
        @Override
        public void handleBatch(RuleOutcomes[] part1, RuleOutcomes[] part2, RuleOutcomes[] part3) {
            // Keeps the original groups, including their OK outcomes, alongside the derived arrays
            // below.
            this.firstGroup = part1;
            this.secondGroup = part2;
            this.thirdGroup = part3;

            ArrayList<RuleOutcomes> partlyUsed = new ArrayList<>();
            ArrayList<RuleOutcomes> errors = new ArrayList<>();
            for (RuleOutcomes x : firstGroup) {
                // OK outcomes are skipped, OK_NOT_FULL_USED goes to the partly used list, and
                // every other status counts as failed. For statuses [OK, OK_NOT_FULL_USED, X], the
                // group yields one partly used entry and one failed entry.
                if (x.getStatus() != RuleOutcomes.Outcome.OK) {
                    if (x.getStatus() == RuleOutcomes.Outcome.OK_NOT_FULL_USED) {
                        partlyUsed.add(x);
                    } else {
                        errors.add(x);
                    }
                }
            }
            firstNotFullUsed = partlyUsed.toArray(new RuleOutcomes[partlyUsed.size()]);
            firstFailed = errors.toArray(new RuleOutcomes[errors.size()]);

            // Fresh lists are needed because the previous ones were already copied into the first
            // group's arrays; reusing them would mix the groups.
            partlyUsed = new ArrayList<>();
            errors = new ArrayList<>();
            for (RuleOutcomes x : secondGroup) {
                if (x.getStatus() != RuleOutcomes.Outcome.OK) {
                    if (x.getStatus() == RuleOutcomes.Outcome.OK_NOT_FULL_USED) {
                        partlyUsed.add(x);
                    } else {
                        errors.add(x);
                    }
                }
            }
            secondNotFullUsed = partlyUsed.toArray(new RuleOutcomes[partlyUsed.size()]);
            secondFailed = errors.toArray(new RuleOutcomes[errors.size()]);

            partlyUsed = new ArrayList<>();
            errors = new ArrayList<>();
            for (RuleOutcomes x : thirdGroup) {
                if (x.getStatus() != RuleOutcomes.Outcome.OK) {
                    if (x.getStatus() == RuleOutcomes.Outcome.OK_NOT_FULL_USED) {
                        partlyUsed.add(x);
                    } else {
                        errors.add(x);
                    }
                }
            }
            thirdNotFullUsed = partlyUsed.toArray(new RuleOutcomes[partlyUsed.size()]);
            thirdFailed = errors.toArray(new RuleOutcomes[errors.size()]);
        }
    }
}
