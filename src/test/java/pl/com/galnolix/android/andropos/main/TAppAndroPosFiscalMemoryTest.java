/*
 * Checks how getFiscalMemory chooses its reader from the FiscalPrinter Port setting. A TCP port
 * gives a BASIC reader that asks the module for its unique number, while an empty port gives a
 * SPOOF reader and an empty number. The port is written and flushed after start-up and before
 * getFiscalMemory is first called.
 */
package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.ui.AppContext;
import fiscal.FiscalPrinter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.FiscalModuleStandIn;

/**
 * The e-copy / protected-memory screens read the fiscal module through TAppAndroPos.getFiscalMemory():
 * a reader over the port of the FiscalPrinter settings, BASIC (e-copy) for a printer that is not online.
 */
@RunWith(RobolectricTestRunner.class)
public class TAppAndroPosFiscalMemoryTest {

    private static TAppAndroPos started() {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        return app;
    }

    @Test
    public void readsTheUniqueNumberOverThePrintersPort() throws Exception {
        try (FiscalModuleStandIn module = new FiscalModuleStandIn(42)) {
            TAppAndroPos app = started();
            // The module's address starts with Port:. Swapping that for TCPIP: gives the
            // TYPE:address form that StringPortInfo reads as a TCP port.
            AppContext.getSettings().writeString("FiscalPrinter", "Port", module.getAddress().replace("Port:", "TCPIP:"));
            AppContext.getSettings().flush();

            FiscalPrinter reader = app.getFiscalMemory();
            try {
                assertEquals(FiscalPrinter.ConnectionMode.BASIC, reader.getDriver());
                assertEquals("ABC12345678", app.getUniqueNumber());
                // getUniqueNumber sent the module exactly this text as its first frame.
                assertEquals("1$i", module.getFrames().get(0));
                // A second call returns the same reader object, so the open connection is reused
                // rather than opened again.
                assertSame(reader, app.getFiscalMemory());
            } finally {
                // Closed in finally so the port is released even when an assertion fails.
                reader.closeConnection();
            }
        }
    }

    @Test
    public void withoutAPortNothingIsReadFromADevice() throws Exception {
        TAppAndroPos app = started();
        AppContext.getSettings().writeString("FiscalPrinter", "Port", "");
        AppContext.getSettings().flush();

        assertEquals(FiscalPrinter.ConnectionMode.SPOOF, app.getFiscalMemory().getDriver());
        assertEquals("", app.getUniqueNumber());
    }
}
