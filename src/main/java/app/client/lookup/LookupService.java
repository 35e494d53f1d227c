package app.client.lookup;

/**
 * One lookup of a company register: the company data by its NIP (GUS, SOLVORIA) or the VAT-payer
 * status of a NIP (KAS). A service that has no answer of a kind returns null.
 */
public interface LookupService {

    ClientData findClient(String nip) throws ClientLookupException;

    PayerDetails findDocument(String nip) throws ClientLookupException;
}
