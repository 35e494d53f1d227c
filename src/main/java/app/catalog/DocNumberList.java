/*
 * Holds document-number records, built either from every row of a cursor read as a local row, or
 * by asking the application's database for the full set.
 */
package app.catalog;

import app.db.DatabaseException;
import app.db.result.Cursor2;
import app.ui.AppContext;

public class DocNumberList extends EntityList<DocNumberRecord> {

    public DocNumberList(final Cursor2 cursor) throws Exception {
        while (cursor.next()) {
            this.add(new DocNumberRecord(cursor.current(), false));
        }
    }

    public static DocNumberList loadAll() throws DatabaseException {
        return AppContext.getInstance().getDatabase().getPosNumberFormats();
    }
}
