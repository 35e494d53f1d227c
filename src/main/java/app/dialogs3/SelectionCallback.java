/*
 * A Runnable holding the package chosen by PackageSelector, which sets it, possibly to null,
 * before calling run().
 */
package app.dialogs3;

import app.catalog.ProductPackage;

public abstract class SelectionCallback implements Runnable {

    private ProductPackage selected = null;

    public ProductPackage getSelected() {
        return selected;
    }

    public void setSelected(ProductPackage selected) {
        this.selected = selected;
    }
}
