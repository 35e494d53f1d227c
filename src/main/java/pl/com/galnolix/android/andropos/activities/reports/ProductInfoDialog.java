/*
 * Builds the label/value rows in a static helper before the SubtotalsDialog constructor runs, so
 * the table is fixed when the dialog is made. Both constructors produce the same rows and differ
 * only in the Context that supplies the label strings.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.db.PosDatabase;
import app.receipt3.ParamEntry;
import app.ui.AppContext;
import app.ui.PrefsStore;

import pl.com.galnolix.android.andropos.R;

/**
 * The product information table (sale screen, product list "details"): name, codes, price, VAT
 * rate, unit, group and the stock and sales figures of the product, as label/value rows.
 */
public class ProductInfoDialog extends SubtotalsDialog {

    /** Opened from the sale screen (the settings are not read: every row is shown). */
    public ProductInfoDialog(PosDatabase db, Product product, PrefsStore settings, String title) {
        // The application context supplies the label strings here.
        super(describe(db, product, AppContext.getAppContext()), title);
    }

    /** Opened from the product list. */
    public ProductInfoDialog(PosDatabase db, Product product, Context context, String title) {
        super(describe(db, product, context), title);
    }

    private static List<ParamEntry> describe(PosDatabase db, Product product, Context context) {
        List<ParamEntry> rows = new ArrayList<>();
        // With no product, the dialog opens with no rows.
        if (product == null) {
            return rows;
        }
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_name), product.getName()));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_barcode), product.getBarcode()));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_index), product.getIndeks()));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_price), product.getPrice().format("0.00")));
        // These start empty so the three rows are still added when a lookup fails.
        String vat = "", unit = "", group = "";
        try {
            // The three lookups share one try, so a failure in an earlier lookup leaves the later
            // ones blank as well. A missing VAT rate, unit or group also leaves its value empty.
            VatRate rate = db.getVatRates(true, true, false).getByVatRateId(product.getVatRateId());
            vat = rate == null ? "" : rate.toString();
            UnitName unitName = db.getUnitNames(true, true, false).findById(product.getUnitNameId());
            unit = unitName == null ? "" : unitName.getName4();
            ProductGroup productGroup = db.getProductGroupTree(true, false, true, true, false).findById(product.getGroupId());
            group = productGroup == null ? "" : productGroup.getName();
        } catch (Exception ex) {
            // Failure is only logged; the table still opens.
            AppContext.getLogger().logWithCause(java.util.logging.Level.WARNING, ex.getMessage(), ex);
        }
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_vat), vat));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_unit), unit));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_group), group));
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_stock), product.getStockAmount().formatWithDigits(3)));
        // Amount and value share one row, as "amount / value".
        rows.add(new ParamEntry(context.getString(R.string.dlg_productinfo_sold), product.getSoldAmount().formatWithDigits(3)
                + " / " + product.getSoldValue().format("0.00")));
        // The rows appear in the order they were added: name, barcode, index, price, VAT, unit,
        // group, stock, sold.
        return rows;
    }
}
