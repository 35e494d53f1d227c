/*
 * Groups callback interfaces for a printer: a coupon print queue, a holder of one ItemInfo, a
 * labeled source that both the queue and the holder extend, a batch handler taking three
 * RuleOutcomes arrays, and an item handler taking a PromoRules.PromoAmountHandler. The outer
 * interface exposes one accessor for each of these.
 */
package app.loyalty;

import coupon.Coupon;

public interface PrinterCallbacks {
    public interface PrintQueue extends LabeledSource {
        Coupon getHead();

        void addAll(Coupon[] coupons);
        void removeAll(Coupon[] coupons);
        void add(Coupon coupon);

        Coupon[] getEntries();
        Coupon[] getPending();
    }

    public interface PrinterItemHolder extends LabeledSource {
        void setItem(ItemInfo itemInfo);

        ItemInfo getItem();
    }

    public interface LabeledSource {
        void setLabel(String label);

        boolean isLabeled();
    }

    public interface BatchHandler {
        void handleBatch(RuleOutcomes[] keys, RuleOutcomes[] similarKeys, RuleOutcomes[] alternativeTakeupKeys);
    }

    public interface ItemHandler {
        void handle(PromoRules.PromoAmountHandler handler);
    }

    public PrinterItemHolder getHolder();
    public PrintQueue getQueue();
    public LabeledSource getLabeledSource();
    public ItemHandler getItemHandler();
    public BatchHandler getBatchHandler();
}
