package app.dialogs2;

/**
 * Receives the index (the receipt id) chosen in a list: the frozen-receipts panel of the sale
 * screen (receipts.ReceiptListFragment) tells the sale screen which receipt to restore.
 */
public interface IndexCallback {

    void onIndexSelected(int index);
}
