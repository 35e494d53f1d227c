/*
 * Loads every barcode format from a cursor and finds one by exact external id or by asking each
 * format whether a code is valid; both return the first match or null.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class ProductCatalog extends EntityList<BarcodeFormat> {

    public ProductCatalog(Cursor2 Cursor2) throws UdrException {
        while (Cursor2.next())
            add(new BarcodeFormat(Cursor2.current()));
    }

    public BarcodeFormat findByCode(String upc) {
        for (BarcodeFormat x : getItems())
            if (upc.equals(x.getExternalId()))
                return x;
        return null;
    }

    public BarcodeFormat findByAlias(String upc) {
        for (BarcodeFormat x : getItems())
            if (x.isValid(upc))
                return x;
        return null;
    }
}
