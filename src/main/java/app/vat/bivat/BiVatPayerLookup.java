/*
 * Lookup service created by BiVatPayerService. Both its document lookup and its client lookup
 * return null for any input, so callers never get a result from it.
 */
package app.vat.bivat;

import app.client.lookup.ClientData;
import app.client.lookup.LookupService;
import app.client.lookup.PayerDetails;

class BiVatPayerLookup implements LookupService {
    private final BiVatPayerService owner;
    BiVatPayerLookup(BiVatPayerService owner) { this.owner = owner; }
    @Override public PayerDetails findDocument(String number) {
        return null;
    }

    @Override public ClientData findClient(String nip) {
        return null;
    }
}
