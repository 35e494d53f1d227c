/*
 * Wraps two constructors behind static factory methods. createSession builds a
 * DataExchangeImporter, returned as an ActivityObserverHub. createExchange builds a
 * CloudExchangeSession, returned as a ServerConnection, which writeRemoteParam uses for its online
 * exchange.
 */
package app.dataexchange2;

import app.report.PrefStore;
import app.db.PosDatabase;
import datasync.ActivityObserverHub;
import datasync.ImportListener;
import datasync.Importer;
import datasync.ServerConnection;
import app.exchange2.CloudExchangeSession;
import app.session.ServerSession;
import app.version.Version;
import app.version.Versions;
import io.printer.connection.AppLogger;

public class SessionFactory {
  public static final Version defaultVersion = Versions.of(7,9,67,151);

  /**
   * Every argument is handed to the importer unchanged; the importer receives the caller's server
   * connection and database and does not open its own.
   */
  public static ActivityObserverHub createSession(final PrefStore prefs, final ServerConnection aServerConnection, final PosDatabase aDatabase, final int aDemoDays, final boolean aGeneratePayments, final AppLogger aLogger, final ImportListener aImportListener, final Importer importer) {
    return new DataExchangeImporter(prefs, aServerConnection, aDatabase, aDemoDays, aGeneratePayments, aLogger, aImportListener, importer);
  }
  /**
   * aRemIDs reaches the session as given; writeRemoteParam passes the app version's array form.
   */
  public static ServerConnection createExchange(final ServerSession aServerSession, final int aKasaId, final CloudExchangeSession.ExchangeMode aExchangeMode, final int[] aRemIDs, final String aDatabaseTypeName, final RegistrationOptions options) {
      return new CloudExchangeSession(aServerSession, aKasaId, aExchangeMode,aRemIDs, aDatabaseTypeName, options);
  }
}
