/*
 * Loads product packages from a cursor, one per row, and can copy those of a given link type into
 * a new list.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class ProductList extends EntityList<ProductPackage> {
    public ProductList() {
    }

    public ProductList(Cursor2 c) throws UdrException {
        for (; c.next(); add(new ProductPackage(c.current())))
            ;
    }

    public ProductList filterByKind(ProductPackage.PackageLinkType klass) {
        ProductList result = new ProductList();
        for (ProductPackage record : getItems()) {
            // Compares link types with ==, and only the new list is filled, so this list is left
            // unchanged.
            if (record.getLinkType() == klass)
                result.add(record);
        }
        return result;
    }

    public java.util.List<ProductPackage> getPackages() {
        return getItems();
    }
}
