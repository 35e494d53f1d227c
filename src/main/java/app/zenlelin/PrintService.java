/*
 * Defines a print service that manages printer configuration, documents and receipt listeners,
 * plus enums for print scope, receipt mode and target printer.
 */
package app.zenlelin;

import decimal.Decimal;
import item.CompletionInfo;
import item.Item;

import java.util.List;

public interface PrintService {

    enum PrintScope {
        PrintConfigured,
        PrintAll
    }

    enum ReceiptMode {
        disabled,
        ReceiptSave,
        ReceiptFreeze,
        ReceiptSaveAndFreeze,
        OnlyKitchenButton;

        /**
         * Compares against the given modes by identity, and a null array gives false. So
         * ReceiptSave.isAnyOf(ReceiptFreeze, ReceiptSave) is true and ReceiptSave.isAnyOf() is
         * false.
         */
        public boolean isAnyOf(ReceiptMode... values) {
            if (values == null) {
                return false;
            }
            for (ReceiptMode value : values) {
                if (this == value) {
                    return true;
                }
            }
            return false;
        }
    }

    enum PrinterTarget {
        Internal,
        TextPrinter,
        InternalAndText
    }

    void addListener(ReceiptListener listener);

    List<CompletionInfo> getDocuments();

    void dispose();

    ReceiptMode getReceiptMode();

    void removeDocument(String name);

    List<PrintOutcome> getPrinters();

    void setPrinterDevice(Decimal device);

    void setPrinterConfig(PrintJob printJob);

    Item createDocument(Decimal count);

    void removeListener(ReceiptListener listener);
}
