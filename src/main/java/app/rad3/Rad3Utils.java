package app.rad3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

import android.content.Context;

import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.protocol2.DeviceGroup;
import fiscal.protocol2.Event;
import fiscal.protocol2.EventList;
import fiscal.protocol2.EventRecord;
import fiscal.protocol2.PosDeviceInfo;
import fiscal.protocol2.RadEvents;
import fiscal.protocol2.RadIdRequest;
import fiscal.protocol2.ReceiptRequest;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Small helpers shared by the service's reply classes and the receipt builder: reading optional
 * text fields of a reply and turning the reply's number texts into amounts.
 */
public class Rad3Utils {

	/**
	 * The text under the key, or null when the reply leaves the key out or sends it as null.
	 */
	public static String optNullableString(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	/**
	 * The amount written in the text; a missing or unreadable text counts as zero.
	 */
	public static Decimal parseOrDefault(String value) {
		if (value == null) {
			return Amounts.ZERO;
		}
		try {
			return Amounts.parse(value);
		} catch (NumberFormatException e) {
			return Amounts.ZERO;
		}
	}

	/**
	 * The version of the RAD3 module shown on the About screen, as the service reports it; null
	 * (the row is then hidden) while no RAD3 engine runs or the service does not answer.
	 */
	public String fetchToken() {
		Rad3Engine engine = TAppAndroPos.getInstance().getRad3Service();
		if (engine == null) {
			return null;
		}
		try {
			return engine.readVersion().getVersion();
		} catch (Exception ex) {
			return null;
		}
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	// ---- the engine's session (token files in its data folder) ----

	/** The session token that registration returned, in the engine's data folder. */
	private static final String TOKEN_FILE = "rad3.token";
	/** The session key that registration returned, beside the token. */
	private static final String KEY_FILE = "rad3.key";

	/**
	 * The device id (MCUID) the engine sends as radId/mcuid: 24 hex digits, the first 12 bytes of the
	 * SHA-1 of the POS number, the location id and the POS id, so the same register at the same
	 * location always gets the same id.
	 */
	public static String buildProductCode(String posNumber, String locationId, int posId) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] hash = md.digest((nullToEmpty(posNumber) + ";" + nullToEmpty(locationId) + ";" + posId)
					.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++) {
				sb.append(String.format("%02X", hash[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The saved session token, or "" before the device was registered. */
	public static String readToken(String dataDir) {
		return readFile(new File(dataDir, TOKEN_FILE));
	}

	/** The saved session key, or "" before the device was registered. */
	public static String readDecryptedKey(String dataDir) {
		return readFile(new File(dataDir, KEY_FILE));
	}

	/** Saves the session token and key that registration returned (a null one is saved empty). */
	public static void saveTokens(String dataDir, String token, String key) throws IOException {
		File dir = new File(dataDir);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Nie można utworzyć katalogu " + dataDir);
		}
		writeFile(new File(dir, TOKEN_FILE), token);
		writeFile(new File(dir, KEY_FILE), key);
	}

	/**
	 * Deletes the saved session (the service menu's RAD3 reset): the engine starts unregistered
	 * until the device is registered again. The folder is the one the RAD3 settings give the engine.
	 */
	public static void clearTokens(Context context, AppLogger logger) {
		String dataDir = StringUtils.normalizePath(context.getFilesDir().getAbsolutePath() + "/data/");
		for (String name : new String[] { TOKEN_FILE, KEY_FILE }) {
			File f = new File(dataDir, name);
			if (f.exists() && !f.delete()) {
				logger.log(Level.WARNING, "Nie można usunąć pliku " + f.getPath());
			}
		}
		logger.log(Level.INFO, "Usunięto tokeny RAD3");
	}

	private static String readFile(File f) {
		if (!f.isFile()) {
			return "";
		}
		try {
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException ex) {
			return "";
		}
	}

	private static void writeFile(File f, String value) throws IOException {
		java.nio.file.Files.write(f.toPath(), nullToEmpty(value).getBytes(StandardCharsets.UTF_8));
	}

	// ---- the engine's requests ----

	/**
	 * The diagnostics request: the location (register number) with this device: its id, program
	 * version, last receipt id, the terminal's unique number and model.
	 */
	public static DeviceGroup buildRequest(String registerNumber, String deviceId, Rad3Engine engine) {
		PosDeviceInfo device = new PosDeviceInfo();
		device.setMcuid(deviceId);
		TAppAndroPos app = TAppAndroPos.getInstance();
		device.setPosVersion(app.getVersion().format());
		String last = "";
		try {
			last = Integer.toString(app.getDatabase2().findMaxReceiptId(PosDatabase.DocumentType.dtReceipt, null));
		} catch (Exception ex) {
			// the request goes without the number
		}
		device.setLastReceiptNumber(last);
		device.setUniqueNumber(engine.getDisplayAddress());
		device.setModel(engine.getModelName());

		DeviceGroup group = new DeviceGroup();
		group.setId(registerNumber);
		group.setDevice(device);
		return group;
	}

	/** The request that names only this device (fetching its events). */
	public static RadIdRequest buildSimpleRequest(String deviceId) {
		RadIdRequest request = new RadIdRequest();
		request.setRadId(deviceId);
		return request;
	}

	/** The confirmation of fetched events: their ids. */
	public static EventList buildDocumentList(List<Event> events) {
		List<EventRecord> records = new ArrayList<>();
		for (Event e : events) {
			EventRecord r = new EventRecord();
			r.setEventId(e.getEventId());
			records.add(r);
		}
		EventList list = new EventList();
		list.setEvents(records);
		return list;
	}

	/**
	 * The results of fetched events. The program carries out no cloud event, so each one is answered
	 * as not done.
	 */
	public static RadEvents buildResponse(String deviceId, List<Event> events) {
		List<EventRecord> records = new ArrayList<>();
		for (Event e : events) {
			EventRecord r = new EventRecord();
			r.setEventId(e.getEventId());
			r.setEventType(e.getName());
			r.setSuccess("false");
			r.setResult("Nieobsługiwane zdarzenie");
			records.add(r);
		}
		RadEvents response = new RadEvents();
		response.setRadId(deviceId);
		response.setEvents(records);
		return response;
	}

	/** The connection test: an empty receipt of this device sent for calculation. */
	public static ReceiptRequest buildTestRequest(String deviceId, String terminalNumber) {
		ReceiptRequest request = new ReceiptRequest();
		request.setRadId(deviceId);
		request.setTerminalUniqueNumber(terminalNumber);
		request.setReceiptDetails(new ArrayList<>());
		return request;
	}
}
