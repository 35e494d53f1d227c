/*
 * Adapts the client to the lookup-service interface. findClient normalizes the tax number, queries
 * the shared client and returns only successful results. findDocument always returns null.
 */
package solvoria;

import java.util.logging.Level;

import app.client.lookup.ClientData;
import app.client.lookup.LookupService;
import app.client.lookup.PayerDetails;

import fiscal.text.StringUtils;

class SolvoriaSession implements LookupService {

    private final SolvoriaDataService owner;

    SolvoriaSession(SolvoriaDataService owner) {
        this.owner = owner;
    }

    @Override
    public ClientData findClient(String NIP) {
        SolvoriaResult maybe = owner.client.findByNip(StringUtils.normalize(NIP, StringUtils.DEFAULT_MODE));
        if (maybe != null) {
            owner.logger.log(Level.FINEST, maybe.toString());
            // Error results are logged at FINEST like successes and then dropped. Callers
            // therefore get null for error statuses, timeouts and failures alike.
            if (maybe.isError()) maybe = null;
        }
        return maybe;
    }

    @Override
    public PayerDetails findDocument(String voucher) {
        return null;
    }
}
