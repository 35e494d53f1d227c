/*
 * Stands in as a PrintService that does nothing: setters, listener calls, removals and dispose
 * ignore their input, createDocument returns null, and the receipt mode is disabled. getPrinters
 * and getDocuments return a new empty list on each call, so callers can iterate without null
 * checks.
 */
package app.zenlelin;

import item.CompletionInfo;
import item.Item;

import java.util.ArrayList;
import java.util.List;

import decimal.Decimal;

class EmptyDocumentListener implements PrintService {

    @Override
    public void setPrinterDevice(Decimal deviceId) {

    }

    @Override
    public void setPrinterConfig(PrintJob config) {

    }

    @Override
    public Item createDocument(Decimal receiptId) {
        return null;
    }

    @Override
    public ReceiptMode getReceiptMode() {
        return ReceiptMode.disabled;
    }

    @Override
    public void removeDocument(String receiptId) {

    }

    @Override
    public void addListener(ReceiptListener listener) {

    }

    @Override
    public void removeListener(ReceiptListener listener) {

    }

    @Override
    public List<PrintOutcome> getPrinters() {
        return new ArrayList<>();
    }

    @Override
    public List<CompletionInfo> getDocuments() {
        return new ArrayList<>();
    }

    @Override
    public void dispose() {

    }
}
