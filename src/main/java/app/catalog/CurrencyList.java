/*
 * Loads every currency row from a cursor into Currency2 objects. It offers linear lookups by
 * external id, by numeric id and for the default currency, each returning the first match in load
 * order or null.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CurrencyList extends EntityList<Currency2> {
    public final boolean withActive;
    public final boolean withDefault;

    public CurrencyList(Cursor2 currencies, boolean withActive, boolean withDefault) throws UdrException {
        this.withActive = withActive;
        this.withDefault = withDefault;
        while (currencies.next()) {
            this.add(new Currency2(currencies.current()));
        }
    }

    public Currency2 findByExternalId(String currencyName) {
        for (Currency2 c : this.getItems()) {
            if (currencyName.equals(c.getExternalId())) {
                return c;
            }
        }
        return null;
    }

    public Currency2 findById(int currencyId) {
        for (Currency2 c : this.getItems()) {
            if (c.getCurrencyId() == currencyId) {
                return c;
            }
        }
        return null;
    }

    /**
     * Requires both flags, so a currency marked default but inactive is skipped; if several
     * qualify, the earliest loaded one wins.
     */
    public Currency2 findDefault() {
        for (Currency2 c : this.getItems()) {
            if (c.isDefault() && c.isActive()) {
                return c;
            }
        }
        return null;
    }
}
