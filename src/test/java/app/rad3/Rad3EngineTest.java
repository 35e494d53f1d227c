/*
 * Exercises the RAD3 engine with no reachable server. Each test builds an engine on a fresh
 * temporary data folder. Failed calls raise ServiceException with a message and record the failure
 * in the engine status, while lookups only return null.
 */
package app.rad3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.trifft.service.ServiceException;
import device2.DeviceTypeDetector;
import fiscal.protocol2.AuthResponse;
import io.printer.connection.Loggers;

/**
 * The RAD3 engine against the cloud API stand-in (no M-Platform server): its own error paths.
 */
public class Rad3EngineTest {

	/**
	 * TemporaryFolder gives each test an empty data directory, so no token or session saved by one
	 * test reaches another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Rad3Engine newEngine(File dataDir) {
		return new Rad3Engine(Loggers.createConsole(), "1", "", "12345678", dataDir.getPath(),
				"http://127.0.0.1:8080", 1, DeviceTypeDetector.DeviceType.K17_Next);
	}

	@Test
	public void failedConnectionTestIsReportedAndKeptInTheStatus() throws Exception {
		Rad3Engine engine = newEngine(tmp.newFolder("data"));
		assertTrue(engine.getStatus().isOk());
		try {
			engine.testConnection();
			fail("no server: the test must fail");
		} catch (ServiceException e) {
			assertEquals("Błąd komunikacji: no M-Platform server", e.getMessage());
		}
		assertFalse(engine.getStatus().isOk());
		// The failure stays in the status after the call, prefixed with the operation's name and
		// with the cause in brackets.
		assertEquals("Obsługa testu komunikacji [no M-Platform server]", engine.getStatus().getMessage());
	}

	@Test
	public void lookupsNeverThrowAndLeaveTheStatus() throws Exception {
		Rad3Engine engine = newEngine(tmp.newFolder("data"));
		// Lookups swallow the connection failure: they return null and the status stays OK.
		assertNull(engine.checkRegularPrice("5900000000001"));
		assertNull(engine.findCardByPhone("600100200"));
		assertTrue(engine.getStatus().isOk());
	}

	@Test
	public void failedRegistrationKeepsTheEngineUnregistered() throws Exception {
		File dir = tmp.newFolder("data");
		Rad3Engine engine = newEngine(dir);
		try {
			engine.registerDevice("");
			fail("no server: registration must fail");
		} catch (ServiceException e) {
			assertEquals("Błąd komunikacji: no M-Platform server", e.getMessage());
		}
		// an empty location id falls back to the register number given to the engine
		assertEquals("12345678", engine.getRegisterNumber());
		assertEquals("Obsługa rejestracji [no M-Platform server]", engine.getStatus().getMessage());
		// no session was saved: the display address falls back to the service address, the
		// device id is the 24-hex-digit MCUID the service menu accepts
		assertEquals("1", engine.getDisplayAddress());
		assertTrue(engine.getDeviceId().matches("[0-9A-F]{24}"));
		// readToken gives an empty string when nothing was saved in the data directory.
		assertEquals("", Rad3Utils.readToken(dir.getPath() + File.separator));
	}

	@Test
	public void registrationReplyWithoutLocationDataGivesItsToken() throws Exception {
		// A reply holding only token and crypto_key still parses; the location fields are simply
		// absent.
		AuthResponse reply = new AuthResponse(new JSONObject("{\"token\":\"T-1\",\"crypto_key\":\"K-1\"}"));

		assertEquals("T-1", reply.getToken());
		assertEquals("K-1", reply.getCryptoKey());
	}
}
