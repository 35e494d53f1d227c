/*
 * Collects `Operator` entries, one per cursor row, and finds one by external id, operator id,
 * id-card code, login name or number through linear scans.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class CustomerList extends EntityList<Operator> {
    /**
     * Consumes the cursor to its end in the constructor; any read error propagates as
     * `UdrException`.
     */
    public CustomerList(Cursor2 cursor) throws UdrException {
        while (cursor.next()) {
            add(new Operator(cursor.current()));
        }
    }

    /**
     * Matches on the external id, not a name field; a null argument throws.
     */
    public Operator findByName(String name) {
        for (Operator item : getItems()) {
            if (name.equals(item.getExternalId())) {
                return item;
            }
        }
        return null;
    }

    public Operator findById(int id) {
        for (Operator item : getItems()) {
            if (item.getOperatorId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each finder returns the first match in list order, or null when none matches.
     */
    public Operator findByCode(String code) {
        for (Operator item : getItems()) {
            if (item.getIdCardCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    public Operator findByShortName(String shortName) {
        for (Operator item : getItems()) {
            if (item.getLoginName().equals(shortName)) {
                return item;
            }
        }
        return null;
    }

    public Operator findByNumber(int operatorNo) {
        for (Operator item : getItems()) {
            if (item.getNumber() == operatorNo) {
                return item;
            }
        }
        return null;
    }
}
