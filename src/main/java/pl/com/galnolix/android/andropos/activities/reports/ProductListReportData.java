/*
 * Turns a product query cursor into an in-memory list of printable rows and serves them to a print
 * template. The constructor loads VAT rates and unit names, then converts every cursor row into
 * text fields with a running number, and closes the cursor. formatValue reads rows by sizeIndex.
 * The extended flag chooses whether the plain or the extended table and header receive rows.
 * Failed lookups print a "-" marker.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.database.Cursor;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.List;

import app.catalog.OperatorList;
import app.catalog.ProductType;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;

import fiscal.text.StringUtils;

import app.db.DatabaseException;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.print.template.TemplateContext;

public class ProductListReportData implements TemplateContext {

    /**
     * The values are converted to text at load time, so template calls never touch the closed
     * cursor.
     */
    private class ProductRow {
        private int	id;
        private String name;
        private String	barcode;
        private String	price;
        private String	stockAmount;
        private String vatLetter;
        private String unitName;
    }

    private VatRateList vatRates;
    /**
     * Filled from getUnitNames. unitName looks ids up in it and treats null as a failed load.
     */
    private OperatorList units;

    private final String	placeholder = "-";
    /**
     * Returned whenever a VAT or unit lookup cannot produce text.
     */
    private final String	emptyMarker = "-";
    private boolean extended;

    private List<ProductRow> products = null;

    public ProductListReportData(Cursor cursor, boolean extended) {
        super();

        try {
            this.vatRates = TAppAndroPos.getInstance().getDatabase2().getVatRates(true, true, true);
            this.units = TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true);

        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        this.extended = extended;

        products = new ArrayList<ProductRow>();

        // The column indexes are resolved by name once, before the loop. The query must supply all
        // seven columns.
        int	cName = cursor.getColumnIndex("Name");
        int	cPrice1 = cursor.getColumnIndex("Price1");
        int cProductType = cursor.getColumnIndex("ProductType");
        int	cStockAmount = cursor.getColumnIndex("StockAmount");
        int	cBarcode = cursor.getColumnIndex("Barcode_DefaultBarcode");
        int cVatRateId = cursor.getColumnIndex("VatRateId");
        int cUnitNameId = cursor.getColumnIndex("UnitNameId");

        // wypełnij dane do wiersza i przejdź dalej...
        if (cursor.moveToFirst()) {
            // The running number starts at 1 and does not come from the database, so the third row
            // gets 3.
            for (int id = 1; ; id++) {

                final ProductRow prod = new ProductRow();

                prod.id = id;
                prod.name = cursor.getString(cName);
                prod.barcode = cursor.getString(cBarcode);
                final Decimal price = Amounts.parse(cursor.getString(cPrice1));

                // A product type code that is not numeric is parsed as -1. The matched type gets
                // an empty price cell, and every other type gets two decimals.
                ProductType productType = ProductType.fromCode(StringUtils.parseInt((cursor.getString(cProductType)),-1));
                prod.price = productType == ProductType.v06_MELVILIX ? "" : price.format("0.00");

                prod.stockAmount = cursor.getString(cStockAmount);
                prod.vatLetter = vatLetter(cursor.getInt(cVatRateId));
                prod.unitName = unitName(cursor.getInt(cUnitNameId));

                products.add(prod);

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        // The constructor closes the cursor, so callers must not use it afterwards.
        cursor.close();
    }

    @Override
    public boolean isKnown(String varName) {
        return true;
    }

    @Override
    public String resolveValue(String source, String varName) {

        if ( varName.equals("uf_TotalProducts") ) {
            return Integer.toString(this.products.size());
        }

        // variable not handled by this report
        return '%' + varName;
    }

    @Override
    public String formatValue(String source, int sizeIndex, int elementIndex, String varName) {

        if ( varName.equals("uf_Id") )
            return Integer.toString(this.products.get(sizeIndex).id);

        if ( varName.equals("uf_Name") )
            return this.products.get(sizeIndex).name;

        if ( varName.equals("uf_Barcode") )
            return this.products.get(sizeIndex).barcode;

        if ( varName.equals("uf_Price") )
            return this.products.get(sizeIndex).price;

        if ( varName.equals("uf_StockAmount") )
            return this.products.get(sizeIndex).stockAmount;

        if ( varName.equals("uf_VATLetter") )
            return this.products.get(sizeIndex).vatLetter;

        if ( varName.equals("uf_UnitName") )
            return this.products.get(sizeIndex).unitName;

        if ( varName.equals("uf_TotalProducts") ) {
            return Integer.toString(this.products.size());
        }

        // variable not handled by this report
        return '%' + varName;
    }

    @Override
    public int measureWidth(String varName) {

        return 1;
    }

    @Override
    public int measureHeight(String varName) {

        if ( varName.equals("ds_General") )
            return 1;

        // The extended flag gives rows to exactly one of each header and table pair. For example,
        // 40 products without extended gives ds_ProductTable 40 rows and ds_ProductTableExtended
        // 0.
        if ( varName.equals("ds_ProductTableHeader") ) {
            if (this.extended) return 0;
            else return 1;
        }

        if ( varName.equals("ds_ProductTable") ) {
            if (this.extended) return 0;
            else return this.products.size();
        }

        if ( varName.equals("ds_ProductTableHeaderExtended") ) {
            if (this.extended) return 1;
            else return 0;
        }

        if ( varName.equals("ds_ProductTableExtended") ) {
            if (this.extended) return this.products.size();
            else return 0;
        }

        if ( varName.equals("ds_ProductTableSummary") )
            return 1;

        // variable not handled by this report
        return 1;
    }

    /**
     * Returns the marker when the unit list failed to load or has no entry for the id. Otherwise
     * it returns getName4 of the found unit.
     */
    private String unitName(int unitAlias) {

        if ( this.units==null )
            return emptyMarker;

        final UnitName	unit = this.units.findById(unitAlias);
        if ( unit!=null )
            return unit.getName4();

        return emptyMarker;
    }

    /**
     * The lookup is two steps, first the rate by id and then its letter from the list. A miss at
     * either step returns the marker.
     */
    private String vatLetter(int vatRateId) {

        if ( this.vatRates==null )
            return emptyMarker;

        final VatRate vatRate = this.vatRates.getByVatRateId(vatRateId);
        if ( vatRate!=null ) {
            final Character ch = this.vatRates.getLetter(vatRate);
            if ( ch!=null )
                return Character.toString(ch);
        }

        return emptyMarker;
    }
}
