/*
 * A product list, either empty or built from every cursor row with the database passed to each
 * Product.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.UdrException;

public class ProductItemList extends EntityList<Product> {

    public ProductItemList() {
        super();
    }

    public ProductItemList(Cursor2 cursor, PosDatabase database) throws UdrException  {
        super();
        while (cursor.next())
            add(new Product(cursor.current(), database));       
    }
}
