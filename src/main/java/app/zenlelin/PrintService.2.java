package app.zenlelin;

import decimal.Decimal;
import item.CompletionInfo;
import item.Item;

import java.util.List;

public interface PrintService {
    enum PrinterTarget {
        Internal
    }

    enum ReceiptMode {
        disabled;

        /**
         * Returns true when this mode equals any given candidate. With no arguments it is always
         * false.
         */
        public boolean isAnyOf(ReceiptMode... modes) {
            for (ReceiptMode candidate : modes) {
                if (this == candidate) return true;
            }
            return false;
        }
    }

    enum PrintScope {
        PrintConfigured,
    }

    void setPrinterDevice(Decimal n);

    void setPrinterConfig(PrintJob item);

    void addListener(ReceiptListener listener);

    List<CompletionInfo> getDocuments();

    void dispose();

    ReceiptMode getReceiptMode();

    void removeDocument(String key);

    List<PrintOutcome> getPrinters();

    Item createDocument(Decimal id);

    void removeListener(ReceiptListener listener);
}
