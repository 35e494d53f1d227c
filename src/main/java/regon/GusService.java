/*
 * Builds the RegonClient used for GUS lookups from stored preferences and hands out GusLookup
 * instances that share it. The API key comes from the GUS_Token preference or, when that is empty,
 * from a built-in key chosen by vendor.
 */
package regon;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import app.client.lookup.ClientLookupException;
import app.client.lookup.LookupService;
import app.client.lookup.ServiceProvider;
import app.report.PrefStore;
import xml.PayloadCodec;

public class GusService implements ServiceProvider {

    /**
     * Shared by every GusLookup from this service, so lookups through one instance share its
     * session id.
     */
    final RegonClient client;
    final PrefStore prefs;
    final AppLogger configuration;

    public GusService(final PrefStore pPrefs, final AppLogger pSettings, final PayloadCodec fxFactory, final ServiceProvider.VendorType vendor) throws ClientLookupException {
        prefs = pPrefs;
        configuration = Loggers.createPrefixed("BIG", pSettings);
        final String token = pPrefs.readStringOr("GUS_Token", "");
        String currentToken = token;
        // without a stored token use the vendor's key
        if (token.isEmpty()) {
            // Vendors other than the two listed keep the empty token.
            switch (vendor) {
                case Aldelin:
                    currentToken = "<GUS_API_KEY_2>";
                    break;
                case Galnolix:
                    currentToken = "<GUS_API_KEY_1>";
                    break;
                default:
                    break;
            }
        }
        // An empty GUS_Url lets RegonClient fall back to its built-in endpoint; the three empty
        // strings are the pfx path, password and alias.
        client = new RegonClient(pPrefs.readStringOr("GUS_Url", ""), 8000, 15000, "", "", "", Loggers.createPrefixed("BIG", pSettings), currentToken, fxFactory);
    }

    @Override
    public LookupService getLookupService() {
        // Each call returns a new GusLookup around this same service and client.
        return new GusLookup(this);
    }

    @Override
    public String getId() {
        return "GUS";
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getName() {
        return "TBIGusService";
    }
}
