package app.serial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AppContext;

/**
 * Registration against the licence server's stand-in (stubs/licence-server, which refuses every
 * request): the device stays unregistered and gets no serial parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRefusedTest {

    private Process server;
    private int port;

    @Before
    public void startStandIn() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The stub runs as a single source file through the java launcher of the JVM running the
        // tests.
        File stub = new File("stubs/licence-server/LicenceServerStub.java");
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                stub.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
        // the stand-in prints one line once it listens
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(String.valueOf(line), line != null && line.contains(String.valueOf(port)));
        AppContext.getSettings().writeString("Registration", "Server", "127.0.0.1;" + port);
        AppContext.getSettings().flush();
    }

    @After
    public void stopStandIn() {
        // server stays null if startup failed before the process was created.
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void refusedRegistrationLeavesDeviceUnregistered() {
        SerialRegistration registration = AppContext.getInstance().getDeviceInfoStore();
        registration.init(AppContext.getAppContext(), "AndroPos", "Galnolix");

        assertFalse(registration.registerElzab(null, false));
        registration.updateRegistrationState();
        assertFalse(registration.isRegistered());
        assertTrue(registration.fetchSerialParams() == null);
    }
}
