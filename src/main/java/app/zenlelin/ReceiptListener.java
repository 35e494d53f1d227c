package app.zenlelin;

import item.CompletionInfo;

/**
 * Callback otrzymujący powiadomienia o zdarzeniach z kuchni.
 */
public interface ReceiptListener {

    /**
     * Used to detect duplicates on register and to find the listener on removal; compared with
     * equals.
     */
    String getId();

    /**
     * Wywoływany po odebraniu statusu zlecenia z kuchni.
     * @param info informacje o dokumencie
     */
    void deliver(CompletionInfo info);
}
