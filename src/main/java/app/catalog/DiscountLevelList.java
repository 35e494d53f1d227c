/*
 * Holds the DiscountLevel objects read from a cursor and looks them up by level number. It also
 * offers a static step that creates ten default levels when the DiscountLevel table exists.
 */
package app.catalog;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.UdrException;
import app.ui.AppContext;
import decimal.Amounts;

public class DiscountLevelList extends EntityList<DiscountLevel> {
    public DiscountLevelList(final Cursor2 cursor) throws UdrException {
        // Each cursor row becomes one DiscountLevel, kept in cursor order.
        while (cursor.next()) {
            add(new DiscountLevel(cursor.current()));
        }
    }

    /** Ewentualne dodanie domyślnych stopni rabatowych. */
    public static void insertDefaults(final PosDatabase db) throws DatabaseException {
        float[] defaultRates;
        // The config chooses between two sets of ten rates: a preset set with levels 1 to 3 at 1,
        // 3 and 5 and level 10 at 99, or a set of all zeros.
        if (AppContext.getInstance().getConfig().usesPresetDiscounts()) {
            defaultRates = new float[]{1.0f, 3.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 99.0f};
        } else {
            defaultRates = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        }

        if (db.tableExists(PosDatabase.TableName.DiscountLevel)) {
            for (int i = 0; i < defaultRates.length; i++) {
                DiscountLevel discountLevel = new DiscountLevel();
                // Ids start at 1, so array index 0 becomes level 1 and index 9 becomes level 10.
                discountLevel.setId(i + 1);
                discountLevel.setDiscountRate(Amounts.fromDouble(defaultRates[i]));
                // Each level goes to countByCategory with true. It was made by the default
                // constructor, so it is active and has an empty name.
                db.countByCategory(discountLevel, true);
            }
        }
    }

    /**
     * Scans the list in order and returns the first level with that number, or null when none
     * matches.
     */
    public DiscountLevel findById(int number) {
        for (DiscountLevel pl : getItems()) {
            if (pl.getId() == number) {
                return pl;
            }
        }
        return null;
    }

}
