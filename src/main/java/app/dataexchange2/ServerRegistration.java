/*
 * Carries out the register's requests to the chain server: cloud registration, starting a
 * data-exchange subscription, password verification, unregistration, writing a remote parameter,
 * and probing endpoints. The registration, start, verification and unregistration flows share one
 * order. Each probes endpoints with testConnection until one answers, opens a ServerSession on
 * that endpoint with an operation-specific auth string, and asks the server for a key. It then
 * salts the stored exchange key with that key, sends the request form, and closes the session in a
 * finally block. Failures leave through rethrow, so the methods need not declare checked
 * exceptions. A static flag records whether the next synchronization is the first after
 * initialization.
 */
package app.dataexchange2;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;
import app.session.ServerSession;
import app.session.ServerSessionFactory;
import app.exchange.ProtocolUtils;
import app.exchange2.CloudExchangeSession;
import app.db.PosDatabase;
import app.db.DatabaseException;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.connection.Connection;
import app.connection.ResourceException;
import app.connection.Session2;
import datasync.ExchangeException;
import datasync.ServerConnection;
import app.report.SettingsStore;
import app.version.Version;
import app.progress.ProgressListener;
import ui.progress.ProgressDialogReporter;

public final class ServerRegistration {
  /**
   * Kept only in memory and false at class load; setFirstSyncAfterInit also persists it when it is
   * set to true.
   */
  private static boolean firstSyncAfterInit = false;


  /**
   * Only this class creates an instance, and registerWithServer needs it solely as the outer
   * instance for the inner StartResult.
   */
  private ServerRegistration() { }


  /**
   * Removes documents first, then resets the stored receipt id and printout number. It then
   * handles the product lists and finally marks the database type, so each later step works on a
   * database that no longer holds documents.
   */
  public static void applyImportedDatabase(final ProgressDialogReporter aProgressReporter, final boolean aNoDocuments) throws DatabaseException {
		// Wyrzucamy dokumenty z bazy i pozwalamy aktualizować listy po przywróceniu bazy.

		TAppAndroPos.getInstance().deleteDocuments(aProgressReporter, true);

		// The last receipt id becomes empty and the printout number becomes "0", so both counters
		// start again after the document wipe.
		TAppAndroPos.getInstance().getDatabase2().writeTriple("Tango", "lastReceiptIdLoc", "");
		TAppAndroPos.getInstance().getDatabase2().writeTriple("Tango", "lastPrintoutNoLoc", "0");

		// With aNoDocuments the product lists are cleared; otherwise the lists are deleted through
		// deleteLists with its flag set to false.
		if(aNoDocuments) {
      TAppAndroPos.getInstance().clearProductLists(aProgressReporter);
    } else {
      TAppAndroPos.getInstance().deleteLists(aProgressReporter, false);
    }

    // Oznacz, że to jest pierwsze uruchomienie programy po imporcie bazy.
    TAppAndroPos.getInstance().getDatabase2().writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
	}

  /**
   * Returns a connected session that the caller must close, as unregisterFromCloud and
   * writeRemoteParam do in their finally blocks. aAuthString names the server operation.
   * aProgressListener may be null.
   */
  public static ServerSession openServerConnection(final RegistrationOptions aOptions, final ProgressListener aProgressListener, final Context aContext, final String aAuthString) {
    try {
      // Primary endpoints win whenever they are non-null. A non-null but empty primary array is
      // therefore not replaced by the general list and fails the check below.
      Session2.Endpoint [] lEndpoints = aOptions.getPrimaryEndpoints() != null ? aOptions.getPrimaryEndpoints() : aOptions.getEndpoints();
      if(lEndpoints == null || lEndpoints.length == 0) {
        throw new Exception(aContext.getString(R.string.lt_dialog_mem_clo_regNoServerAddress));
      }

      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnecting));
      }

      ResourceException lException = null;
      Session2.Endpoint lEndpoint = null;
      // The first endpoint whose probe succeeds is kept, and success resets lException. For
      // endpoints A, B and C where A fails and B answers, lEndpoint ends as B and C is never
      // tried. Only ResourceException moves the loop on; any other failure leaves the method at
      // once.
      for(Session2.Endpoint lEndpoint1: lEndpoints) {
        lEndpoint = lEndpoint1;

        try {
          testConnection(lEndpoint, 30, false, TAppAndroPos.getInstance().getVersion(), aContext,null);
          lException = null;
          break;
        } catch(final ResourceException e) {
          lException = e;
        }
      }

      // When every endpoint failed, the exception from the last one tried is thrown.
      if(lException != null) {
        throw lException;
      }

      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnectingToResource));
      }

      // The session is bound to the probed endpoint alone, with no logger and a timeout of 60
      // instead of the probe's 30.
      final ServerSession lConnection = ServerSessionFactory.create(new Session2.Endpoint[]{lEndpoint}, null,
          "StoreChainServer", aAuthString, 60, false,TAppAndroPos.getInstance().getVersion(),"Dbx", false,
        aOptions.getProxyHost(), aOptions.getProxyPort(), aOptions.getProxyUser(), aOptions.getProxyPassword());
      lConnection.connect();

      return lConnection;
    } catch(final Throwable failure) {
      throw rethrow(failure);
    }
	}

  /**
   * Starts the data-exchange subscription for the register number in aOptions and turns the server
   * reply into a StartResult. This flow reads only getEndpoints and ignores the primary endpoints.
   * aProgressListener may be null.
   */
  public static StartResult registerWithServer(final RegistrationOptions aOptions, final ProgressListener aProgressListener, final Context aContext) {
    try {
      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnecting));
      }

      Session2.Endpoint [] lEndpoints = aOptions.getEndpoints();

      Session2.Endpoint lEndpoint = null;
      ResourceException lException = null;
      for(Session2.Endpoint lEndpoint1: lEndpoints) {
        lEndpoint = lEndpoint1;

        try {
          testConnection(lEndpoint, 30, false, TAppAndroPos.getInstance().getVersion(), aContext, null);
          lException = null;
          break;
        } catch(final ResourceException e) {
          lException = e;
        }
      }

      if(lException != null) {
        throw lException;
      }

      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnectingToResource));
      }

      final ServerSession lConnection = ServerSessionFactory.create(new Session2.Endpoint[]{lEndpoint}, null,
          "StoreChainServer", "SCS_InitDataExc", 60, false,TAppAndroPos.getInstance().getVersion(),"Dbx", false,
        aOptions.getProxyHost(), aOptions.getProxyPort(), aOptions.getProxyUser(), aOptions.getProxyPassword());
      lConnection.connect();

      StartResult lResult = null;
      try {
        if(aProgressListener != null) {
          aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regPasswordExchange));
        }

        String lServerKey;
        {
          // Pobierz klucz od serwera. Przy użyciu tego klucza wyliczymy HasloWymiany.
          final MapStruct lForm = new MapStruct();

          // Sending an empty form returns the server's key under "KluczHasla". The exchange
          // password is derived from this key, so it depends on the key the server hands out.
          final Struct lRsp = lConnection.restoreState(lForm);
          lServerKey = lRsp.getString("KluczHasla");
        }

        // Wylicz HasloWymiany
        final String lPassword = ProtocolUtils.md5Salted(aOptions.getExchangeKey(), lServerKey);

        if(aProgressListener != null) {
          aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regSubscriptionVerifying));
        }

        final Struct lRsp;
        {
          // Uruchom subskrypcję na konkretnej kasie

          final MapStruct lForm = new MapStruct();
          // The subscription form carries only the derived password and never the exchange key
          // itself.
          lForm.putInteger("NrKasy", aOptions.getCashRegisterNo());
          lForm.putString("NazwaKonta", aOptions.getAccountName());
          lForm.putString("HasloWymiany", lPassword);

          lRsp = lConnection.startDataExchange(lForm);
        }

        if(aProgressListener != null) {
          // Clears the stage text before the reply is parsed; StartResult may still throw from its
          // constructor.
          aProgressListener.setStageDescription("");
        }
        // StartResult is an inner class, so a throwaway outer instance is needed. The finally
        // block closes the session even when parsing throws.
        lResult = new ServerRegistration().new StartResult(lRsp);
      } finally {
        lConnection.closeConnection();
      }

      return lResult;
    } catch(final Throwable failure) {
      throw rethrow(failure);
    }
	}

  /**
   * Returns what the database's tableExists reports for these 27 tables, which cover catalog,
   * operator, payment, receipt and fiscal-report data.
   */
  public static boolean checkTablesPresent() throws DatabaseException {
		final PosDatabase.TableName [] lTableNames = new PosDatabase.TableName[] {
			PosDatabase.TableName.Barcode,
			PosDatabase.TableName.ProductDescription,
			PosDatabase.TableName.GastroElementList,
			PosDatabase.TableName.GastroElement,
			PosDatabase.TableName.Product,
			PosDatabase.TableName.ProductGroup,
			PosDatabase.TableName.ProductGroupTree,
			PosDatabase.TableName.VatRate,
			PosDatabase.TableName.UnitName,
			PosDatabase.TableName.Operator,
			PosDatabase.TableName.Currency,
			PosDatabase.TableName.PaymentForm,
			PosDatabase.TableName.BarcodeFormat,
			PosDatabase.TableName.Customer,
			PosDatabase.TableName.ReceiptToReceipt,
			PosDatabase.TableName.ReceiptCurrency,
			PosDatabase.TableName.ReceiptPayment,
			PosDatabase.TableName.ReceiptVat,
			PosDatabase.TableName.ReceiptDescription,
			PosDatabase.TableName.ReceiptItem,
			PosDatabase.TableName.ReceiptItemIndex,
			PosDatabase.TableName.PaymentPlan,
			PosDatabase.TableName.Receipt,
			PosDatabase.TableName.PosDocCounter,
			PosDatabase.TableName.FiscalReportVat,
			PosDatabase.TableName.FiscalReport,
			PosDatabase.TableName.OperatorShift
		};

		return TAppAndroPos.getInstance().getDatabase2().tableExists(lTableNames);
	}

	/**
	 * Reflects only the in-memory flag, not the value persisted by setFirstSyncAfterInit.
	 */
	public static boolean isFirstSyncAfterInit() {
		return firstSyncAfterInit;
	}

  /**
   * Registers this device under the account and returns the server version reported by the
   * successful probe. Unlike the other flows, it calls aProgressListener without null checks, so
   * the listener must be non-null. It passes aOptions to the probe, so the probe uses these
   * options' proxy settings.
   */
  public static Version registerInCloud(final RegistrationOptions aOptions, final ProgressListener aProgressListener, final Activity aActivity, final boolean aNoExchange) {
    try {
      Version lServerVersion;

      TAppAndroPos lApp = TAppAndroPos.getInstance();
      final TAppAndroPos.ConnectionMode lConnectionMode = lApp.getConnectionMode();

      aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regConnecting));

      // The PCMarket flag is set on the options before the endpoints are read and probed, so every
      // later use of aOptions sees it.
      if(lConnectionMode == TAppAndroPos.ConnectionMode.PCMarket)
        aOptions.setPcMarketMode(true);

      Session2.Endpoint [] lEndpoints = aOptions.getEndpoints();

      ResourceException aException = null;
      Session2.Endpoint lEndpoint = null;
      lServerVersion = null;
      // Same endpoint selection as openServerConnection. lServerVersion is assigned only by a
      // successful probe, because a failing probe throws before the assignment.
      for(Session2.Endpoint lEndpoint1: lEndpoints) {
        lEndpoint = lEndpoint1;

        try {
          lServerVersion = testConnection(lEndpoint, 30, false, TAppAndroPos.getInstance().getVersion(), aActivity, aOptions);
          aException = null;
          break;
        } catch(final ResourceException e) {
          aException = e;
        }
      }

      if(aException != null) {
        throw aException;
      }

      aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regConnectingToResource));

      final ServerSession lConnection = ServerSessionFactory.create(new Session2.Endpoint[]{lEndpoint}, null,
          "StoreChainServer", "SCS_RegToCloud", 60, false,TAppAndroPos.getInstance().getVersion(),"Dbx",false,
        aOptions.getProxyHost(), aOptions.getProxyPort(), aOptions.getProxyUser(), aOptions.getProxyPassword());

      lConnection.connect();

      try {
        String lServerKey;
        {
          aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regPasswordExchange));
          // Pobierz klucz od serwera. Przy użyciu tego klucza wyliczymy HasloWymiany.
          final MapStruct lForm = new MapStruct();

          final Struct lRsp = lConnection.restoreState(lForm);
          lServerKey = lRsp.getString("KluczHasla");
        }

        // Wylicz HasloWymiany
        final String lPassword = ProtocolUtils.md5Salted(aOptions.getExchangeKey(), lServerKey);

        aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regRegistration));

        {
          // Zarejestruj kasę.

          final MapStruct lForm = new MapStruct();
          lForm.putString("NazwaKonta", aOptions.getAccountName());

          // NrKasy is sent only in Cloud mode with a positive number. In every other case the form
          // omits it, and the PosNo stored later still comes from the reply's NrKasy.
          if(lConnectionMode == TAppAndroPos.ConnectionMode.Cloud && aOptions.getCashRegisterNo() > 0)
            lForm.putInteger("NrKasy", aOptions.getCashRegisterNo());

          lForm.putString("HasloWymiany", lPassword);
          lForm.putString("IdUrzadzenia", aOptions.getDeviceId());
          lForm.putString("NumerUnikatowyEcr", aOptions.ecrUniqueNumber);
          lForm.putString("ApplicationType", TAppAndroPos.getInstance().getVariant());
          lForm.putString("NrWersji", TAppAndroPos.getInstance().getVersion().format());

          final Struct lRsp = lConnection.applyOptions(lForm);

          aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regFinalize));

          // A rejected registration throws before anything is persisted, so options and settings
          // stay unchanged. Here ErrorCode is read without a hasField check.
          if(!lRsp.getBoolean("WynikRejestracji")) {
            final String aErrorMsg = lRsp.getString("ErrorMsg");
            final Integer aErrorCode = lRsp.getInteger("ErrorCode");

            throw new RegistrationException(aErrorCode, aErrorMsg);
          }
          // The options are marked as registered only after the server has confirmed the
          // registration.
          aOptions.markRegistered();

          final SettingsStore lSettingsStore = lApp.getSettingsStore();
          if(lConnectionMode != TAppAndroPos.ConnectionMode.PCMarket) {
            final String lMms;
            if(lRsp.hasField("AdresSerwera")) {
              lMms = lRsp.getString("AdresSerwera");
            } else {
              lMms = String.format("%s:%s", lEndpoint.getHost(), String.valueOf(lEndpoint.getPort()));
            }
            lSettingsStore.writeString("DataExchange", "Host", lMms);
            lSettingsStore.writeBoolean("DataExchange","IsEnabled", false);
            lSettingsStore.writeString("Basic", "PosNo", String.valueOf(lRsp.getInteger("NrKasy").intValue()));

            // The flag is "1" when aNoExchange is set and "0" otherwise; it is written only in
            // this non-PCMarket branch.
            lApp.getDatabase2().writeTriple("QualaTra", "KontoTylkoKSeF", aNoExchange ? "1" : "0");
          }

          final String lRegisteredMode;
          // Serialization parameters are applied only outside RalteDex mode, and only when the
          // table is present and not null.
          if(!lApp.getRalteDex().isEnabled()) {
            if(lRsp.hasField("ParametrySerializacji")) {
              final Table lTable = lRsp.getTable("ParametrySerializacji");
              if(lTable != null) {
                AppContext.getApp().getDeviceInfoStore().applyTable(lTable);
              }
            }
            lRegisteredMode = TAppAndroPos.RegistrationMode.RegisteredCloud.toString();
          } else {
            lRegisteredMode = TAppAndroPos.RegistrationMode.RegisteredRalteDex.toString();
          }
          // The account name is stored as the serial number, and the logged-in flag is set,
          // whichever registration mode was chosen.
          lSettingsStore.writeString("Basic", "RegisteredMode", lRegisteredMode);
          lSettingsStore.writeString("Basic", "SerialNo", aOptions.getAccountName());
          lSettingsStore.writeBoolean("QualaTra", "LoggedIn", true);

          // Flushes all settings written above before the registration state is refreshed and the
          // modules restart.
          lSettingsStore.flush();

          lApp.getDeviceInfoStore().updateRegistrationState();

          // Wyeksportuj listy do chmury.
          if(!aNoExchange) {
            aProgressListener.setStageDescription(aActivity.getString(R.string.lt_dialog_mem_clo_regExportLists));

            if(aOptions.exportLists) {
              (new RemoteDbInitializer(aActivity, TAppAndroPos.getInstance().getDatabase2(), AppContext.getLogger())).exportAll(aProgressListener, null, aOptions);
            }
          }

          // Restart.
          lApp.shutdownModules();
          lApp.initModules(aProgressListener, aActivity, true, true);
        }
      } finally {
        lConnection.closeConnection();
      }

      return lServerVersion;
    } catch(final Throwable failure) {
      throw rethrow(failure);
    }
	}

	/**
	 * Persists only when pValue is true. Inside that branch the ternary always yields "0". Passing
	 * false changes only the in-memory flag and leaves the stored value as it was.
	 */
	public static void setFirstSyncAfterInit(final boolean pValue) {
		firstSyncAfterInit = pValue;

		if(pValue) {
			try {
				AppContext.getApp().getDatabase2().writeTriple("DataExchangeProperties", "FirstSyncAfterInitRemoteDbFinished", pValue ? "0" : "1");
			} catch(final Exception e) {
				// A failed write is logged and swallowed, and the in-memory flag keeps its new
				// value.
				AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas zapisu parametru 'FirstSyncAfterInitRemoteDbFinished'", e);
			}
		}
	}

  /**
   * Checks that an endpoint echoes a known form and returns the server version read from the
   * connection's statistics. Other failures are passed through rethrow even though only
   * ResourceException is declared.
   */
  public static Version testConnection(final Session2.Endpoint aEndpoint, final int aTimeout, final boolean aUseTransactions, final Version aPosVersion, final Context context, RegistrationOptions lRegistrationOptions) throws ResourceException {
    try {
      if(lRegistrationOptions == null) {
        // With null options a fresh RegistrationOptions is created and used only for the proxy
        // settings.
        lRegistrationOptions = new RegistrationOptions();
      }

      final Connection lConnection;
      try {
        lConnection = ServerSessionFactory.create(new Session2.Endpoint[]{aEndpoint}, AppContext.getLogger(),
            ProtocolUtils.getServiceName(), "SCS_ConnTest", aTimeout, false, aPosVersion,"Dbx", false,
            lRegistrationOptions.getProxyHost(), lRegistrationOptions.getProxyPort(), lRegistrationOptions.getProxyUser(), lRegistrationOptions.getProxyPassword());
      } catch(final IOException e) {
        // An IOException from session creation is rethrown as ResourceException, so the callers'
        // endpoint loops move on to the next endpoint.
        throw new ResourceException("Błąd odczytu kluczy SSL", e);
      }
      lConnection.connect();

      final MapStruct lForm = new MapStruct();
      // The probe form is U0=0, U1=1 and so on up to U9=9, and the reply must carry the same
      // pairs.
      for(int x = 0;x < 10;x++) {
        lForm.putInteger("U" + x, x);
      }

      final Struct lRsp = lConnection.sendAndReceive(lForm, null);
      // The version is read before the connection is closed; the reply is validated only after
      // closing.
      final Version lServerVersion = lConnection.getStatistics();

      lConnection.closeConnection();

      for(int x = 0;x < 10;x++) {
        final String lField = "U" + x;
        // A missing field fails the probe with the localized bad-response message.
        if(!lRsp.hasField(lField)) {
          throw new ResourceException(context.getString(R.string.app_scsBadServerResponse));
        }

        try {
          // A RuntimeException while reading or comparing a field, such as unboxing a null value,
          // is ignored, and the field is treated as passed.
          if(lRsp.getInteger(lField) != x) {
            throw new ResourceException(context.getString(R.string.app_scsBadServerResponse));
          }
        } catch(final RuntimeException ignore) {
        }
      }

      return lServerVersion;
    } catch(final Throwable failure) {
      throw rethrow(failure);
    }
  }

  /**
   * Unregisters the register named in a freshly created RegistrationOptions, using
   * openServerConnection with the unregistration auth string. The listener is released in the
   * finally block whether this succeeds or fails.
   */
  public static void unregisterFromCloud(final ProgressListener aProgressListener, final Activity aActivity) throws RegistrationException, java.io.IOException {
    ServerSession lConnection = null;
		try {
			final RegistrationOptions lOptions = new RegistrationOptions();
      lConnection = openServerConnection(lOptions, aProgressListener, aActivity, "SCS_UregFromCld");

			{
        final String lServerKey;
        {
          // Pobierz klucz od serwera. Przy użyciu tego klucza wyliczymy HasloWymiany.
          final MapStruct lForm = new MapStruct();

          final Struct lRsp = lConnection.restoreState(lForm);
          lServerKey = lRsp.getString("KluczHasla");
        }

        // Wylicz HasloWymiany
        final String lPassword = ProtocolUtils.md5Salted(lOptions.getExchangeKey(), lServerKey);

        // Wyrejestruj kasę.
        final MapStruct lForm = new MapStruct();
        lForm.putString("NazwaKonta", lOptions.getAccountName());
				lForm.putInteger("NrKasy", lOptions.getCashRegisterNo());
				lForm.putString("HasloWymiany", lPassword);

        // The reply's "WynikWyrejestrowania" decides the outcome. On failure the error code
        // defaults to -14 when the reply has no ErrorCode field.
        final Struct lRsp = lConnection.handleError(lForm);

        if(!lRsp.getBoolean("WynikWyrejestrowania")) {
					final String aErrorMsg = lRsp.getString("ErrorMsg");
          Integer aErrorCode = -14;
          if(lRsp.hasField("ErrorCode")) {
						aErrorCode = lRsp.getInteger("ErrorCode");
          }

					throw new RegistrationException(aErrorCode, aErrorMsg);
        }
			}
		} finally {
			// lConnection stays null when opening the session fails, so it is closed only if it
			// was opened.
			if(lConnection != null)
				lConnection.closeConnection();

			// Among these methods only this one releases the listener, so callers must not use it
			// after the call.
			if(aProgressListener != null)
        aProgressListener.release();
		}
	}

  /**
   * Returns the server's "WynikSprawdzenia" verdict for the account name and the password derived
   * from the exchange key. aProgressListener may be null.
   */
  public static boolean verifyPassword(final RegistrationOptions aOptions, final ProgressListener aProgressListener, final Context aContext) {
    try {
      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnecting));
      }

      Session2.Endpoint [] lEndpoints = aOptions.getEndpoints();

      Session2.Endpoint lEndpoint = null;
      ResourceException lException = null;
      for(Session2.Endpoint lEndpoint1: lEndpoints) {
        lEndpoint = lEndpoint1;

        try {
          testConnection(lEndpoint, 30, false, TAppAndroPos.getInstance().getVersion(), aContext, null);
          lException = null;
          break;
        } catch(final ResourceException e) {
          lException = e;
        }
      }

      if(lException != null) {
        throw lException;
      }

      if(aProgressListener != null) {
        aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regConnectingToResource));
      }

      final ServerSession lConnection = ServerSessionFactory.create(new Session2.Endpoint[]{lEndpoint}, null,
          "StoreChainServer", "SCS_VerifyPass", 60, false,TAppAndroPos.getInstance().getVersion(),"Dbx", false,
        aOptions.getProxyHost(), aOptions.getProxyPort(), aOptions.getProxyUser(), aOptions.getProxyPassword());
      lConnection.connect();

      Struct lRsp;
      try {
        if(aProgressListener != null) {
          aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regPasswordExchange));
        }

        String lServerKey;
        {
          // Pobierz klucz od serwera. Przy użyciu tego klucza wyliczymy HasloWymiany.
          final MapStruct lForm = new MapStruct();

          // lRsp first holds the key reply and is then overwritten by the verification reply,
          // which is read after the session has been closed.
          lRsp = lConnection.restoreState(lForm);
          lServerKey = lRsp.getString("KluczHasla");
        }

        // Wylicz HasloWymiany
        final String lPassword = ProtocolUtils.md5Salted(aOptions.getExchangeKey(), lServerKey);

        if(aProgressListener != null) {
          aProgressListener.setStageDescription(aContext.getString(R.string.lt_dialog_mem_clo_regPasswordVerifying));
        }

        {
          // Sprawdź hasło.
          final MapStruct lForm = new MapStruct();
          lForm.putString("NazwaKonta", aOptions.getAccountName());
          lForm.putString("HasloWymiany", lPassword);

          lRsp = lConnection.extractField(lForm);

          if(aProgressListener != null) {
            aProgressListener.setStageDescription("");
          }
        }
      } finally {
        lConnection.closeConnection();
      }

      return lRsp.getBoolean("WynikSprawdzenia");
    } catch(final Throwable failure) {
      throw rethrow(failure);
    }
	}

	/**
	 * Opens a server session without a progress listener, then wraps it in an online exchange
	 * session for the register number. The parameter request goes out through the server session
	 * while the exchange session is open.
	 */
	public static void writeRemoteParam(final RegistrationOptions aOptions, final String aName, final String aStringValue, final boolean aGlobal, final Context aContext) throws ExchangeException {
		final ServerSession lConnection = ServerRegistration.openServerConnection(aOptions, null, aContext, "SCS_WrtRemParam");
		try {
			final Version lVersion = TAppAndroPos.getInstance().getVersion();
			final String lDatabaseTypeName = TAppAndroPos.getInstance().getVariant();

			// The exchange session gets the app version as an array and the variant name as the
			// database type name.
			final ServerConnection lExchangeConnection = SessionFactory.createExchange(lConnection, aOptions.getCashRegisterNo(), CloudExchangeSession.ExchangeMode.Online, lVersion.toArray(), lDatabaseTypeName, aOptions);
			lExchangeConnection.open();
			try {
				final MapStruct rq = new MapStruct();
				rq.putString("Name", aName);
				rq.putString("Value", aStringValue);
				rq.putBoolean("GlobalParam", aGlobal);
				lConnection.notifyListeners(rq);
			} finally {
				// A failure while closing the exchange session is ignored, so it cannot replace
				// the outcome of the request. The server session is closed last, by the outer
				// finally block.
				try {
					lExchangeConnection.close();
				} catch(final ExchangeException ignore) {
				}
			}
		} finally {
			lConnection.closeConnection();
		}
	}

  // Przekazuje dalej dowolny wyjątek bez deklarowania go w sygnaturze metody.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable aThrown) throws T {
    throw (T) aThrown;
  }

  /**
   * Parsed reply of startDataExchange. remainingRegisters stays -1 unless the server reports that
   * the subscription started.
   */
  public class StartResult {
    public boolean started;
		public int remainingRegisters;
		public boolean databaseEmpty = false;

		private StartResult(final Struct aResponse) {

      try {
        started = aResponse.getBoolean("WynikUruchomienia");
        remainingRegisters = -1;

        // ErrorCode -11 counts as started. For example {WynikUruchomienia:false, ErrorCode:-11}
        // yields started=true with remainingRegisters=-1. Any other code throws the server's
        // ErrorMsg.
        if(!started) {
          final Integer lErrorCode = aResponse.getInteger("ErrorCode");
          if(lErrorCode == -11) {
            started = true;
          } else {
            final String lDetailedErrorMessage = aResponse.getString("ErrorMsg");
            throw new Exception(lDetailedErrorMessage);
          }
        } else
          remainingRegisters = aResponse.getInteger("PozostaloKas");
      } catch(Throwable failure) {
	      throw rethrow(failure);
      }

			// BazaJestPusta is optional: a missing field or any failure while reading it leaves
			// databaseEmpty false.
			try {
				databaseEmpty = aResponse.getBoolean("BazaJestPusta");
			} catch(final Throwable t) {
      }
		}
	}
}
