/*
 * Reads one order printer's settings from a PrefsStore once, in the constructor, and exposes them
 * through getters. All fields are final, so a changed preference takes effect only in a newly
 * built instance. Settings come from the OrderPrinters section plus two Kitchen flags. The kitchen
 * server list, however, is loaded from the application's shared preferences rather than from the
 * given store. status is always 0 and forced is always false.
 */
package app.zenlelin;

import android.util.SparseArray;

import app.ui.AppContext;
import app.ui.PrefsStore;
import fiscal.text.StringUtils;

public class OrderPrinterConfig {
    private final int status;
    private final int printerNo;
    private final int copies;
    private final PrintService.PrintScope printProducts;
    private final int index;
    private final PrintService.PrinterTarget deviceType;
    private final PrintService.ReceiptMode printMethod;
    private final String name;
    private final boolean printAll;
    private final boolean kitchenActive;
    private final boolean orderNoWithPosNo;
    private final SparseArray<PrinterEndpoint> printers;
    private final boolean forced;
    private final boolean printOnlyChanges;

    public OrderPrinterConfig(PrefsStore idx, int iterated, boolean printAll, String name) {
        status = 0;
        index = iterated;
        // The printer number uses 10 both as the stored default and as the parse fallback.
        this.printerNo = StringUtils.parseIntOrDefault(idx.readStringOr("OrderPrinters", "InternalPrinterNo", "10"), 10);
        String printerCopies = idx.readStringOr("OrderPrinters", "OrderCopies", "1");
        copies = StringUtils.parseIntOrDefault(printerCopies, 1);
        String printMethodRaw = idx.readStringOr("OrderPrinters", "PrintMethod", "disabled");
        String deviceTypeRaw = idx.readStringOr("OrderPrinters", "DeviceType", "Internal");
        String printProductsRaw = idx.readStringOr("OrderPrinters", "PrintProducts", "PrintConfigured");
        // Enum.valueOf needs an exact constant name and throws IllegalArgumentException otherwise,
        // so a misspelled stored value makes construction fail. The defaults disabled, Internal
        // and PrintConfigured pass through the same valueOf.
        deviceType = PrintService.PrinterTarget.valueOf(deviceTypeRaw);
        printMethod = PrintService.ReceiptMode.valueOf(printMethodRaw);
        printProducts = PrintService.PrintScope.valueOf(printProductsRaw);
        this.printAll = printAll;
        printOnlyChanges = idx.readBooleanOr("OrderPrinters", "PrintOnlyChanges", false);
        orderNoWithPosNo = idx.readBooleanOr("OrderPrinters", "OrderNoWithPosNo", false);
        // Kitchen printing counts as active when either of the two kitchen flags is set.
        this.kitchenActive = idx.readBooleanOr("Kitchen", "kitchenActive", false)
                || idx.readBooleanOr("Kitchen", "kitchenFiscalActive", false);
        forced = false;
        // Without an active kitchen, the endpoint list is an empty SparseArray, never null.
        printers = kitchenActive ? KitchenServerConfig.loadKitchenServers(AppContext.getInstance().getSharedPreferences()) : new SparseArray<>();
        this.name = name;
    }
    int getInternalPrinterNo() {
        return printerNo;
    }
    SparseArray<PrinterEndpoint> getPrinters() {
        return printers;
    }

    public int getStatus() {
        return status;
    }

    int getCopies() {
        return copies;
    }


    public int getIndex() {
        return index;
    }

    public PrintService.ReceiptMode getPrintMethod() {
        return printMethod;
    }

    PrintService.PrinterTarget getDeviceType() {
        return deviceType;
    }

    PrintService.PrintScope getPrintProducts() {
        return printProducts;
    }

    public String getName() {
        return name;
    }

    boolean isPrintAll() {
        return printAll;
    }

    boolean isKitchenActive() {
        return this.kitchenActive;
    }

    boolean isOrderNoWithPosNo() {
        return orderNoWithPosNo;
    }

    boolean isForced() {
        return forced;
    }

    boolean isPrintOnlyChanges() {
        return printOnlyChanges;
    }
}
