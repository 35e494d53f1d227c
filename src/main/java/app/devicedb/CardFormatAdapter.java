/*
 * Implements the customer-service lookup by delegating to a card format list: setListener stores
 * the list, and openCard queries it and returns the matching format itself as the card data
 * source.
 */
package app.devicedb;

import app.catalog.CardFormatList;
import app.catalog.CustomerCardFormat;
import app.customer.CardDataSource;
import app.customer.CustomerException;
import app.customer.CustomerService;

/**
 * Resolves a card number to its card format.
 */
public class CardFormatAdapter implements CustomerService {

    private CardFormatList base = null;

    @Override
    public void setListener(CardFormatList db) {
        base = db;
    }

    @Override
    public CardDataSource openCard(String number) throws CustomerException {
        // setListener must run first; while base is still null this call throws
        // NullPointerException.
        CustomerCardFormat format = base.findByCardNumber(number);
        if (format == null)
            throw new CustomerException("Niepoprawny format karty!");

        return format;
    }

}
