package app.serial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.application.AlertService;

/**
 * Registration (serialization) state of this device, kept in the serial store (SQLite file "db"),
 * and the client of the registration server.
 *
 * A device counts as registered when the store holds its serial number ("SerialNo" in table
 * Serial) and the checksum of the protected entries matches this device. Only the registration
 * server writes those entries; a refusal leaves the device unregistered, and the program then runs
 * on its trial period, counted from the first install.
 *
 * The server is reached over TCP at setting Registration/Server ("host;port"); it answers one line
 * per request, "OK;..." or a refusal.
 */
public class SerialRegistration
{
  private static final String DEFAULT_SERVER = "127.0.0.1;5200";
  private static final int TIMEOUT_MS = 5000;
  /** 2100-01-01: a licence without an end date. */
  private static final long NO_END_MILLIS = 4102444800000L;

  private final AppLogger logger;
  private final AlertService alerts;
  private SerialStore store = null;
  private Context storeContext = null;
  private String baseTag = "";
  private String vendorTag = "";
  private volatile boolean registered = false;

  public SerialRegistration(AppLogger logger, AlertService alerts) {
    this.logger = logger;
    this.alerts = alerts;
  }

  /**
   * Opens the serial store for this program (the tags name the program and its vendor); without
   * a context, the application's.
   */
  public synchronized void init(Context context, String baseTag, String vendorTag) {
    this.baseTag = baseTag == null ? "" : baseTag;
    this.vendorTag = vendorTag == null ? "" : vendorTag;
    if (store == null) {
      store = new SerialStore(context != null ? context.getApplicationContext() : AppContext.getAppContext());
    }
  }

  /** The store of the application now running (a fresh start opens it anew). */
  private synchronized SerialStore store() {
    Context current = AppContext.getAppContext();
    if (store == null || storeContext != current) {
      store = new SerialStore(current);
      storeContext = current;
    }
    return store;
  }

  /** Re-reads the registration state from the store. */
  public void updateRegistrationState() {
    boolean state = false;
    try {
      SerialStore s = store();
      state = s.loadRecord(SerialStore.SerialTable.Serial, "SerialNo") != null
           && s.verifyChecksum(SerialStore.SerialTable.Serial, readDeviceId(AppContext.getAppContext()));
    } catch (Throwable ex) {
      logger.logWithCause(Level.SEVERE, "Błąd odczytu stanu rejestracji", ex);
    }
    registered = state;
  }

  public boolean isRegistered() {
    return registered;
  }

  /**
   * A bought module: an entry of that name stands in one of the serial tables whose protected
   * entries' checksum matches this device.
   */
  public boolean isAnySerialValid(String name) {
    try {
      SerialStore s = store();
      String deviceId = readDeviceId(AppContext.getAppContext());
      for (SerialStore.SerialTable table : SerialStore.SerialTable.values()) {
        if (s.loadRecord(table, name) != null && s.verifyChecksum(table, deviceId))
          return true;
      }
    } catch (Throwable ex) {
      logger.logWithCause(Level.SEVERE, "Błąd odczytu magazynu numerów seryjnych", ex);
    }
    return false;
  }

  /** The entry of that name in the table, or null. */
  public SerialStore.SerialRecord findSerial(SerialStore.SerialTable table, String name) {
    try {
      return store().loadRecord(table, name);
    } catch (Throwable ex) {
      logger.logWithCause(Level.SEVERE, "Błąd odczytu magazynu numerów seryjnych", ex);
      return null;
    }
  }

  /**
   * End of the licence: for a registered device the demo-expiry date written at registration
   * (none means no end); otherwise the end of the trial, trialDays after the package was first
   * installed.
   */
  public CalendarDate getExpiryDate(Context context, String packageName, int trialDays) {
    if (registered) {
      SerialStore.SerialRecord rec = findSerial(SerialStore.SerialTable.Serial, "DataExpDemo");
      if (rec == null || rec.getExpirationDate() == null) {
        return DateUtils.fromMillis(NO_END_MILLIS);
      }
      return rec.getExpirationDate();
    }
    long installed;
    try {
      installed = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
    } catch (PackageManager.NameNotFoundException ex) {
      installed = System.currentTimeMillis();
    }
    return DateUtils.fromMillis(installed + trialDays * 86400000L);
  }

  /**
   * Asks the registration server to register this device (terminals whose maker registers them).
   * True only when the server accepted; its entries then stand in the store.
   */
  public boolean registerElzab(Activity activity, boolean showErrors) {
    String answer = request("REGISTER", readDeviceId(AppContext.getAppContext()));
    boolean ok = answer != null && answer.startsWith("OK");
    if (!ok) {
      logger.log(Level.WARNING, "Rejestracja urządzenia odrzucona: " + answer);
      if (showErrors && activity != null && alerts != null) {
        alerts.showErrorDialog(activity, "Rejestracja", "Serwer rejestracji odrzucił rejestrację urządzenia.");
      }
    }
    return ok;
  }

  /**
   * The start screen's Register button: asks the server on a worker thread; a refusal is shown
   * on the activity, an acceptance takes effect at the next start.
   */
  public void register(final Activity activity) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (registerElzab(activity, true)) {
          updateRegistrationState();
        }
      }
    }, "Registration").start();
  }

  /** Reports this installation (device, program, registration state) to the server. */
  public void sendSerializationData(Activity activity) {
    String answer = request("SERIALIZATION", readDeviceId(AppContext.getAppContext())
        + ";" + baseTag + ";" + vendorTag + ";" + (registered ? "1" : "0"));
    if (answer == null || !answer.startsWith("OK")) {
      logger.log(Level.INFO, "Dane serializacji nie zostały przyjęte: " + answer);
    }
  }

  /**
   * Asks the server for this device's serial parameters (subscription dates and the like).
   * The answer "OK;name=value;name=value..." gives the entries; null when the server refuses or
   * cannot be reached.
   */
  public String[][] fetchSerialParams() {
    String answer = request("SERIALPARAMS", readDeviceId(AppContext.getAppContext()));
    if (answer == null || !answer.startsWith("OK")) {
      logger.log(Level.INFO, "Parametry serializacji nie zostały pobrane: " + answer);
      return null;
    }
    String[] parts = answer.split(";");
    String[][] entries = new String[parts.length - 1][];
    for (int i = 1; i < parts.length; ++i) {
      int eq = parts[i].indexOf('=');
      entries[i - 1] = eq < 0
          ? new String[] { parts[i], "" }
          : new String[] { parts[i].substring(0, eq), parts[i].substring(eq + 1) };
    }
    return entries;
  }

  /** Keeps the serial parameters in the store's table (the table is written anew). */
  public void storeSerialParams(SerialStore.SerialTable table, String[][] entries) {
    SerialStore s = store();
    s.recreateTable(table);
    for (String[] entry : entries) {
      s.insertEntry(table, entry[0], entry[1], "RalteDex", "true");
    }
    s.storeChecksum(table, readDeviceId(AppContext.getAppContext()));
    updateRegistrationState();
  }

  /**
   * Keeps the serialization parameters a store server sent (ParametrySerializacji: one row per
   * parameter, its first field the name, its second the value) in the cloud table, as
   * storeSerialParams does for the registration server's answer.
   */
  public void applyTable(app.db.result.Table table) {
    String[][] entries = new String[table.getCount()][];
    for (int i = 0; i < entries.length; ++i) {
      java.util.Iterator<app.db.result.Struct.Field2> fields = ((app.db.result.Struct) table.getRow(i)).fields();
      Object name = fields.hasNext() ? fields.next().getValue() : null;
      Object value = fields.hasNext() ? fields.next().getValue() : null;
      entries[i] = new String[] { String.valueOf(name), value == null ? "" : String.valueOf(value) };
    }
    storeSerialParams(SerialStore.SerialTable.SerialCloud, entries);
  }

  /** One request line to the server; its answer line, or null when it cannot be reached. */
  private String request(String command, String data) {
    String server = AppContext.getSettings().getString("Registration", "Server", DEFAULT_SERVER);
    String[] hp = server.split(";");
    String host = hp[0].trim();
    int port;
    try {
      port = Integer.parseInt(hp.length > 1 ? hp[1].trim() : "5200");
    } catch (NumberFormatException ex) {
      port = 5200;
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
      socket.setSoTimeout(TIMEOUT_MS);
      Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      out.write(command + ";" + data + "\n");
      out.flush();
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      return in.readLine();
    } catch (IOException ex) {
      logger.log(Level.INFO, String.format("Serwer rejestracji %s niedostępny: %s", server, ex.getMessage()));
      return null;
    }
  }

  /** The Android id of this device ("" when unknown). */
  public static String readDeviceId(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    return id == null ? "" : id;
  }
}
