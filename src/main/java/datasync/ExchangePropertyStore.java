/*
 * Keeps data-exchange properties as key-value rows in the POS database under the group
 * "DataExchangeProperties", and wraps any failure in ExchangeException with the original message
 * and cause.
 */
package datasync;

import app.db.DatabaseException;
import app.db.PosDatabase;

public class ExchangePropertyStore implements ImportListener {

    private PosDatabase store;
    
    public ExchangePropertyStore(PosDatabase db) {
        this.store = db;
    }

    @Override
    public String getProperty(String property) throws ExchangeException {
        try {
            String result = store.readKeyValue("DataExchangeProperties", property);
            // A missing key is stored as an empty string and "" is returned, so this path never
            // yields null; a failing write arrives wrapped twice, once by setProperty and again by
            // the catch below.
            if (result == null) {
                result = "";
                setProperty(property, result);
            }
            return result;
        } catch (Exception ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setProperty(String property, String value) throws ExchangeException {
        try {
            store.writeTriple("DataExchangeProperties", property, value);
        } catch (Exception ex) {
            throw new ExchangeException(ex.getMessage(), ex);
        }
    }    
    
}
