/*
 * Callbacks a kitchen MQTT broker fires for receipt-list refresh messages and for parsed
 * order-status messages.
 */
package app.zenlelin;

import item.CompletionInfo;

public interface KitchenEventListener {

    void onRefreshReceiptList();

    void onRefreshReceiptListOnlyBonownik();

    void onKitchenStatus(CompletionInfo.CompletionState state, String description);
}
