/*
 * Checks checkKsefConfig against the KSeFKonfig triples in the database. It is false on a fresh
 * start and true with Srodowisko 1 and an address. It is false when Srodowisko is 0 or when Adres
 * is empty.
 */
package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * KSeF counts as set up (invoice dialogs offer validation and sending) only when the KSeF
 * configuration the store server sends names an environment and the proxy address.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosKsefConfigTest {

    private static TAppAndroPos started() {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        return app;
    }

    @Test
    public void demoEnvironmentWithAddressIsSetUp() {
        TAppAndroPos app = started();
        // A freshly started app has no KSeF triples yet, so the check is false.
        assertFalse(app.checkKsefConfig());

        app.getDatabase().writeTriple("KSeFKonfig", "Srodowisko", "1");
        app.getDatabase().writeTriple("KSeFKonfig", "Adres", "127.0.0.1");
        assertTrue(app.checkKsefConfig());
    }

    @Test
    public void environmentOffOrNoAddressIsNotSetUp() {
        TAppAndroPos app = started();
        app.getDatabase().writeTriple("KSeFKonfig", "Adres", "127.0.0.1");
        // Srodowisko 0 keeps the check false even though an address is present.
        app.getDatabase().writeTriple("KSeFKonfig", "Srodowisko", "0");
        assertFalse(app.checkKsefConfig());

        // A nonzero environment is not enough on its own: the empty address written next makes the
        // check false.
        app.getDatabase().writeTriple("KSeFKonfig", "Srodowisko", "2");
        app.getDatabase().writeTriple("KSeFKonfig", "Adres", "");
        assertFalse(app.checkKsefConfig());
    }
}
