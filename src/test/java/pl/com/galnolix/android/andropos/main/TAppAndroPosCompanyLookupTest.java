/*
 * Exercises the client lookup returned by getClientSearch against local test servers
 * (GusRegonStub, SolvoriaStub, KasRegisterStub). A NIP found in GUS becomes a Customer, a NIP GUS
 * has no data for is looked up in the second service once Serwis_SOLVORIA is on, and findDocument
 * returns the KAS VAT-payer status or the service's error. Each test starts the app, then writes
 * the server's URL and key into the ImportKontr preferences and commits them before it calls
 * getClientSearch.
 */
package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.catalog.Customer;
import app.ui.PrefsNamespace;
import app.client.lookup.ClientData;
import app.client.lookup.ClientSearch;
import app.vat.KasResponse;
import stubs.lookup.GusRegonStub;
import stubs.lookup.KasRegisterStub;
import stubs.lookup.SolvoriaStub;

/**
 * The customer list's and the invoice dialog's NIP lookups (TAppAndroPos.getClientSearch): company
 * data from the GUS REGON register (then SOLVORIA when switched on) becomes a new customer; the
 * VAT-payer check reads the KAS register. Each service is a stand-in on 127.0.0.1 named by its
 * ImportKontr setting.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosCompanyLookupTest {

    /**
     * Shared start-up: a one-day-old installation, the same age the trial start test uses, and a
     * full initModules run, so the preferences and database exist before a test writes settings.
     */
    private static TAppAndroPos started() {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        return app;
    }

    @Test
    public void gusLegalEntityBecomesNewCustomer() throws Exception {
        // try-with-resources closes the server even when an assertion fails. The key given here is
        // the same one written to GUS_Token below.
        try (GusRegonStub gus = new GusRegonStub("test-key")) {
            gus.addLegalEntity("5260250274", "00033150100000", "PRZEDSIĘBIORSTWO TESTOWE SPÓŁKA Z O.O.", "MAZOWIECKIE",
                    "Warszawa", "Śródmieście", "Warszawa", "Warszawa", "00950", "ul. Testowa", "12", "3");
            TAppAndroPos app = started();
            PrefsNamespace prefs = app.getPrefs("ImportKontr");
            prefs.putString("GUS_Url", gus.getUrl());
            prefs.putString("GUS_Token", "test-key");
            prefs.commit();

            ClientSearch search = app.getClientSearch();
            // The NIP goes in with dashes, and the customer's NIP comes back as the ten digits, so
            // the lookup accepts the dashed form.
            ClientData data = search.findClient("526-025-02-74", null);
            Customer customer = new Customer(data);

            assertEquals("PRZEDSIĘBIORSTWO TESTOWE SPÓŁKA Z O.O.", customer.getName());
            assertEquals("5260250274", customer.getNip());
            // The register holds the postal code as 00950, and the lookup gives it back as 00-950.
            assertEquals("00-950", customer.getPostalCode());
            assertEquals("Warszawa", customer.getTown());
            assertEquals("ul. Testowa", customer.getStreet());
            assertEquals("12", customer.getHouse());
            assertEquals("3", customer.getApartmentNo());
            assertEquals("MAZOWIECKIE", customer.getVoivodeship());
            // The REGON is read from ClientData, not from the Customer built from it.
            assertEquals("00033150100000", data.getRegon());

            // an unknown NIP: no data, no error (the dialog then opens blank with the NIP)
            assertNull(search.findClient("1111111111", null));
        }
    }

    @Test
    public void gusWithoutDataFallsBackToSolvoriaWhenSwitchedOn() throws Exception {
        // The JVM-wide default HTTPS socket factory is saved here and restored in finally. The
        // test replaces it, and without the restore the change would carry over into later tests.
        SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (GusRegonStub gus = new GusRegonStub("test-key");
             SolvoriaStub solvoria = new SolvoriaStub("sol-token")) {
            solvoria.addCompany("7770001234", "123456785", "Usługi Testowe Jan Kowalski", "AKTYWNY", "Jan", "Kowalski",
                    "Poznań", "60-001", "Długa", "5", "");
            // Set before the app starts and the lookup runs, so the HTTPS connection to the second
            // service picks up the factory from getTrustingSocketFactory.
            HttpsURLConnection.setDefaultSSLSocketFactory(solvoria.getTrustingSocketFactory());
            TAppAndroPos app = started();
            PrefsNamespace prefs = app.getPrefs("ImportKontr");
            prefs.putString("GUS_Url", gus.getUrl());
            prefs.putString("GUS_Token", "test-key");
            // Serwis_SOLVORIA switches the fallback on; its token and URL follow.
            prefs.putBoolean("Serwis_SOLVORIA", true);
            prefs.putString("SOLVORIA_Token", "sol-token");
            prefs.putString("SOLVORIA_Url", solvoria.getUrl());
            prefs.commit();

            ClientData data = app.getClientSearch().findClient("7770001234", null);
            Customer customer = new Customer(data);

            // GUS was asked exactly once and has no entry for this NIP, which is what sends the
            // search on to the second service.
            assertEquals(1, gus.getSearchCount());
            assertEquals("Usługi Testowe Jan Kowalski", customer.getName());
            assertEquals("7770001234", customer.getNip());
            assertEquals("Poznań", customer.getTown());
            assertEquals("60-001", customer.getPostalCode());
            assertEquals("Długa", customer.getStreet());
            assertEquals("5", customer.getHouse());
            // First and last name exist only on ClientData.
            assertEquals("Jan", data.getFirstName());
            assertEquals("Kowalski", data.getLastName());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        }
    }

    @Test
    public void kasRegisterGivesVatStatusAndAccountsOrTheServiceError() throws Exception {
        // This server takes no key; only KAS_Url is set.
        try (KasRegisterStub kas = new KasRegisterStub()) {
            kas.addPayer("5260250274", "PRZEDSIĘBIORSTWO TESTOWE", "Czynny", "12109010140000071219812874");
            TAppAndroPos app = started();
            PrefsNamespace prefs = app.getPrefs("ImportKontr");
            prefs.putString("KAS_Url", kas.getUrl());
            prefs.commit();
            ClientSearch search = app.getClientSearch();

            // The result of findDocument is cast to KasResponse. The dashed NIP is accepted here
            // too.
            KasResponse payer = (KasResponse) search.findDocument("526-025-02-74", null);
            assertFalse(payer.hasError());
            assertEquals(KasResponse.VatStatus.Czynny, payer.getVatStatus());
            // The first account listed is the one given to addPayer.
            assertEquals("12109010140000071219812874", payer.getAccountNumbers().get(0));

            // An eight-digit NIP does not throw. It comes back as a KasResponse carrying the
            // service's error, whose message contains the code WL-113.
            KasResponse wrong = (KasResponse) search.findDocument("52602502", null);
            assertTrue(wrong.hasError());
            assertTrue(wrong.getErrorMessage().contains("WL-113"));
        }
    }
}
