/*
 * Loads receipts for export. Three filters are applied: active documents only, receipt type only,
 * and the export-state filter. Matching ids are listed, and each document is loaded with the POS
 * number from the "Basic" settings section, which defaults to 1.
 */
package pl.com.galnolix.receiptexport;

import java.util.ArrayList;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.receipt.Receipt;
import app.ui.AppContext;
import fiscal.text.StringUtils;

class ReceiptLoader {

    /**
     * Loads at most {@code limit} receipts matching the export filters.
     *
     * @param limit maximum number of receipts
     * @return the loaded receipts, or null on a database error
     */
    static ArrayList<Receipt> loadReceipts(int limit) {

        ArrayList<Receipt> result = new ArrayList<>();

        // The filters are rebuilt on every call.
        final Filter[] FILTERS = buildReceiptFilters();

        try {
            ArrayList<Integer> receiptIds = AppContext.getServices().getDatabase().listReceiptIds(FILTERS);
            // A missing or non-numeric PosNo falls back to 1.
            int posNo = StringUtils.parseIntOrDefault(
                    AppContext.getServices().getSection("Basic")
                            .getString("PosNo", "1"), 1);
            for (int receiptId : receiptIds) {
                // The loop walks every id but loads only the first limit; for example, 50 ids with
                // a limit of 20 load the first 20 in list order.
                if (result.size() < limit) {
                    result.add(AppContext.getServices().getDatabase().getDocumentAt(receiptId, posNo));
                }
            }
        } catch (DatabaseException e) {
            ExportService.getLogger("TRIFFT").log(Level.SEVERE, "B\u0142\u0105d odczytu paragonu z bazy (Trifft).");
            return null;
        }

        return result;
    }

    static Filter[] buildReceiptFilters() {
        return new Filter[] {
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt),
                DocumentFilter.ofTrifftExported()
        };
    }
}
