/*
 * Builds a list of Store objects from every row of a cursor, and findByCode returns the first
 * store whose external id equals the given text, or null.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CodeList extends EntityList<Store> {

    public CodeList(Cursor2 stores) throws UdrException {
        while (stores.next()) {
            this.add(new Store(stores.current()));
        }
    }

    public Store findByCode(String name) {
        for (Store s : this.getItems()) {
            if (name.equals(s.getExternalId())) {
                return s;
            }
        }
        return null;
    }
}
