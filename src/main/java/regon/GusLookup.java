/*
 * Performs one client lookup by NIP against the GUS register: log in, search, fetch the matching
 * full report, log out. For a natural person (type "F") it first fetches the person report and
 * passes it into the activity report chosen by silosId; for a legal entity ("P") it fetches the
 * legal-entity report directly. Any other type, an unmapped silosId or an empty search yields
 * null.
 */
package regon;

import app.client.lookup.ClientData;
import app.client.lookup.ClientLookupException;
import app.client.lookup.LookupService;
import app.client.lookup.PayerDetails;
import regon.RegonClient.ReportType;
import fiscal.text.StringUtils;

import java.util.logging.Level;

class GusLookup implements LookupService {

    private final GusService service;

    GusLookup(final GusService svc) {
        this.service = svc;
    }

    @Override
    public ClientData findClient(final String nip) throws ClientLookupException {

        // Opens a session; its id is stored in the shared RegonClient and sent with every
        // following call until logout.
        service.client.login();

        // search by nip
        final String numericNip = StringUtils.retainChars(nip, StringUtils.ALLOWED_CHARS);
        final SearchResult searchResult = service.client.searchByNip(numericNip);

        ClientData cd = null;

        if (searchResult != null) {
            ReportType reportType = null;
            ClientData guidingCriteria = null;
            if (searchResult.type.equals("F")) {
                // May be null when the person report is empty; the activity report then leaves NIP
                // and names unset.
                guidingCriteria = service.client.getFullReport(searchResult.regon, ReportType.PublDaneRaportFizycznaOsoba, null);
                // silosId values outside 1 to 4, including the -1 fallback from SearchResult,
                // leave reportType null, so cd stays null.
                switch (searchResult.silosId) {
                    case 1:
                        reportType = ReportType.PublDaneRaportDzialalnoscFizycznejSolvoria;
                        break;
                    case 2:
                        reportType = ReportType.PublDaneRaportDzialalnoscFizycznejRolnicza;
                        break;
                    case 3:
                        reportType = ReportType.PublDaneRaportDzialalnoscFizycznejPozostala;
                        break;
                    case 4:
                        reportType = ReportType.PublDaneRaportDzialalnoscFizycznejWKrupgn;
                        break;
                }
            } else if (searchResult.type.equals("P")) {
                reportType = ReportType.PublDaneRaportPrawna;
            }

            if (reportType != null) {
                cd = service.client.getFullReport(searchResult.regon, reportType, guidingCriteria);
            }
        }

        // Reached on every normally returning path, including the not-found ones.
        service.client.logout();

        if (cd !=null) service.configuration.log(Level.FINEST, cd.toString());
        return cd;
    }

    @Override
    public PayerDetails findDocument(final String transactionId) {
        // Always returns null.
        return null;
    }
}
