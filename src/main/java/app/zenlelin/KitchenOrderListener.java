/*
 * Passes broker events to KitchenBrokerManager. Both refresh callbacks do nothing, and each status
 * becomes a CompletionRecord, with 0 and an empty string as fixed extra arguments, that is passed
 * to publish.
 */
package app.zenlelin;

import item.CompletionInfo;
import item.CompletionRecord;

class KitchenOrderListener implements KitchenEventListener {

    private final KitchenBrokerManager manager;

    KitchenOrderListener(KitchenBrokerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRefreshReceiptList() {
    }

    @Override
    public void onRefreshReceiptListOnlyBonownik() {
    }

    @Override
    public void onKitchenStatus(CompletionInfo.CompletionState state, String description) {
        CompletionRecord record = new CompletionRecord(state, 0, description, "");
        manager.publish(record);
    }
}
