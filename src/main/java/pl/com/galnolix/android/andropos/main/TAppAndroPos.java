package pl.com.galnolix.android.andropos.main;

import datasync.ActivityObserverHub;
import datasync.NullSyncListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.os.Process;

import app.receipt.CashReceipt;
import java.util.Locale;
import java.util.logging.Level;

import app.auth.AuthHandler;
import app.backup.BackupController;
import app.journal.JournalFactory;
import app.journal.ReceiptException;
import app.journal.ReceiptListenerSet;
import app.barcode.BarcodeReader;
import app.backup.BackupEntry;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.Pos;
import app.db.PosList;
import fiscal.printer2.FiscalPrinter;
import fiscal.settings.FiscalSettings;
import ui.progress.ProgressDialogReporter;
import app.db.PosDatabase;
import app.db.PosDatabase2;
import app.db.exec.SqlException;
import app.devicedb.AndroPosDbHelper;
import app.devicedb.CrashHandler;
import app.dialogs3.ActivityKeyHandler;
import app.dialogs3.KeyboardNotifier;
import app.dialogs3.SoftKeyboardWatcher;
import app.dialogs3.SpecialKeyHandler;
import app.lifecycle.ManagedResource;
import app.lifecycle.NoOpResource;
import app.progress.ProgressListener;
import app.serial.SerialRegistration;
import app.serial.SerialStore;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;
import app.util.ResultCallback;
import app.version.Version;
import decimal.Decimal;
import fiscal.text.StringUtils;
import app.print.template.TemplatePrinter;
import pdfexport.PdfExporter;
import config.MonitoringFactory;
import config.Modules;
import velmevan.IdFactories;
import android.graphics.Bitmap;
import image.cache.FileImageStore;
import image.cache.ImageCaches;
import image.cache.ResourceCache;
import java.io.File;
import json.JsonObject;
import java.io.IOException;
import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.application.AlertService;
import raltedex.RalteDex;

/**
 * The AndroPos application object. Its start thread (startStartupThread, run by ActivityMain)
 * opens or creates the database, checks the licence, starts the modules that the settings name and
 * then sets isStarted/isRunning, reporting each stage to the ProgressListener of the start screen.
 */
public class TAppAndroPos
  extends AppContext
{
  /**
   * How the operators log in (setting Basic/LoginMode): from the list, by login and password, or
   * by login and password typed as digits.
   */
  public enum LoginMode {
    List, Password, LoginDigit
  }

  /** How dates are shown on the lists and reports. */
  public enum DateDisplayMode {
    Date, DateTime, DateTimeShort
  }

  /** Whom the data exchange talks to (setting DataExchange/ConnectionMode). */
  public enum ConnectionMode {
    PCMarket, Cloud
  }

  private static final String VARIANT = "AndroPos";
  private static final int PRODUCT_ID = 1;

  /** Tags under which the serial store keeps this program's registration. */
  private static final String BASE_TAG = "AndroPos";
  private static final String VENDOR_TAG = "Galnolix";

  /** Set once the start thread has finished, whatever its result. */
  private volatile boolean running = false;
  /** Set when the start succeeded (licence valid, database open). */
  private volatile boolean started = false;
  private Thread startupThread = null;

  private AndroPosDbHelper dbHelper = null;
  private PosDatabase database = null;
  private LicenseDates licenseDates = new LicenseDates(null, null);

  private Operator operator = null;
  private Activity currentActivity = null;
  private PowerManager.WakeLock wakeLock = null;
  private SoftKeyboardWatcher keyboardWatcher = null;
  private KeyboardNotifier keyboardNotifier = null;
  private AuthHandler authHandler = null;
  private ManagedResource cashDrawer = new NoOpResource();
  private volatile boolean screenSaverOn = false;
  private BarcodeReader cardService = null;
  private RalteDex ralteDex = null;
  private volatile boolean paused = false;
  private volatile ActivityKeyHandler keyDialog = null;
  private SpecialKeyHandler specialKeyHandler = null;


  public static TAppAndroPos get() {
    return getInstance();
  }

  public static TAppAndroPos instance() {
    return getInstance();
  }

  // ---- AppContext -------------------------------------------------------------------------------

  @Override
  public int getProductId() {
    return PRODUCT_ID;
  }

  /** Files that a backup takes, relative to the data folder. */
  @Override
  public BackupEntry[] getPrinterTypes() {
    return new BackupEntry[] {
        new BackupEntry("databases/AndroPos.db", BackupEntry.EntryType.ftDatabase)
      , new BackupEntry("shared_prefs/" + getPackageName() + "_preferences.xml", BackupEntry.EntryType.ftConfig)
      , new BackupEntry("files/log", BackupEntry.EntryType.ftLog)
      , new BackupEntry("files/appinfo.xml", BackupEntry.EntryType.ftFileInfo)
    };
  }

  @Override
  public DeviceTypeDetector.DeviceType getDeviceType() {
    return getDeviceProfile().getDeviceType();
  }

  @Override
  public String getVariant() {
    return VARIANT;
  }

  @Override
  public PosDatabase getDatabase() {
    return database;
  }

  private final AlertService alertUiDialog = new TAlertUIDialog();

  @Override
  public AlertService getAlertUiFactory() {
    return alertUiDialog;
  }

  /** The preference screens; their default values are written into the settings at start. */
  @Override
  public int[] getPreferenceResources() {
    return new int[] {
        R.xml.preferences_andropos
      , R.xml.preferences_devices
      , R.xml.preferences_loyaltyservice
      , R.xml.preferences_coupons
      , R.xml.preferences_gastro
      , R.xml.preferences_dataexchange
      , R.xml.preferences_raltedex
    };
  }

  /** The device this program runs on, detected once. */
  @Override
  public DeviceTypeDetector getLicense() {
    return getDeviceProfile();
  }

  // ---- start ------------------------------------------------------------------------------------

  public boolean isStarted() {
    return started;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * Starts the start thread once. The activity is told of each stage when it is a
   * ProgressListener (the start screen is).
   */
  public synchronized void startStartupThread(final Activity activity) {
    if (startupThread != null) {
      return;
    }
    final ProgressListener progress = progressOf(activity);
    startupThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // the first start after a restore gives the terminal's port service back the COM port settings that the archive carries
        getBackupManager().restoreComPortSettings(activity);
        initModules(progress, activity, true, true);
      }
    }, "AndroPosStartup");
    startupThread.start();
  }

  private static ProgressListener progressOf(Activity activity) {
    if (activity instanceof ProgressListener) {
      return (ProgressListener) activity;
    }
    return new ProgressListener() {
      @Override public void setStageDescription(String description) { }
      @Override public void setProgress(ProgressUnit unit, int value) { }
      @Override public void release() { }
    };
  }

  /**
   * The start itself: database, licence, modules, crash handler. A licence that has run out (or
   * a trial past its 30 days) leaves the program not started: the start screen then offers
   * registration. Errors are kept and shown on the activity at the end.
   */
  public void initModules( ProgressListener progress
                         , Activity activity
                         , boolean openDatabase
                         , boolean checkLicence)
  {
    running = false;
    started = false;
    boolean ok = true;
    try {
      if (openDatabase) {
        progress.setStageDescription(getString(R.string.appctx_stageDatabase));
        try {
          openDatabase(activity, progress);
        } catch (Throwable ex) {
          ok = false;
          recordError(getString(R.string.appctx_errDatabase), ex);
        }
      }

      if (checkLicence) {
        progress.setStageDescription(getString(R.string.appctx_stageLicence));
        try {
          checkLicense(progress, activity, BASE_TAG, VENDOR_TAG);
        } catch (Exception ex) {
          ok = false;
          recordError(ex.getMessage(), null);
        }
        licenseDates = readLicenseDates();
      }

      if (ok) {
        progress.setStageDescription(getString(R.string.appctx_stageModules));
        startModules(progress, activity);
      }

      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
      started = ok;
      progress.setStageDescription(getString(ok ? R.string.appctx_stageReady : R.string.appctx_stageNotStarted));
    } finally {
      running = true;
    }
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showErrors(activity);
        }
      });
    }
  }

  /** Creates the helper of the local database. */
  public AndroPosDbHelper createDbHelper(Activity activity, ProgressListener progress) {
    return new AndroPosDbHelper( activity != null ? activity : this
                               , progress
                               , getLogger()
                               , null);
  }

  public AndroPosDbHelper createDatabaseHelper(Activity activity, ProgressListener progress) {
    return createDbHelper(activity, progress);
  }

  /** Opens the local database, creating or upgrading it as needed. */
  private void openDatabase(Activity activity, ProgressListener progress) throws SqlException {
    dbHelper = createDbHelper(activity, progress);
    // getWritableDatabase runs the schema scripts on a new or older database
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    database = new PosDatabase2(dbHelper, getLogger());
    // the operator-profile queries of the data import run on the same database
    app.dataexchange.ProfileDao.initialize(dbHelper);
    if (dbHelper.isCreated()) {
      // a new database gets the default operator profiles (cashier, supervisor, manager, service)
      dbHelper.insertDefaultOperators(db, progress, getString(R.string.app_progress_createDatabase));
    }
  }

  /** Keeps the number of the last daily report (key "-"/FiscalReportLastNum) in step with the database. */
  public void updateFiscalReportNumber() {
    if (database == null) {
      return;
    }
    try {
      int last = 0;
      // the list ends with the open report's number (FiscalReportLastNum + 1): no saved report
      java.util.List<Integer> numbers = database.getFiscalReportNumbers();
      for (Integer number : numbers.subList(0, numbers.size() - 1)) {
        if (number != null && number > last) {
          last = number;
        }
      }
      database.writeTriple("-", "FiscalReportLastNum", String.valueOf(last));
    } catch (Throwable ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd zapisu numeru ostatniego raportu dobowego", ex);
    }
  }

  /**
   * Subscription end dates kept by the licence server's answers in the serial store (entry
   * "DataUpgrade"): the basic subscription in the RalteDex table, the online one in the cloud
   * table.
   */
  private LicenseDates readLicenseDates() {
    try {
      SerialStore.SerialRecord basic = getDeviceInfoStore()
          .findSerial(SerialStore.SerialTable.SerialRalteDex, "DataUpgrade");
      SerialStore.SerialRecord online = getDeviceInfoStore()
          .findSerial(SerialStore.SerialTable.SerialCloud, "DataUpgrade");
      return new LicenseDates( basic == null ? null : basic.getExpirationDate()
                             , online == null ? null : online.getExpirationDate());
    } catch (Throwable ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd odczytu dat licencji", ex);
      return new LicenseDates(null, null);
    }
  }

  /** Modules named in the settings; each is started as far as its part of the program exists. */
  private app.diagnostics.DiagnosticTimer diagnosticTimer;

  private void startModules(ProgressListener progress, Activity activity) {
    // the audit log (LogOperation) of the operations the settings monitor, with the start as its first entry
    try {
      MonitoringFactory.start(getDatabase(), getLogger());
      // entries name the point of sale and the operator (0 while none is known: no POS yet, nobody logged in)
      Pos pos = getPos();
      MonitoringFactory.model.setTree(IdFactories.create().ofInt(pos == null ? 0 : pos.getId()));
      MonitoringFactory.model.setSelection(IdFactories.create().ofInt(0));
      MonitoringFactory.model.addEntry(Modules.ModuleCatalog.undefinedDevice, Modules.EventRegistry.startup, "");
    } catch (Exception ex) {
      recordError(getString(R.string.appctx_errMonitoring), ex);
    }
    // the electronic receipt journal, as the Monitoring settings name it
    getReceiptListeners();
    // the barcode readers of the BarcodeReader1/2 settings and the pole display (their ports need the start screen)
    if (activity != null) {
      initBarcodeReader(activity);
      initPosDisplay(activity);
      // the diagnostics round (uptime, daily diagnostic send, remote requests), every 10 minutes
      diagnosticTimer = new app.diagnostics.DiagnosticTimer(getDatabase(), getLogger());
      diagnosticTimer.start();
    }
    // the RAD3 (M-Platform) link, when its settings enable it, built as its settings dialog builds it
    try {
      app.report.PrefStore rad3 = getPrefs("MplatformRAD3");
      if (rad3.readBooleanOr("RAD3Enabled", false)) {
        rad3Engine = new app.rad3.Rad3Engine(io.printer.connection.Loggers.create("RD3", getLogger()), getPosNumber()
            , getCompanyData().getNip(), rad3.readStringOr("RAD3LocationID", "")
            , StringUtils.normalizePath(getFilesDir().getAbsolutePath() + "/data/")
            , rad3.readStringOr("RAD3Server", ""), getPos().getNumber(), getDeviceInfo().getDeviceType());
        rad3Engine.start3();
      }
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia RAD3", ex);
    }
    // the fiscal printer of the FiscalPrinter settings (DeviceType, Port), as the settings' connection test makes it
    try {
      PrefsNamespace printerSection = basicSettings("FiscalPrinter");
      String portName = printerSection.getString("Port", "");
      comm.CommPort port = activity == null || portName == null || portName.isEmpty() ? null
          : pl.com.galnolix.android.serialport.SerialPortFactory.createPort(activity
              , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(portName).getType());
      String deviceType = printerSection.getString("DeviceType", "SpoofFiscalPrinter");
      // MatrixPrinter40 (the settings' dot-matrix printer, its control sequences and footer lines in
      // this section): the non-fiscal printer printing the text formats through the matrix driver
      fiscalPrinter = "MatrixPrinter40".equals(deviceType)
          ? app.printer2.PrinterFactory.createPrinter(new print.document.PrinterDriver(printerSection, getLogger(), port)
              , app.printer2.PrinterFactory.loadTextFormats(), printerSection, getShopInfo())
          : fiscal.printer2.PrinterFactory.createPrinter(deviceType
          , printerSection, printerSection, getLogger(), port, false, null, printerSection.getBoolean("DisconnectEveryCmd", true), null, false, getShopInfo());
    } catch (Exception ex) {
      recordError(getString(R.string.appctx_errFiscalPrinter), ex);
    }
    startPrinterServer();
    startPaymentServices();
    startDrs();
    startCouponServices();
    startLocalLoyalty();
    startPcLoyalty();
    startTrifft();
    startReceiptExports();
    startDocumentStorage();
    startPrinterBridge();
    // the store-server exchange (DataExchange/IsEnabled): a run at once, then every DataExchange/SyncTime minutes
    getDataExchange().start();
  }

  /** Stops the modules that startModules started. */
  public void shutdownModules() {
    getLogger().log(Level.INFO, "Zatrzymanie modułów");
    if (diagnosticTimer != null) {
      diagnosticTimer.stop();
    }
    stopDrs();
    stopServices();
    stopReceiptExports();
    if (documentStorage != null) documentStorage.stop();
    getLoyaltySessions().dispose();
    stopPrinterServer();
    if (printerBridge != null) printerBridge.disconnect();
    // the receipt journal closes its channel; the next start makes it anew from the Monitoring settings then saved
    synchronized (TAppAndroPos.class) {
      if (receiptListeners != null) {
        receiptListeners.dispose();
        receiptListeners = null;
      }
    }
    // the RAD3 link stops; the next start makes it anew from the settings then saved
    if (rad3Engine != null) {
      rad3Engine.stop();
      rad3Engine = null;
    }
    // the exchange stops; the next start makes its engine anew from the settings then saved
    synchronized (this) {
      if (dataExchange != null) {
        dataExchange.stopDataExchange(null, false);
        dataExchange = null;
      }
    }
    // the kitchen order printing stops; the next use makes it anew on the printers then made
    synchronized (this) {
      if (orderPrintService != null) {
        orderPrintService.dispose();
        orderPrintService = null;
      }
    }
    // the scales close; the next call makes them anew from the Scales settings then saved
    synchronized (posScales) {
      for (app.scale.Scale scale : posScales) scale.close();
      posScales.clear();
      posScalesOpened = false;
    }
  }

  /**
   * Stops the modules and runs the start again (settings changed, database restored). The
   * callback, when given, hears of the result.
   */
  public void restartModules( final Activity activity
                            , final ProgressListener progress
                            , final ResultCallback callback)
  {
    final ProgressListener listener = progress != null ? progress : progressOf(activity);
    new Thread(new Runnable() {
      @Override
      public void run() {
        shutdownModules();
        initModules(listener, activity, database == null, true);
        if (callback != null) {
          if (started) {
            callback.onSuccess(null);
          } else {
            callback.onFailure(null);
          }
        }
      }
    }, "AndroPosRestart").start();
  }

  /** Ends the process and starts the program anew from its launcher screen. */
  public void restartApp() {
    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    Process.killProcess(Process.myPid());
    System.exit(0);
  }

  // ---- licence ----------------------------------------------------------------------------------

  /** Subscription end dates; isLimited() sends the user to the limited-use screen. */
  public LicenseDates getCurrentDocument() {
    return licenseDates;
  }

  public boolean isLimitedMode() {
    return licenseDates.isLimited();
  }

  /** Registration of the device with the registration server (the start screen's Register button). */
  public SerialRegistration getRegistration() {
    return getDeviceInfoStore();
  }

  /** Client of the RalteDex licence service. */
  public synchronized RalteDex getRalteDex() {
    if (ralteDex == null) {
      ralteDex = new RalteDex(this);
    }
    return ralteDex;
  }

  public RalteDex getSessionHandler() {
    return getRalteDex();
  }

  // ---- settings ---------------------------------------------------------------------------------

  public LoginMode getLoginMode() {
    String mode = getSettings().getString("Basic", "LoginMode", LoginMode.List.name());
    try {
      return LoginMode.valueOf(mode);
    } catch (IllegalArgumentException ex) {
      return LoginMode.List;
    }
  }

  public ConnectionMode getConnectionMode() {
    String mode = getSettings().getString("DataExchange", "ConnectionMode", ConnectionMode.PCMarket.name());
    try {
      return ConnectionMode.valueOf(mode);
    } catch (IllegalArgumentException ex) {
      return ConnectionMode.PCMarket;
    }
  }

  /** Kiosk mode: the first-run wizard runs instead of the login until its finish step writes Auxiliary/FirstRun false (once the licence or trial let the program start). */
  public boolean isKioskMode() {
    return isStarted() && !isLimitedMode() && getSettings().readBooleanOr("Auxiliary", "FirstRun", true);
  }

  public boolean isTestMode() {
    return getSettings().readBooleanOr("Basic", "TestMode", false);
  }

  /** Applies the language of setting Basic/Language ("pl", "en", ...; empty = the system's). */
  @SuppressWarnings("deprecation")
  public void applyLanguage() {
    String lang = getSettings().getString("Basic", "Language", "");
    if (lang == null || lang.length() == 0) {
      return;
    }
    Locale locale = new Locale(lang);
    Locale.setDefault(locale);
    Configuration config = new Configuration(getResources().getConfiguration());
    config.setLocale(locale);
    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
  }

  /** Date format for the mode (Polish order: day, month, year). */
  public String getDateFormat(DateDisplayMode mode) {
    switch (mode) {
      case DateTime:
        return "dd.MM.yyyy HH:mm:ss";
      case DateTimeShort:
        return "dd.MM.yyyy HH:mm";
      default:
        return "dd.MM.yyyy";
    }
  }

  /** Dialogs blur the screen behind them (setting UI/BlurDialogBackground). */
  public boolean isBlurDialogBackground() {
    return getSettings().readBooleanOr("UI", "BlurDialogBackground", false);
  }

  public boolean isBackgroundBlurEnabled() {
    return isBlurDialogBackground();
  }

  /** Blur radius, 1..25 (setting UI/BlurDialogBackgroundRadius). */
  public int getBlurRadius() {
    int radius = getSettings().readIntOr("UI", "BlurDialogBackgroundRadius", 10);
    return Math.max(1, Math.min(25, radius));
  }

  public int getBlurDialogRadius() {
    return getBlurRadius();
  }

  /**
   * The lists come from the store server (setting DataExchange/IsEnabled): they are then edited
   * only on the main station (isMainShown).
   */
  public boolean isExchangeNeeded() {
    return getSettings().readBooleanOr("DataExchange", "IsEnabled", false);
  }

  /** This station is the main one of the store (setting DataExchange/IsMain). */
  public boolean isMainShown() {
    return getSettings().readBooleanOr("DataExchange", "IsMain", false);
  }

  /** Default discount levels are made for a new list (setting Basic/PresetDiscounts). */
  public boolean usesPresetDiscounts() {
    return getSettings().readBooleanOr("Basic", "PresetDiscounts", false);
  }

  /** Kitchen printers are in use (setting Kitchen/kitchenActive). */
  public boolean isKitchenPrinterEnabled() {
    return getSettings().readBooleanOr("Kitchen", "kitchenActive", false);
  }

  /** The DRS deposit service is in use (setting DRS/DRSCompService). */
  public boolean isDrsEnabled() {
    return getSettings().readBooleanOr("DRS", "DRSCompService", false);
  }

  /** Setting Basic/VatMarkup. */
  public boolean isVatMarkup() {
    return getSettings().readBooleanOr("Basic", "VatMarkup", false);
  }

  /** Setting Basic/eDocument. */
  public boolean isEDocumentEnabled() {
    return getSettings().readBooleanOr("Basic", "eDocument", false);
  }

  /** Setting Basic/Trains. */
  public boolean isTrains() {
    return getSettings().readBooleanOr("Basic", "Trains", false);
  }

  /** A loyalty service is switched on (PC-Loyalty offline/online, ObtaRia or Trifft). */
  public boolean isLoyaltyEnabled() {
    PrefsStore prefs = getSettings();
    return prefs.readBooleanOr("LoyaltyService", "PcLoyaltyOffline", false)
        || prefs.readBooleanOr("LoyaltyService", "PcLoyaltyOnline", false)
        || prefs.readBooleanOr("LoyaltyService", "ObtaRia", false)
        || prefs.readBooleanOr("LoyaltyService", "Trifft", false);
  }

  /** Operators log in before the sale (the list or password screen); off only in kiosk mode. */
  public boolean isLoginRequired() {
    return !isKioskMode();
  }

  private volatile boolean dbRebuilding = false;

  /** The database is being cleared or restored: the modules keep off it meanwhile. */
  public void setDbRebuilding(boolean rebuilding) {
    dbRebuilding = rebuilding;
  }

  public boolean isDbRebuilding() {
    return dbRebuilding;
  }

  /** Leaves the program: the modules stop, the activities close and the process ends. */
  public void exitApplication(Activity activity) {
    shutdownModules();
    if (activity != null) {
      activity.finishAffinity();
    }
    System.exit(0);
  }

  /** The full program: the device is registered and no subscription has run out. */
  public boolean isFullVersion() {
    return getDeviceInfoStore().isRegistered() && !isLimitedMode();
  }

  /** Name of the device platform the program runs on (mPOS, K17, NexGO...), for the settings texts. */
  public String getPlatformName() {
    return getDeviceType().getProductName();
  }

  public String getApplicationName() {
    return getVariant();
  }

  /** Folder of the program's own files. */
  public String getDataFolder() {
    return getFilesDir().getAbsolutePath();
  }

  public Version getVersion() {
    return getAppVersion();
  }

  public boolean supportsApiLevel(int sdkVersion) {
    return isSdkAtLeast(sdkVersion);
  }

  public PrefsStore getPrefsStore() {
    return getSettings();
  }

  public PrefsStore getPreferenceStore() {
    return getSettings();
  }

  public PrefsStore getSettingsStore() {
    return getSettings();
  }

  public PrefsStore getPreferences() {
    return getSettings();
  }

  public PrefsNamespace getPrefs(String namespace) {
    return getPreferenceSection(namespace);
  }

  public PrefsNamespace getPrefsNamespace(String namespace) {
    return getPreferenceSection(namespace);
  }

  public PrefsNamespace getNamespace(String namespace) {
    return getPreferenceSection(namespace);
  }

  public PrefsNamespace getSection(String namespace) {
    return getPreferenceSection(namespace);
  }

  /** Section/key reader, for the parts that read one setting. */
  public boolean getBoolean(String section, String key, boolean defValue) {
    return getSettings().readBooleanOr(section, key, defValue);
  }

  // ---- database ---------------------------------------------------------------------------------

  public PosDatabase getDatabase2() {
    return database;
  }

  public PosDatabase getPosDatabase() {
    return database;
  }

  public PosDatabase getDataModule() {
    return database;
  }

  public AndroPosDbHelper getDbHelper() {
    return dbHelper;
  }

  // ---- device -----------------------------------------------------------------------------------

  public DeviceTypeDetector getDeviceDetector() {
    return getDeviceProfile();
  }

  public DeviceTypeDetector getDeviceTypeDetector() {
    return getDeviceProfile();
  }

  public boolean isApiAtLeast(int sdkVersion) {
    return isSdkAtLeast(sdkVersion);
  }

  public boolean supportsApi(int sdkVersion) {
    return isSdkAtLeast(sdkVersion);
  }

  public boolean isApiLevelAtLeast(int sdkVersion) {
    return isSdkAtLeast(sdkVersion);
  }

  /** Keeps the screen on while the lock screen waits (released by releaseWakeLock). */
  @SuppressWarnings("deprecation")
  public synchronized void acquireWakeLock() {
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                               , "AndroPos:freeze");
    }
    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }
  }

  public synchronized void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /** Watches the soft keyboard for the screens (register/unregister their callbacks). */
  public synchronized SoftKeyboardWatcher getKeyboardWatcher() {
    if (keyboardWatcher == null) {
      keyboardWatcher = new SoftKeyboardWatcher();
    }
    return keyboardWatcher;
  }

  /** Tells the screens when the soft keyboard shows or hides. */
  public synchronized KeyboardNotifier getKeyboardNotifier() {
    if (keyboardNotifier == null) {
      keyboardNotifier = new KeyboardNotifier();
    }
    return keyboardNotifier;
  }

  /** The theme of the screens. */
  public int getThemeResId(boolean activity) {
    return R.style.AppTheme;
  }

  /**
   * True when the device locks the program itself (setting Basic/FreezeBySystem): the screens
   * then run no inactivity timer of their own.
   */
  public boolean isFrozenBySystem() {
    return getSettings().readBooleanOr("Basic", "FreezeBySystem", false);
  }

  /** The data exchange runs against the cloud (not the PC-Market server). */
  public boolean isCloudClient() {
    return getConnectionMode() == ConnectionMode.Cloud;
  }

  /**
   * A long task (e.g. the demo data) holds the screen: the dialogs then leave the soft keyboard
   * alone.
   */
  public void setScreenSaverOn(boolean on) {
    screenSaverOn = on;
  }

  public boolean isScreenSaverOn() {
    return screenSaverOn;
  }

  /** Automatic receipts mode (switched on by the service key sequence). */
  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isPaused() {
    return paused;
  }

  /** Non-fiscal mode (setting Basic/NotFiscal). */
  public boolean isNotFiscal() {
    return getSettings().readBooleanOr("Basic", "NotFiscal", false);
  }

  /**
   * The device keys (the K17 keyboard and service key sequences): the screens register with it to
   * receive them. Never null.
   */
  public synchronized SpecialKeyHandler getSpecialKeyHandler() {
    if (specialKeyHandler == null) {
      specialKeyHandler = new SpecialKeyHandler(null, null, getLogger());
    }
    return specialKeyHandler;
  }

  /** A dialog that takes the device keys while it is open (null when none). */
  public ActivityKeyHandler getKeyDialog() {
    return keyDialog;
  }

  public void setKeyDialog(ActivityKeyHandler listener) {
    keyDialog = listener;
  }

  /** The card and barcode reader (null when the device has none set up). */
  public BarcodeReader getCardService() {
    return cardService;
  }

  /** The cash drawer: the one the fiscal printer drives (none while no printer is set up). */
  public ManagedResource getFiscalDevice() {
    final FiscalPrinter printer = fiscalPrinter;
    return printer == null ? cashDrawer : new ManagedResource() {
      @Override public void openDrawer() throws app.lifecycle.CashDrawerException {
        try {
          printer.openDrawer();
        } catch (fiscal.printer2.PrinterException e) {
          throw new app.lifecycle.CashDrawerException(e.getMessage(), e);
        }
      }
      @Override public void dispose() { }
    };
  }

  /**
   * Closes the screen in front (the sale) before the device powers off; the sale screen first
   * freezes its open receipt, which it reopens at the next start.
   */
  public void closeSaleActivity() {
    final Activity activity = currentActivity;
    if (activity instanceof pl.com.galnolix.android.andropos.activities.ActivitySale)
      ((pl.com.galnolix.android.andropos.activities.ActivitySale) activity).freezeReceiptOnShutdown();
    if (activity != null && !activity.isFinishing()) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.finish();
        }
      });
    }
  }

  /** The activity now in front (null when none). */
  public void setActivity(Activity activity) {
    currentActivity = activity;
  }

  public Activity getActivity() {
    return currentActivity;
  }

  // ---- privileges -------------------------------------------------------------------------------

  /** Checks the operator's privileges (the callers know it under several names). */
  public synchronized AuthHandler getAuthHandler() {
    if (authHandler == null) {
      authHandler = new AuthHandler(this);
    }
    return authHandler;
  }

  public AuthHandler getPrinterConfig() { return getAuthHandler(); }
  public AuthHandler getPermissionManager() { return getAuthHandler(); }
  public AuthHandler getPermissions() { return getAuthHandler(); }
  public AuthHandler getAuthorizationManager() { return getAuthHandler(); }
  public AuthHandler getRightsManager() { return getAuthHandler(); }
  public AuthHandler getAccessManager() { return getAuthHandler(); }
  public AuthHandler getAuthorization() { return getAuthHandler(); }
  public AuthHandler getConfirmationManager() { return getAuthHandler(); }
  public AuthHandler getConfirmations() { return getAuthHandler(); }
  public AuthHandler getConfirmationService() { return getAuthHandler(); }
  public AuthHandler confirmations() { return getAuthHandler(); }

  // ---- backup -----------------------------------------------------------------------------------

  public BackupController getBackupManager() {
    return getPrinter();
  }

  public BackupController getArchiver() {
    return getPrinter();
  }

  // ---- operator session -------------------------------------------------------------------------

  /**
   * Logs the operator in. The opening cash is entered at the start of a cashier shift (zero
   * when shifts are off or the shift is already open).
   */
  public void setOperator(Operator op, Decimal openingCash) {
    operator = op;
    sessionId++;
    MonitoringFactory.model.setSelection(IdFactories.create().ofInt(op == null ? 0 : op.getOperatorId()));
    getLogger().log( Level.INFO
                   , String.format("Zalogowano operatora %s (stan początkowy %s)"
                                  , op == null ? "-" : op.getFullName()
                                  , openingCash));
    // the operator's shift opens (or resumes) at login, with the cash-in the login asked for
    if (op != null) {
      try {
        getShiftManager().openShift(op, openingCash);
      } catch (Exception e) {
        getLogger().logWithCause(Level.SEVERE, "Błąd otwarcia zmiany kasjera", e);
      }
    }
  }

  public Operator getOperator() {
    return operator;
  }

  public Operator getCashier() {
    return operator;
  }

  public Operator getCurrentOperator() {
    return operator;
  }

  /** Id of the logged-in operator, -1 when nobody is logged in. */
  public int getOperatorId() {
    return operator == null ? -1 : operator.getOperatorId();
  }

  public void logoutOperator() {
    if (operator != null) {
      getLogger().log(Level.INFO, "Wylogowano operatora " + operator.getFullName());
    }
    operator = null;
  }

  public void logoutOperator2() {
    logoutOperator();
  }

  // The data exchange with the store server as the screens see it (state listeners, start,
  // progress): the sync engine of app/dataexchange2 over the POS's store-server account, applying
  // the imported data through app.dataexchange.DataExchangeImporter; a no-op hub while the
  // exchange is off (setting DataExchange/IsEnabled).
  private final ActivityObserverHub noDataExchange = new NullSyncListener();
  private ActivityObserverHub dataExchange = null;

  public synchronized ActivityObserverHub getDataExchange() {
    if (dataExchange == null) {
      if (database == null || !getPrefs("DataExchange").getBoolean("IsEnabled", false)) {
        return noDataExchange;
      }
      try {
        app.dataexchange2.RegistrationOptions options = new app.dataexchange2.RegistrationOptions();
        app.session.ServerSession session = app.session.ServerSessionFactory.create(options.getEndpoints(), getLogger(),
            "StoreChainServer", "SCS_InitDataExc", 60, false, getVersion(), "Dbx", false,
            options.getProxyHost(), options.getProxyPort(), options.getProxyUser(), options.getProxyPassword());
        datasync.ServerConnection connection = app.dataexchange2.SessionFactory.createExchange(session, options.getCashRegisterNo(),
            app.exchange2.CloudExchangeSession.ExchangeMode.Online, getVersion().toArray(), getVariant(), options);
        datasync.ExchangePropertyStore properties = new datasync.ExchangePropertyStore(database);
        // DataExchange/SyncTime: minutes between two synchronizations
        int syncMinutes = StringUtils.parseIntOr(getSettings().readStringOr("DataExchange", "SyncTime", "5"), 5);
        dataExchange = app.dataexchange2.SessionFactory.createSession(getPrefs("DataExchange"), connection, database,
            syncMinutes * 60, false, getLogger(), properties,
            new app.dataexchange.DataExchangeImporter(database, properties, getLogger()));
      } catch (java.io.IOException | RuntimeException ex) {
        getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia wymiany danych", ex);
        return noDataExchange;
      }
    }
    return dataExchange;
  }

  /** Whether some installed application can open the address. */
  public boolean canOpenUrl(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(getPackageManager()) != null;
  }

  /** Opens the address in the browser (or the application registered for it). */
  public void openExternalUri(String url, Activity activity) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  // ---- shop, point of sale, database upkeep ------------------------------------------------------

  private FiscalSettings shopInfo = null;
  /** The fiscal printer the start chose from the settings (null until one is set up). */
  private FiscalPrinter fiscalPrinter = null;

  /** The point of sale this program runs as: the active local one (type 0) of the Pos table. */
  public Pos getPos() {
    try {
      PosList list = getDatabase().getPosList();
      return list.size() > 0 ? list.get(0) : null;
    } catch (DatabaseException ex) {
      getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
      return null;
    }
  }

  /** Reads the shop data (DaneSklepu) again, after an import or an edit. */
  public void loadShopInfo() {
    try {
      shopInfo = getDatabase().readShopInfo();
    } catch (DatabaseException ex) {
      getLogger().logWithCause(Level.WARNING, ex.getMessage(), ex);
    }
  }

  public FiscalSettings getShopInfo() {
    if (shopInfo == null) {
      loadShopInfo();
    }
    return shopInfo;
  }

  /** One section of the settings. */
  public PrefsNamespace basicSettings(String section) {
    return getSettings().getSection(section);
  }

  public FiscalPrinter getFiscalPrinter() {
    return fiscalPrinter;
  }

  /** Deletes the documents: receipts with their rows, reports, shifts and the logs. */
  public void deleteDocuments(ProgressDialogReporter reporter, boolean compact) throws DatabaseException {
    PosDatabase.TableName[] tables = {
        PosDatabase.TableName.ReceiptDescription, PosDatabase.TableName.ReceiptItem
      , PosDatabase.TableName.ReceiptItemIndex, PosDatabase.TableName.ReceiptItemRule
      , PosDatabase.TableName.ReceiptCurrency, PosDatabase.TableName.ReceiptPayment
      , PosDatabase.TableName.ReceiptPaymentBon, PosDatabase.TableName.ReceiptVat
      , PosDatabase.TableName.ReceiptPoints, PosDatabase.TableName.ReceiptPointsParam
      , PosDatabase.TableName.Receipt, PosDatabase.TableName.ReceiptToReceipt
      , PosDatabase.TableName.PaymentPlan, PosDatabase.TableName.FiscalReportVat
      , PosDatabase.TableName.FiscalReport, PosDatabase.TableName.FiscalReportECopy
      , PosDatabase.TableName.OperatorShift, PosDatabase.TableName.PosKuponDRS
      , PosDatabase.TableName.PosOpakDRS, PosDatabase.TableName.PosDaneOpakDRS
      , PosDatabase.TableName.LogOperation, PosDatabase.TableName.LogValChangeNum
      , PosDatabase.TableName.LogValChangeTxt };
    clearTables(reporter, tables, compact);
  }

  /**
   * Deletes the lists (products, customers, rules...). With all, the operators, payment forms,
   * VAT rates and currencies go too.
   */
  public void deleteLists(ProgressDialogReporter reporter, boolean all) throws DatabaseException {
    PosDatabase.TableName[] tables = {
        PosDatabase.TableName.Barcode, PosDatabase.TableName.ProductDescription
      , PosDatabase.TableName.Product, PosDatabase.TableName.ProductGroup
      , PosDatabase.TableName.ProductGroupTree, PosDatabase.TableName.Customer
      , PosDatabase.TableName.CustomerDescription, PosDatabase.TableName.CustomerCard
      , PosDatabase.TableName.CustomerAccount, PosDatabase.TableName.DiscountLevel
      , PosDatabase.TableName.DiscountDefined, PosDatabase.TableName.Stock
      , PosDatabase.TableName.PointsRule, PosDatabase.TableName.PointsRuleParam
      , PosDatabase.TableName.PointsRuleProduct, PosDatabase.TableName.PointsRuleProductCode
      , PosDatabase.TableName.Image, PosDatabase.TableName.ImageParam
      , PosDatabase.TableName.ImageRelation, PosDatabase.TableName.Phrase
      , PosDatabase.TableName.GastroElement, PosDatabase.TableName.GastroElementList
      , PosDatabase.TableName.GastroTransition, PosDatabase.TableName.ProdOpak
      , PosDatabase.TableName.FrakcjaDRS, PosDatabase.TableName.Ingredient };
    clearTables(reporter, tables, false);
    if (all) {
      clearTables(reporter, new PosDatabase.TableName[] {
          PosDatabase.TableName.PaymentForm, PosDatabase.TableName.Currency
        , PosDatabase.TableName.VatRate, PosDatabase.TableName.UnitName }, false);
    }
  }

  /** Compacts the database file after a clean-up. */
  public void clearGarbage(ProgressDialogReporter reporter) throws DatabaseException {
    reporter.setStageDescription(getString(R.string.app_progress_vacuum));
    dbHelper.getWritableDatabase().execSQL("VACUUM");
  }

  private void clearTables(ProgressDialogReporter reporter, PosDatabase.TableName[] tables, boolean compact) throws DatabaseException {
    for (PosDatabase.TableName table : tables) {
      reporter.setStageDescription(table.name());
      getDatabase().clearTable(table, new app.filter.Filter[0]); // deletes the rows (the 1-arg clearTable only blanks ExternalId)
    }
    if (compact) {
      clearGarbage(reporter);
    }
  }

  /** Back to the state after installation: database and settings deleted, program started anew. */
  public void factoryReset() {
    shutdownModules();
    if (dbHelper != null) {
      dbHelper.close();
    }
    deleteDatabase("AndroPos.db");
    getSettings().getSharedPreferences().edit().clear().commit();
    restartApp();
  }

  /**
   * Logs in the first active operator whose profile has the role (the maintenance menu's test
   * receipts, the document editor when nobody is logged in); nobody is logged in when none has it.
   */
  public void loginWithRole(app.catalog.OperatorProfile.OperatorRole role) throws DatabaseException {
    app.catalog.CustomerList operators = getDatabase().getOperators(false, true, false);
    for (int i = 0; i < operators.size(); i++) {
      Operator op = operators.get(i);
      if (op.getRole() == role) {
        setOperator(op, decimal.Amounts.ZERO);
        return;
      }
    }
  }

  /** Starts the launcher activity of an installed application; false when it is not installed. */
  public boolean launchPackage(Activity activity, String packageName) {
    Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null)
      return false;
    activity.startActivity(intent);
    return true;
  }

  /** The folder of the generated PDF documents (TPdfFileProvider serves it). */
  public String getPdfFolder() {
    return getFilesDir() + "/pdf/";
  }

  /** A document type's name and the number the next document of it takes. */
  public static class DocInfo {
    public int nameResId;
    /** The next value of the type's monthly counter (PosDocCounter). */
    public int counter;
    /** That number as the document shows it. */
    public String docNo;
  }

  public DocInfo describeDocument(PosDatabase.DocumentType type, int kind) {
    DocInfo info = new DocInfo();
    info.nameResId = type.getFlags();
    try {
      info.counter = getDatabase().findIntValue(type, kind) + 1;
    } catch (DatabaseException ex) {
      getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
      info.counter = 1;
    }
    info.docNo = String.valueOf(info.counter);
    return info;
  }

  /** The RAD3 (mPlatform) service works in the Europlatform environment (setting MplatformRAD3/RAD3Environment "EP"). */
  public boolean isRad3EpEnvironment() {
    return "EP".equalsIgnoreCase(getPrefsStore().getString("MplatformRAD3", "RAD3Environment", ""));
  }

  private static service.registry.ServiceRegistry<coupon.Campaign> voucherServices = null;

  /** The coupon (voucher) campaign services that payments use; the coupon modules register in it. */
  public static synchronized service.registry.ServiceRegistry<coupon.Campaign> getVoucherServices() {
    if (voucherServices == null) voucherServices = new service.registry.ServiceMap<coupon.Campaign>();
    return voucherServices;
  }

  private final java.util.List<app.scale.Scale> posScales = new java.util.ArrayList<>();
  private boolean posScalesOpened = false;

  /**
   * The scales of the settings sections "Scales" and "Scales2" (DeviceType, Port), made on the first
   * call (and the first after a restart of the modules) on the port their Port setting names; empty
   * while no scale is configured (SpoofScale).
   */
  public java.util.List<app.scale.Scale> getPosScales() {
    synchronized (posScales) {
      if (!posScalesOpened) {
        posScalesOpened = true;
        for (String section : new String[] {"Scales", "Scales2"}) {
          PrefsNamespace settings = getSection(section);
          String type = settings.readStringOr("DeviceType", "SpoofScale");
          if (type.isEmpty() || type.equalsIgnoreCase("SpoofScale")) continue;
          try {
            comm.CommPort port = pl.com.galnolix.android.serialport.SerialPortFactory.createPortForDriver(this,
                pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(settings.readStringOr("Port", "")).getType(), getLogger());
            posScales.add(app.scale.ScaleFactory.create(type, settings, port, getLogger()));
          } catch (app.scale.ScaleException e) {
            getLogger().logWithCause(Level.SEVERE, "Błąd inicjalizacji wagi (" + section + ")", e);
          }
        }
      }
    }
    return posScales;
  }

  /** The screens' look: a theme, or the terminal whose screen the layouts are made for. */
  public enum TerminalModel {
    Default, Dark, DarkBlack, ScoBf, Sunmi, SunmiPortrait, K17, K2Pay, NexGo, Pax, AldelinSDF64
  }

  /** The sale screen's layout length. */
  public enum ItemLength {
    NotLong, Long
  }

  /** The image caches: the general one and the one of the sale panels' buttons. */
  public enum ImageCacheGroup {
    General, Panels
  }

  /** How the program is registered for the data exchange. */
  public enum RegistrationMode {
    NotRegistered, RegisteredRalteDex, RegisteredCloud
  }

  /** Which product text the product tiles show under the name. */
  public enum ItemDescriptionType {
    Text, Desc1, Desc2, Desc3, Desc4, Desc5
  }

  /** The look the setting Basic/UiLayout names; unset, the one made for the device's screen. */
  public TerminalModel getUiLayout() {
    String name = getSettings().readStringOr("Basic", "UiLayout", "");
    for (TerminalModel model : TerminalModel.values()) {
      if (model.name().equals(name)) {
        return model;
      }
    }
    switch (getDeviceType()) {
      case K17_Next: case K17_NextOnline: case K19_One: case K30_NextPro: case K31_OnePro:
        return TerminalModel.K17;
      case NexGo: return TerminalModel.NexGo;
      case Pax: return TerminalModel.Pax;
      case Sunmi: return TerminalModel.Sunmi;
      case SunmiPortrait: return TerminalModel.SunmiPortrait;
      case K2Pay: return TerminalModel.K2Pay;
      case AldelinSDF64: return TerminalModel.AldelinSDF64;
      default: return TerminalModel.Default;
    }
  }

  /** Code of the default currency (the list of currencies in the database), "" when none is set. */
  public String getDefaultCurrency() throws DatabaseException {
    app.catalog.Currency2 currency = getDatabase().getCurrencies(true, true, false).findDefault();
    return currency == null ? "" : currency.getCode();
  }

  /** Setting Basic/ZeroPriceAllowed: a gastro set may be sold with a zero-priced element. */
  public boolean isZeroPriceAllowed() {
    return getSettings().readBooleanOr("Basic", "ZeroPriceAllowed", false);
  }

  /** Writes appinfo.xml (program, device, database and licence facts) for the About screen and the upload. */
  public JsonObject buildSystemReport() throws IOException {
    return writeAppInfo(null, getString(R.string.app_name));
  }

  /** The self-checkout look (ScoBf): the screens then hide the cashier's functions. */
  public boolean isScoBfTerminal() {
    return getUiLayout() == TerminalModel.ScoBf;
  }

  /** The cash drawer opens with the sale and the cash documents (setting Basic/DrawerControl). */
  public boolean isDrawerControlEnabled() {
    return getSettings().readBooleanOr("Basic", "DrawerControl", false);
  }

  /** Amounts are typed without a decimal point, the last two digits being the grosze (setting Basic/DotlessMode). */
  public boolean isDotlessMode() {
    return getSettings().readBooleanOr("Basic", "DotlessMode", false);
  }

  private final java.util.EnumMap<ImageCacheGroup, ResourceCache<String, Bitmap>> imageCaches =
      new java.util.EnumMap<>(ImageCacheGroup.class);

  /**
   * The images of one group, kept as PNG files under files/images/<group>/ with a memory layer; a
   * missing image read as not urgent (a product key's picture) is the photo placeholder that the
   * product lists show.
   */
  public synchronized ResourceCache<String, Bitmap> getImageCache(ImageCacheGroup group) {
    ResourceCache<String, Bitmap> cache = imageCaches.get(group);
    if (cache == null) {
      File folder = new File(getFilesDir(), "images" + File.separator + group.name().toLowerCase(Locale.ROOT) + File.separator);
      cache = ImageCaches.createImageCache(new FileImageStore(folder),
          android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.icon_photo), getLogger());
      imageCaches.put(group, cache);
    }
    return cache;
  }

  /** Setting Tango/IgnoreLeadingZeroes: leading zeros of a typed or scanned barcode are dropped (product editor, additional barcodes). */
  public boolean isIgnoreLeadingZeroes() {
    return getSettings().readBooleanOr("Tango", "IgnoreLeadingZeroes", false);
  }

  /** Setting Basic/EanChecksum: the check digit of an EAN-8/EAN-13 barcode typed in the product editors is checked. */
  public boolean isEanChecksumChecked() {
    return getSettings().readBooleanOr("Basic", "EanChecksum", false);
  }

  /** Setting Basic/DuplicateNames: two products may have the same name. */
  public boolean isDuplicateNameAllowed() {
    return getSettings().readBooleanOr("Basic", "DuplicateNames", false);
  }

  /** Setting Basic/ExternalRelease: the external release document (and its number series) is used. */
  public boolean isExternalReleaseDisabled() {
    return !getSettings().readBooleanOr("Basic", "ExternalRelease", false);
  }

  private static ReceiptListenerSet receiptListeners = null;

  /**
   * The electronic receipt journal, made on first use from the "Monitoring" settings
   * (ConnectionType, HttpHost), and again after the modules stop (shutdownModules); events always go to the log under the POS name. A journal that
   * can't be made (a wrong address) leaves only the log.
   */
  public static synchronized ReceiptListenerSet getReceiptListeners() {
    if (receiptListeners == null) {
      TAppAndroPos app = getInstance();
      Pos pos = app.getDatabase() != null ? app.getPos() : null;
      String posName = pos != null ? pos.getName() : "";
      try {
        PrefsNamespace monitoring = app.getPrefs("Monitoring"); // the serial journal's port: Monitoring/SerialConnectString
        receiptListeners = JournalFactory.createFromSettings(monitoring, "SerialPort".equals(monitoring.readStringOr("ConnectionType", ""))
            && !monitoring.readStringOr("SerialConnectString", "").isEmpty() ? app.cardPort(monitoring, "SerialConnectString") : null, getLogger(), posName);
      } catch (ReceiptException ex) {
        getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
        receiptListeners = JournalFactory.createLoggingListener(getLogger(), posName);
      }
      // a journal made anew (after shutdownModules) while an operator is logged in sends that cashier, as his shift's events set it
      if (app.getOperator() != null) receiptListeners.onOperatorSet(app.getOperator().getFullName(), "");
    }
    return receiptListeners;
  }

  /** The sale screen's layout for long (wide) screens or the others: Android's long/notlong screen class. */
  public ItemLength getScreenLayout() {
    int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
    return size == Configuration.SCREENLAYOUT_LONG_YES ? ItemLength.Long : ItemLength.NotLong;
  }

  /** Prints report templates to PDF files in the PDF folder. */
  public TemplatePrinter getPdfExporter() {
    return new PdfExporter(new String[] { getPdfFolder() });
  }

  /** A NIP that the KSeF service uses in place of the token while testing (KSeF configuration "NipTestowy"); empty when none. */
  public String getTestNip() {
    try {
      String nip = getDatabase().readKeyValue("KSeFKonfig", "NipTestowy");
      return nip == null ? "" : nip;
    } catch (Exception ex) {
      return "";
    }
  }

  /** Setting Basic/ShowNamesOnCodeEntry: the sale screen shows the name of the product whose code is being typed. */
  public boolean isProductSearchEnabled() {
    return getSettings().readBooleanOr("Basic", "ShowNamesOnCodeEntry", false);
  }

  /** Setting Basic/CloseAfterReceipt: the sale screen closes after a receipt is finished. */
  public boolean isCloseAfterReceipt() {
    return getSettings().readBooleanOr("Basic", "CloseAfterReceipt", false);
  }

  /** Setting Basic/ScanBeep: the scanner beeps itself; when off, the sale screen plays the notification sound. */
  public boolean useScanBeep() {
    return getSettings().readBooleanOr("Basic", "ScanBeep", true);
  }

  /** A scale is set up and opened (the device set-up's scales). */
  public boolean isScaleEnabled() {
    return !getPosScales().isEmpty();
  }

  /** Setting Basic/SaleA8Key: key A8 of the sale screen runs its action as a single key press. */
  public boolean isSaleA8KeyEnabled() {
    return getSettings().readBooleanOr("Basic", "SaleA8Key", false);
  }

  /** Setting Basic/EnterAsPlu: the Enter key works as the PLU key on the sale screen. */
  public boolean isEnterAsPlu() {
    return getSettings().readBooleanOr("Basic", "EnterAsPlu", false);
  }

  /** The D key panels (setting Basic/ButtonsDPanels, 1 page when missing) are shown when there is at least one. */
  public boolean isButtonsDEnabled() {
    return StringUtils.toInt(getSettings().getString("Basic", "ButtonsDPanels", "1"), 1) > 0;
  }

  /** Setting Basic/BottomPanels: the sale layout has the bottom key panels. */
  public boolean hasBottomPanels() {
    return getSettings().readBooleanOr("Basic", "BottomPanels", true);
  }

  /** Setting Basic/FixedLeftPanel: the left panel's keys keep their own look and can't be set up by a long press. */
  public boolean usesFixedLeftPanel() {
    return getSettings().readBooleanOr("Basic", "FixedLeftPanel", false);
  }

  /** Setting Basic/SimplifiedMode: a cashier sees only the favourites and edits no receipt line. */
  public boolean isSimplifiedMode() {
    return getSettings().readBooleanOr("Basic", "SimplifiedMode", false);
  }

  /** Setting Basic/SecondScreenShared: the second screen is shared, so the sale screen does not suspend it. */
  public boolean isSecondScreenShared() {
    return getSettings().readBooleanOr("Basic", "SecondScreenShared", false);
  }

  /** Setting Basic/Payments: the payment dialog follows a finished sale. */
  public boolean isPaymentsEnabled() {
    return getSettings().readBooleanOr("Basic", "Payments", true);
  }

  private static final int[] BUTTON_COLORS = { R.color.btn_key_col0, R.color.btn_key_col1, R.color.btn_key_col2,
      R.color.btn_key_col3, R.color.btn_key_col4, R.color.btn_key_col5 };
  private static final int[] BUTTON_DRAWABLES = { R.drawable.btn_key_col0, R.drawable.btn_key_col1, R.drawable.btn_key_col2,
      R.drawable.btn_key_col3, R.drawable.btn_key_col4, R.drawable.btn_key_col5 };

  /** The colours a sale key may be given (the colour pick of the key set-up). */
  public java.util.ArrayList<Integer> getButtonColors() {
    java.util.ArrayList<Integer> colors = new java.util.ArrayList<>();
    for (int id : BUTTON_COLORS) {
      colors.add(getResources().getColor(id));
    }
    return colors;
  }

  /** The key background of one of getButtonColors(); 0 when the colour is none of them. */
  public int getButtonDrawable(int color) {
    for (int i = 0; i < BUTTON_COLORS.length; i++) {
      if (getResources().getColor(BUTTON_COLORS[i]) == color) {
        return BUTTON_DRAWABLES[i];
      }
    }
    return 0;
  }

  /** The DRS deposit machine is registered: its settings (DRSCompService) are saved only after a successful registration. */
  public boolean isDrsSerialized() {
    return !getSettings().readStringOr("DRSCompService", "LocationId", "").isEmpty();
  }

  /** The service menu offers the test-receipt generator outside test mode too (setting Basic/AutoReceipts). */
  public boolean isAutoReceiptsEnabled() {
    return getSettings().readBooleanOr("Basic", "AutoReceipts", false);
  }

  private static final EventLog eventLog = new EventLog();

  /** The log of the operators' service actions (logout from the service menu, daily report). */
  public static EventLog getEventLog() {
    return eventLog;
  }

  /** Writes the operators' service actions to the application log. */
  public static class EventLog {
    public void logLogout(int operatorId, String role) {
      getLogger().log(Level.INFO, "Wylogowanie operatora " + operatorId + " (" + role + ")");
    }

    public void logDailyReport(int operatorId) {
      getLogger().log(Level.INFO, "Raport dobowy, operator " + operatorId);
    }
  }

  /** The report layouts (res/raw) that the report screens print and export to PDF. */
  public app.print.template.TemplateSource getTemplateSource() {
    return pdfexport.ReportFactory.createPageSource(getPdfExporter(), null, null);
  }

  /** A Trifft gateway built from the LoyaltyService/Trifft settings (the connection test of the settings screen). */
  public static app.trifft.service.TrifftGateway createStoreConnection(io.printer.connection.AppLogger logger) {
    PrefsStore prefs = getSettings();
    Pos pos = getInstance().getPos();
    return new app.trifft.service.TrifftGateway(logger,
        prefs.readStringOr("LoyaltyService", "Trifft/ApiAddress", "http://127.0.0.1"),
        prefs.readStringOr("LoyaltyService", "Trifft/Token", ""),
        prefs.readStringOr("LoyaltyService", "Trifft/VenueID", ""),
        String.valueOf(pos == null ? 0 : pos.getNumber()),
        prefs.readIntOr("LoyaltyService", "Trifft/Timeout", 10), null, false);
  }

  /** Deletes the product lists only (products, barcodes, groups, stock), as before a fresh import. */
  public void clearProductLists(ProgressDialogReporter reporter) throws DatabaseException {
    clearTables(reporter, new PosDatabase.TableName[] {
        PosDatabase.TableName.Barcode, PosDatabase.TableName.ProductDescription
      , PosDatabase.TableName.Product, PosDatabase.TableName.ProductGroup
      , PosDatabase.TableName.ProductGroupTree, PosDatabase.TableName.Stock }, false);
  }

  /**
   * The gastronomy panels (frozen receipts, tables) are switched on: the menu's gastro switch-on
   * (after the licence text is accepted) writes the date and version to SerialShadow/" mPOSGastro".
   */
  public boolean hasGastroPanels() {
    String value = getDatabase().readKeyValue("SerialShadow", " mPOSGastro");
    return value != null && !value.isEmpty();
  }

  /** The POS's code for the PC-Paragon receipt export (receiptexport.ReceiptSender): the Pos record's name; null without one. */
  public String getPosCode() {
    Pos pos = getPos();
    return pos != null ? pos.getName() : null;
  }

  /** The floating camera scanner widget; its service registers itself here on every start command. */
  private pl.com.galnolix.android.commonui.floatingwidget.TFloatingWidgetService floatingWidgetService = null;

  public void setFloatingWidgetService(pl.com.galnolix.android.commonui.floatingwidget.TFloatingWidgetService service) {
    floatingWidgetService = service;
  }

  /** Optional features of this installation, as the settings set them (receiptexport.NielsenInfoActivity). */
  public Features getFeatures() {
    return new Features();
  }

  public class Features {
    /** A feature bought for this device: its entry in the serial store (never granted here). */
    public boolean isEnabled(String name) {
      return getRegistration().isAnySerialValid(name);
    }

    /** The TPK receipt export is set up (setting TPK/Enabled, set on registration). */
    public boolean isNielsenAvailable() {
      return getSettings().readBooleanOr("TPK", "Enabled", false);
    }
  }

  /**
   * Serial port key the BarcodeReader1/Port setting falls back to: the one port path the serial
   * port code names itself (TSerialPortNative adds it on Sunmi T10 devices).
   */
  public String getSerialPortPath() {
    return "Native:/dev/ttyHSL1";
  }

  /**
   * Builds the barcode reader from the settings sections "BarcodeReader1" and "BarcodeReader2" (Port,
   * Protocol; one reader serving both) and keeps it as the card service; with no port set, the PAX terminal's own scanner on a
   * PAX terminal; otherwise, or when the reader cannot start, a reader that reads nothing. The previous reader is disconnected first, the new one connected.
   */
  public void initBarcodeReader(Activity activity) {
    if (cardService != null) {
      cardService.removeAllListeners();
      try {
        cardService.disconnect();
      } catch (app.barcode.ReaderException ex) {
        getLogger().logWithCause(Level.WARNING, "Błąd zamknięcia czytnika kodów", ex);
      }
    }
    // both readers the port settings name (BarcodeReader1, BarcodeReader2: a port while the DeviceType is not "Spoof")
    java.util.ArrayList<app.barcode.SerialReaderConfig> configs = new java.util.ArrayList<>();
    for (String name : new String[] { "BarcodeReader1", "BarcodeReader2" }) {
      PrefsNamespace section = basicSettings(name);
      final String portName = section.getString("Port", "");
      final String protocol = section.getString("Protocol", "Standard");
      if (portName == null || portName.isEmpty() || "Spoof".equals(section.getString("DeviceType", ""))) {
        continue;
      }
      final comm.CommPort port = pl.com.galnolix.android.serialport.SerialPortFactory.createPort(activity
          , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(portName).getType());
      configs.add(new app.barcode.SerialReaderConfig() {
        public byte[] getIdleBytes() { return new byte[0]; }
        public byte[] getInitBytes() { return new byte[0]; }
        public String getPortName() { return portName; }
        public byte[] getListeningBytes() { return new byte[0]; }
        public int getPollDelay() { return 100; }
        public boolean isRtsEnabled() { return false; }
        public comm.CommPort getPort() { return port; }
        public String getProtocol() { return protocol; }
      });
    }
    // with no port set, a PAX terminal reads through its own scanner: the barcode interface of the
    // terminal-management app pl.pep.mngapp (whose payment and print interfaces the PeP2 card service and the PAX printer use)
    boolean pax = getDeviceInfo().getModel() == pl.com.galnolix.android.device.DeviceInfo.DeviceModel.Pax;
    if (configs.isEmpty() && !pax) {
      cardService = app.barcode.BarcodeReaderFactory.createDummyReader();
      return;
    }
    try {
      cardService = configs.isEmpty() ? app.barcode.BarcodeReaderFactory.createContextReader(getLogger(), activity)
          : app.barcode.BarcodeReaderFactory.createPortReader(
          configs.toArray(new app.barcode.SerialReaderConfig[0]), getLogger());
      cardService.connect();
    } catch (app.barcode.ReaderException ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd inicjacji czytnika kodów", ex);
      cardService = app.barcode.BarcodeReaderFactory.createDummyReader();
    }
  }

  private app.display.FieldDisplay customerDisplay;
  private FiscalPrinter customerDisplayPrinter;

  /**
   * The customer display as text fields: the display of the fiscal printer when the printer has
   * one (app.display.Display2, e.g. the K17 printer), opened once per printer; otherwise, or when
   * it cannot be opened, a display that shows nothing.
   */
  public synchronized app.display.FieldDisplay getCustomerDisplay() {
    FiscalPrinter printer = getFiscalPrinter();
    if (customerDisplay == null || customerDisplayPrinter != printer) {
      customerDisplayPrinter = printer;
      customerDisplay = null;
      // the factory hands every driver wrapped in LockedFiscalPrinter: the display is the driver's
      Object device = printer instanceof fiscal.printer2.LockedFiscalPrinter ? ((fiscal.printer2.LockedFiscalPrinter) printer).getDelegate() : printer;
      if (device instanceof app.display.Display2) {
        try {
          customerDisplay = app.display.DisplayFactory.create((app.display.Display2) device, null);
        } catch (app.display.DisplayException ex) {
          getLogger().logWithCause(Level.SEVERE, "Błąd otwarcia wyświetlacza klienta", ex);
        }
      }
      if (customerDisplay == null) {
        customerDisplay = new app.display.FieldDisplay() {
          public void clear() { }
          public void update(app.display.Field2[] fields) { }
          public void dispose() { }
          public void flush() { }
        };
      }
    }
    return customerDisplay;
  }

  /**
   * Which product text the product tiles show under the name: the receipt lines' description
   * mode (setting FiscalPrinter/PrintLineDescription, DESC1..DESC5 by name); any other mode is
   * Text (no description in the list, the barcode on large icons).
   */
  public ItemDescriptionType getPrintLineMode() {
    String mode = basicSettings("FiscalPrinter").getString("PrintLineDescription", "NONE");
    for (ItemDescriptionType type : ItemDescriptionType.values()) {
      if (type.name().equalsIgnoreCase(mode)) {
        return type;
      }
    }
    return ItemDescriptionType.Text;
  }

  private app.tlv.DeviceManager paymentServices;

  /**
   * The payment services (card terminals) by name: one registry, made on first use, that takes
   * several services (its closeDevice registers one); SaleWorker's day close, the payment form
   * and the card service chooser list them.
   */
  public synchronized app.tlv.DeviceManager getPaymentServices() {
    if (paymentServices == null) {
      paymentServices = app.tlv.PaymentFactory.createRegistry(true);
    }
    return paymentServices;
  }

  /**
   * The payment service of a payment form by its name (PaymentForm.getCardPaymentService()), from
   * getPaymentServices(); the payment dialog asks it whether the terminal is driven by the
   * program (isActive) and takes cashback (isReadyToUse: the drivers' supportsCashback slot).
   */
  public app.tlv.PaymentDevice getPinpad(String serviceName) throws app.tlv.CardPaymentException {
    return getPaymentServices().openDevice(serviceName);
  }

  /** PC-Loyalty points pay a receipt (setting LoyaltyService/PcLoyaltyOnline/PCLPointsPmtService). */
  public boolean isPointsPaymentEnabled() {
    return getSettings().readBooleanOr("LoyaltyService", "PcLoyaltyOnline/PCLPointsPmtService", false);
  }

  /** PC-Loyalty vouchers pay a receipt (setting LoyaltyService/PcLoyaltyOnline/PelnoZaPmtService). */
  public boolean isCouponPaymentEnabled() {
    return getSettings().readBooleanOr("LoyaltyService", "PcLoyaltyOnline/PelnoZaPmtService", false);
  }

  /** The cash paid must be typed in: the cash key alone does not pay the rest (setting Basic/CashEntryRequired). */
  public boolean isCashEntryRequired() {
    return getSettings().readBooleanOr("Basic", "CashEntryRequired", false);
  }

  private androidx.fragment.app.DialogFragment paymentDialog;

  /** The payment dialog while it is on screen (set on its resume, cleared on its pause). */
  public void setPaymentDialog(androidx.fragment.app.DialogFragment dialog) {
    paymentDialog = dialog;
  }

  public void clearPaymentDialog() {
    paymentDialog = null;
  }

  private static service.registry.ServiceRegistry<app.rpc.RemoteService> remoteServices = null;

  /**
   * The store services (DRS deposit system) by name, one registry made on first use; the pack bag
   * reporter and the DRS status dialog take the first one registered.
   */
  public static synchronized service.registry.ServiceRegistry<app.rpc.RemoteService> getRemoteServices() {
    if (remoteServices == null) {
      remoteServices = app.rpc.ServiceFactory.create();
    }
    return remoteServices;
  }

  /** The PC-Loyalty online extension is switched on (setting LoyaltyService/PcLoyaltyOnline). */
  public boolean hasActiveExtension() {
    return getSettings().readBooleanOr("LoyaltyService", "PcLoyaltyOnline", false);
  }

  /** The PC-Loyalty offline rules service is switched on (setting LoyaltyService/PcLoyaltyOffline). */
  public boolean hasOeLoyaltyService() {
    return getSettings().readBooleanOr("LoyaltyService", "PcLoyaltyOffline", false);
  }

  private app.client.lookup.ClientSearch clientSearch;

  /** The company lookup by NIP (customer lists, VAT-payer checks): the company-register services registered in it, asked in turn. */
  public synchronized app.client.lookup.ClientSearch getClientSearch() {
    if (clientSearch == null) {
      clientSearch = new app.client.lookup.ClientSearch();
      clientSearch.register(new app.vat.bivat.BiVatPayerService(getLogger()));
      // company data by NIP: GUS REGON, then SOLVORIA when switched on; VAT-payer status: KAS.
      // Settings ImportKontr/GUS_Url, SOLVORIA_Url, KAS_Url replace the services' addresses.
      app.report.PrefStore lookupPrefs = getPrefs("ImportKontr");
      try {
        clientSearch.register(new regon.GusService(lookupPrefs, getLogger(), new app.xml.XmlHandlerFactory(),
            app.client.lookup.ServiceProvider.VendorType.valueOf(VENDOR_TAG)));
      } catch (app.client.lookup.ClientLookupException e) {
        getLogger().logWithCause(java.util.logging.Level.WARNING, e.getMessage(), e);
      }
      if (lookupPrefs.readBooleanOr("Serwis_SOLVORIA", false))
        clientSearch.register(new solvoria.SolvoriaDataService(lookupPrefs, getLogger(), lookupPrefs.readStringOr("SOLVORIA_Token", "")));
      app.vat.KasService kas = new app.vat.KasService(getLogger());
      kas.setServiceUrl(lookupPrefs.readStringOr("KAS_Url", ""));
      clientSearch.register(kas);
    }
    return clientSearch;
  }

  /** KSeF is set up: the KSeF configuration (KSeFKonfig, sent by the store server) names an environment ("Srodowisko" other than 0 = off) and the proxy address ("Adres"). */
  public boolean checkKsefConfig() {
    try {
      String address = getDatabase().readKeyValue("KSeFKonfig", "Adres");
      return StringUtils.toInt(getDatabase().readKeyValue("KSeFKonfig", "Srodowisko"), 0) != 0
          && address != null && !address.isEmpty();
    } catch (Exception ex) {
      return false;
    }
  }

  /** Setting Basic/InvoiceNipVerify: an invoice to a receipt needs the buyer's NIP to match the NIP printed on the receipt. */
  public boolean isInvoiceNipVerifyRequired() {
    return getSettings().readBooleanOr("Basic", "InvoiceNipVerify", false);
  }

  private static final SessionData sessionData = new SessionData();
  private int sessionId = 0;

  /** The operator's name the printer was given; the shift's opening/closing/return and its cash documents, handed to the electronic journal. */
  public static SessionData getSessionData() {
    return sessionData;
  }

  /** The current operator session: counted up at each login. */
  public int getSessionId() {
    return sessionId;
  }

  public static final class SessionData {
    private String operatorName = "";

    public void setOperatorName(String name) { operatorName = name; }
    // the shift's events and cash documents go to the electronic journal (its lines: LoggingJournalListener)
    public void setCashierLabel(String name, String role) { getReceiptListeners().onSessionStarted(name, role); } // "Zamknięcie zmiany"
    public void setServiceLabel(String name, String role) { getReceiptListeners().onSessionReset(name, role); } // "Zamknięcie zmiany serwisowej"
    public void setActiveLabel(String name, String role) { getReceiptListeners().onOperatorSet(name, role); } // "Powrót z przerwy"
    public void setOpenLabel(String name, String role) { getReceiptListeners().onCashierLogin(name, role); } // "Otwarcie zmiany"
    public void recordOpenPayments(String name, CashReceipt[] receipts) { getReceiptListeners().onRecordsReceived(name, receipts); } // "Wpłata do kasy"
    public void recordClosePayments(String name, CashReceipt[] receipts) { getReceiptListeners().onRecordsUpdated(name, receipts); } // "Wypłata z kasy"
    // a cash in/out of the session names its cashier, the operator logged in (as the shift's events do)
    public void addCashIn(int sessionId, CashReceipt[] receipts) { getReceiptListeners().onRecordsReceived(cashier(), receipts); }
    public void addCashOut(int sessionId, CashReceipt[] receipts) { getReceiptListeners().onRecordsUpdated(cashier(), receipts); }
    private static String cashier() { Operator op = getInstance().getOperator(); return op == null ? "" : op.getFullName(); }
  }

  private final pl.com.galnolix.rad.RadService radService = new pl.com.galnolix.rad.RadService();
  private final pl.com.galnolix.rad.RadSession radSession = new pl.com.galnolix.rad.RadSession();
  private final pl.com.galnolix.rad.RadClient radClient = new pl.com.galnolix.rad.RadClient();

  /** The remote administration (RAD) service's state (a stand-in here: never active). */
  public pl.com.galnolix.rad.RadService.ServiceState getRadServiceState() {
    return radService.getState();
  }

  public pl.com.galnolix.rad.RadSession getRadSession() {
    return radSession;
  }

  public pl.com.galnolix.rad.RadClient getRadClient() {
    return radClient;
  }

  private String trainPhrase = null;

  /** The training phrase of the shift (null: none); the day close and the shift close clear it. */
  public void setTrainPhrase(String phrase) {
    trainPhrase = phrase;
  }

  private volatile ReceiptsIntegrityChecker integrityChecker;

  /**
   * Checks that each receipt's stored totals match its lines (ReceiptsIntegrityChecker), repairing
   * them when asked; the runner, when given, is the task that runs the check (it cancels it through
   * getIntegrityChecker()). Returns the number of receipts with a problem.
   */
  public int checkReceiptsIntegrity(android.app.Activity activity, boolean repair,
      ui.progress.ProgressDialogReporter progress, fiscal.text.StoppableRunner runner) {
    ReceiptsIntegrityChecker checker = new ReceiptsIntegrityChecker(getDatabase(), getLogger());
    integrityChecker = checker;
    try {
      return checker.check(repair, progress);
    } catch (DatabaseException ex) {
      getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
      return 1;
    } finally {
      integrityChecker = null;
    }
  }

  /** The receipts check now running (checkReceiptsIntegrity), null when none. */
  public ReceiptsIntegrityChecker getIntegrityChecker() {
    return integrityChecker;
  }

  private static app.loyalty.DeviceRegistry storage;

  /**
   * The registry of the loyalty sessions (PC-Loyalty and the other loyalty services) that the
   * receipt editors and the payment dialogs share; made on first use. Its getConfig() is the
   * PC-Loyalty handler.
   */
  public static synchronized app.loyalty.DeviceRegistry getLoyaltySessions() {
    if (storage == null) {
      storage = new app.loyalty.SessionRegistry();
    }
    return storage;
  }

  /** Whether the program's data folder exists and can be written (checked at each diagnostic round). */
  public boolean isDataFolderAccessible() {
    java.io.File dir = getFilesDir();
    return dir != null && dir.isDirectory() && dir.canWrite();
  }

  /**
   * The demo date of the device's serial record, the record getSerialNumber reads (the alternate
   * table on Sunmi/K2Pay hardware, except the AndroInwent/AndroBonownik variants); without a record
   * or a demo date in it, the trial end (About screen).
   */
  public datetime.CalendarDate getDemoDate() {
    AppContext.AndroidDeviceInfo deviceInfo = AppContext.AndroidDeviceInfo.parse(getVariant());
    boolean alternate = getLicense().getDeviceType().isOneOf(
            device2.DeviceTypeDetector.DeviceType.Sunmi
          , device2.DeviceTypeDetector.DeviceType.SunmiPortrait
          , device2.DeviceTypeDetector.DeviceType.K2Pay)
        && !deviceInfo.isOneOf(
            AppContext.AndroidDeviceInfo.AndroInwent
          , AppContext.AndroidDeviceInfo.AndroBonownik);
    SerialStore.SerialRecord record = getDeviceInfoStore().findSerial(
        alternate ? SerialStore.SerialTable.SerialElzab : SerialStore.SerialTable.Serial, "SerialNo");
    if (record == null || record.getDemoDate() == null) {
      return getTrialEnd();
    }
    return record.getDemoDate();
  }

  /**
   * The date the fiscal module was fiscalized (About screen): no driver of this build reads the
   * fiscal memory's fiscalization record, so it is unknown ("-").
   */
  public String getFiscalizationDate() {
    return "-";
  }

  /** The taxpayer NIP the fiscal module is fiscalized for: the shop's NIP (About screen). */
  public String getFiscalizationNip() {
    FiscalSettings shop = getShopInfo();
    String nip = shop == null ? null : shop.getNip();
    return nip == null ? "" : nip;
  }

  /** The cloud account is a KSeF-only one (QualaTra/KontoTylkoKSeF "1", written at the cloud registration and import). */
  public boolean isKsefOnlyAccount() {
    return "1".equals(getDatabase2().readKeyValue("QualaTra", "KontoTylkoKSeF"));
  }

  /** Setting Basic/KsefOptionLocked: the cloud login hides its KSeF-only choice (unless Tango data exchange is on). */
  public boolean isKsefOptionLocked() {
    return getSettings().readBooleanOr("Basic", "KsefOptionLocked", false);
  }

  /** Data exchange with Tango is on: Tango/CommunicationMethod is set and not "disabled". */
  public boolean isTangoDataExchange() {
    String method = getSettings().readStringOr("Tango", "CommunicationMethod", "disabled");
    return method != null && !method.isEmpty() && !"disabled".equals(method);
  }

  /** The default price level (setting Basic/DefaultPriceLevel) sent with a cloud registration; "" when unset. */
  public String getPriceLevel() throws app.devicedb.AppException {
    return getSettings().readStringOr("Basic", "DefaultPriceLevel", "");
  }

  /**
   * The cloud store server the cloud login uses when no address is typed. The cloud's own address
   * is not part of this build: 127.0.0.1 (a stand-in), port 5100; a typed "host:port" replaces it.
   */
  public static final app.connection.Session2.Endpoint[] DEFAULT_ENDPOINTS =
      { app.connection.ChannelFactory.createEndpoint("127.0.0.1", 5100) };

  /** The code rules applied to scanned codes: none are defined in this program (codes pass unchanged). */
  public java.util.List<String> getCodeRules() {
    return java.util.Collections.emptyList();
  }

  /** The transform applied to codes typed on the sale screen: none is defined (null: codes pass unchanged). */
  public String getCodeTransform() {
    return null;
  }

  /** Requests may go to the RAD3 cloud: the start succeeded (licence valid, database open). Caller: rad3/Rad3Engine (product search). */
  public boolean isReadyForExchange() {
    return started;
  }

  /** Fiscal mode (the opposite of Basic/NotFiscal): the RAD3 receipt's "fiscalization" flag. Caller: rad3/ReceiptBuilder. */
  public boolean isFiscalMode() {
    return !isNotFiscal();
  }

  private FiscalReceiptPrinter fiscalReceiptPrinter = null;

  /**
   * The app's receipt printing over the chosen fiscal printer, made once per printer: lines are sent while
   * selling when "Basic/PrinterOnline" is on, the line limit is the printer's own (0), and gastro sets are
   * printed whole when the gastro panels are on. Null while no fiscal printer is set up.
   */
  public synchronized FiscalReceiptPrinter getFiscalReceiptPrinter() {
    FiscalPrinter printer = getFiscalPrinter();
    if (printer == null) {
      return null;
    }
    if (fiscalReceiptPrinter == null || fiscalReceiptPrinter.getPrinter() != printer) {
      fiscalReceiptPrinter = new FiscalReceiptPrinter(printer,
          getSettings().readBooleanOr("Basic", "PrinterOnline", false), 0, hasGastroPanels());
    }
    return fiscalReceiptPrinter;
  }

  /** The state of the link to a cash register (ECR; a stand-in library here: no register is connected, never active). */
  public pl.com.galnolix.ecr.EcrListener.Status getEcrStatus() {
    return pl.com.galnolix.ecr.EcrListener.Status.rs_Inactive;
  }

  /** The session of the cash-register link (ECR): none while no register is connected. */
  public pl.com.galnolix.ecr.EcrSession getEcrSession() {
    return null;
  }

  private app.receipt3.CashierShiftManager shiftManager;

  /** The cashier shifts of this station: one manager over the database (PackBagReporter, SaleWorker, the shift report screens). */
  public synchronized app.receipt3.CashierShiftManager getShiftManager() {
    if (shiftManager == null) {
      shiftManager = new app.receipt3.CashierShiftManager(getDatabase(), this);
    }
    return shiftManager;
  }

  /** The fiscal printer document: report data sources printed as non-fiscal printouts of the fiscal printer in their report layouts (report screens, ReceiptFiscalizer's non-fiscal invoice). */
  public fiscal.printer2.FiscalListener getReportPrinter() {
    return new fiscal.printer2.ReportPrinter(getFiscalPrinter(), getTemplateSource());
  }

  private app.rad3.Rad3Engine rad3Engine;

  /** The RAD3 engine (the RAD cloud link); null while RAD3 is not in use (nothing starts it yet). */
  public app.rad3.Rad3Engine getRad3Service() {
    return rad3Engine;
  }

  /** The invoice list's options (settings Basic/*). */
  public class InvoiceOptions {
    /** Setting Basic/InvoiceDocTypeFilter: the invoice list offers the document-type filter (invoice, to a receipt, correction). */
    public boolean isDocTypeFilterVisible() {
      return getSettings().readBooleanOr("Basic", "InvoiceDocTypeFilter", true);
    }
  }

  public InvoiceOptions getInvoiceOptions() {
    return new InvoiceOptions();
  }

  /** The number of this point of sale as text (the RAD3 registration sends it). Caller: commonui/TRAD3Preference. */
  public String getPosNumber() throws app.devicedb.AppException {
    Pos pos = getPos();
    if (pos == null) {
      throw new app.devicedb.AppException("Brak danych stanowiska POS");
    }
    return Integer.toString(pos.getNumber());
  }

  /** The shop data (DaneSklepu: NIP, address) for the RAD3 registration. Caller: commonui/TRAD3Preference. */
  public FiscalSettings getCompanyData() throws app.devicedb.AppException {
    FiscalSettings shop = getShopInfo();
    if (shop == null) {
      throw new app.devicedb.AppException("Brak danych sklepu");
    }
    return shop;
  }

  private fiscal.FiscalPrinter fiscalMemory = null;

  /**
   * The fiscal memory reader (e-copy, protected memory, fiscal memory records) of the fiscal printer
   * of the settings section "FiscalPrinter", made on the first call over a port of its Port setting:
   * OnlineClient for an online printer (protected memory), BasicClient otherwise (e-copy); with no
   * port set, a SpoofClient that reads nothing from a device.
   */
  public synchronized fiscal.FiscalPrinter getFiscalMemory() {
    if (fiscalMemory == null) {
      String portName = basicSettings("FiscalPrinter").getString("Port", "");
      if (portName == null || portName.isEmpty()) {
        fiscalMemory = new fiscal.SpoofClient(getLogger());
      } else {
        comm.CommPort port = pl.com.galnolix.android.serialport.SerialPortFactory.createPort(this
            , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(portName).getType());
        fiscalMemory = fiscalPrinter != null && fiscalPrinter.isOnline()
            ? new fiscal.OnlineClient(port, portName, getLogger(), null)
            : new fiscal.BasicClient(port, portName, getLogger(), null);
      }
    }
    return fiscalMemory;
  }

  /** The fiscal printer's unique number, as its fiscal memory reports it (getFiscalMemory(); none read without a port). Caller: dataexchange2/FiscalReportExporter. */
  public String getUniqueNumber() throws app.devicedb.AppException {
    try {
      fiscal.DeviceStatus status = getFiscalMemory().getInfoFiscalMemory2();
      return status == null ? "" : status.index;
    } catch (fiscal.FiscalException ex) {
      throw new app.devicedb.AppException(ex.getMessage(), ex);
    }
  }

  /**
   * First run of the maintenance menu's "clear and insert demo data": default images. No default
   * images ship with this build (no image data in the resources), so none are inserted.
   */
  public void insertDefaultImages(ProgressDialogReporter reporter) {
  }

  /** As insertDefaultImages: no default screen layout ships with this build, so none is inserted. */
  public void insertDefaultLayout(ProgressDialogReporter reporter) {
  }

  /** Before the maintenance menu's lists page: the list screens read the database directly, nothing is prepared ahead. */
  public void prepareLists() {
  }

  /**
   * After a settings dialog (receipt footer, shop logo) saved the printer settings and the modules
   * restarted: the logged-in operator is passed to the receipt printer again, which initializes it
   * with the new settings (FiscalReceiptPrinter.activate). Nothing when no printer is set up.
   */
  public void applyOperatorSettings(TAppAndroPos session) {
    FiscalReceiptPrinter printer = session.getFiscalReceiptPrinter();
    if (printer != null) {
      printer.activate();
    }
  }

  /** The customer form's country list is filled (created when missing) for a KSeF-only cloud account. */
  public boolean isCountryListMode() {
    return isKsefOnlyAccount();
  }

  /** The customer form's country list is required when KSeF is set up: a KSeF invoice carries the buyer's country. */
  public boolean isCountryListRequired() {
    return checkKsefConfig();
  }

  /** An optional module that supplies the country list. */
  public interface CountryListModule {
    boolean isActive();
  }

  /** No country-list module is part of this build: it reports itself as not active. */
  public CountryListModule getCountryListModule() {
    return () -> false;
  }

  /** The VAT rate of a new product: the active rate with the lowest id (the first one set up); null when none. */
  public app.catalog.VatRate getDefaultVatRate(PosDatabase db) throws DatabaseException {
    app.catalog.VatRate result = null;
    for (app.catalog.VatRate rate : db.getVatRates(false, true, false).getItems()) {
      if (result == null || rate.getVatRateId() < result.getVatRateId()) {
        result = rate;
      }
    }
    return result;
  }

  /** The unit of a new product: the active unit with the lowest id (the first one set up); null when none. */
  public app.catalog.UnitName getDefaultUnit(PosDatabase db) throws DatabaseException {
    app.catalog.UnitName result = null;
    for (app.catalog.UnitName unit : db.getUnitNames(false, true, false).getItems()) {
      if (result == null || unit.getId() < result.getId()) {
        result = unit;
      }
    }
    return result;
  }

  /** The group of a new product: the active group with the lowest id (the first one set up); null when none. */
  public app.catalog.ProductGroup getDefaultProductGroup(PosDatabase db) throws DatabaseException {
    app.catalog.ProductGroup result = null;
    for (app.catalog.ProductGroup group : db.getProductGroupTree(false, false, true, false, false).getItems()) {
      if (result == null || group.getGroupId() < result.getGroupId()) {
        result = group;
      }
    }
    return result;
  }

  public class PriceSettings {
    /** Setting Basic/DefaultPriceLevel: the price level 1..4 (the product's Price1..Price4); 1 when unset or another value. */
    public int getPriceLevel() {
      int level = StringUtils.toInt(getSettings().readStringOr("Basic", "DefaultPriceLevel", ""), 1);
      return level >= 1 && level <= 4 ? level : 1;
    }
  }

  public PriceSettings getPriceSettings() {
    return new PriceSettings();
  }

  /** Looks a product up by its EAN in an outside product catalogue. */
  public interface ExternalProductCatalog {
    pl.com.galnolix.external.product.model.ExternalProduct findByEan(String ean);
  }

  /** No external product catalogue is part of this build: the product list never offers its lookup. */
  public boolean isExternalProductLookupEnabled() {
    return false;
  }

  /** No external product catalogue is part of this build: it finds nothing (the product list then opens a blank editor). */
  public ExternalProductCatalog getExternalProductCatalog() {
    return ean -> null;
  }

  /** A new product (defaults already set) from a catalogue entry: the EAN becomes its main barcode. */
  public app.catalog.Product createProductFromExternal(app.catalog.Product product,
      pl.com.galnolix.external.product.model.ExternalProduct external, String ean) {
    product.setBarcode(ean, true);
    return product;
  }

  /** Whether the store-server exchange sends the fiscal daily reports (setting DataExchange/FiscalExport, off by default). */
  public boolean isFiscalExportEnabled() {
    return getSettings().readBooleanOr("DataExchange", "FiscalExport", false);
  }

  /** The PC-Loyalty online extension's connection data, kept where its client reads them (PCLoyaltyService). */
  public static final class ExtensionStore {
    public void setCompanyId(String id) {
      getInstance().getDatabase2().writeTriple("PCLoyaltyService", app.loyalty.model.LoyaltyKeys.shopNumberKey, id);
    }

    public void updateUrl(String url) {
      getInstance().getDatabase2().writeTriple("PCLoyaltyService", app.loyalty.model.LoyaltyKeys.comHostKey, url);
    }
  }

  public static ExtensionStore getDataStore() {
    return new ExtensionStore();
  }

  // Callers: ActivityBase2.onCreate,
  // FragmentPreferences (testFtpConnection -> checkConnection).
  private app.dialogs.CustomerScreenSync customerScreen;
  private boolean customerScreenChecked;

  /**
   * The customer second screen: made on first use when the setting CustomerScreen/Screen names a
   * presentation display that is present (by its name, as the preferences list them), with its
   * csconf.xml applied and the folder sync started; null while none is set or present.
   */
  public app.dialogs.CustomerScreenSync getCustomerScreen() {
    if (!customerScreenChecked) {
      customerScreenChecked = true;
      String name = basicSettings("CustomerScreen").getString("Screen", "None");
      android.hardware.display.DisplayManager displayManager =
          (android.hardware.display.DisplayManager) getSystemService(android.content.Context.DISPLAY_SERVICE);
      if (displayManager != null && name != null && !"None".equals(name)) {
        for (android.view.Display display : displayManager.getDisplays(
            android.hardware.display.DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
          if (name.equals(display.getName())) {
            customerScreen = new app.dialogs.CustomerScreenSync(getLogger());
            customerScreen.setDisplay(display);
            customerScreen.reloadConfig();
            customerScreen.startSync();
            break;
          }
        }
      }
    }
    return customerScreen;
  }


  /** The KSeF environment the invoices go to: the KSeF configuration's "Srodowisko" (0 off, 1 demo, 2 production, 3 prolonged traditional). */
  public pl.com.galnolix.android.andropos.ksef.KsefService.KsefEnvironment getKsefMode() {
    try {
      int value = StringUtils.toInt(getDatabase().readKeyValue("KSeFKonfig", "Srodowisko"), 0);
      pl.com.galnolix.android.andropos.ksef.KsefService.KsefEnvironment[] modes = pl.com.galnolix.android.andropos.ksef.KsefService.KsefEnvironment.values();
      return value >= 0 && value < modes.length ? modes[value] : pl.com.galnolix.android.andropos.ksef.KsefService.KsefEnvironment.DISABLED;
    } catch (Exception ex) {
      return pl.com.galnolix.android.andropos.ksef.KsefService.KsefEnvironment.DISABLED;
    }
  }


  private pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment cardPaymentDialog;

  /** The card payment dialog on screen (null when none): the payment app's deep-link return hands it the result. */
  public void setCardPaymentDialog(pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment dialog) {
    cardPaymentDialog = dialog;
  }

  /** The card payment dialog on screen (null when none). */
  public pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment getCardPaymentDialog() {
    return cardPaymentDialog;
  }
  // Callers: InvoiceIssueDialog, app/solsatra/SendInvoiceTask (getKsefService, ensureKsefInit);
  // InvoiceIssueDialog, ActivityMenuMaintenance, ActivityRad3, TRAD3RpSearchTimeout, rad3/ReceiptBuilder,
  // rad/update/RadInstaller (getRad3Service).
  private pl.com.galnolix.android.andropos.ksef.KsefService ksefService;

  /** The KSeF service (invoice validation and sending); null until ensureKsefInit() made it. */
  public pl.com.galnolix.android.andropos.ksef.KsefService getKsefService() {
    return ksefService;
  }

  /**
   * Makes the KSeF service once KSeF is set up (checkKsefConfig): invoice files under files/ksef/,
   * the device serial number as device id, the shop data from the database, the encoded token of
   * the KSeF configuration (KSeFKonfig "Token"), the shop's NIP as the validated invoices' seller
   * (unless a test NIP is set).
   */
  public synchronized void ensureKsefInit() {
    if (ksefService != null || !checkKsefConfig())
      return;
    String token = "";
    try {
      token = getDatabase().readKeyValue("KSeFKonfig", "Token");
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd odczytu konfiguracji KSeF", ex);
    }
    ksefService = new pl.com.galnolix.android.andropos.ksef.KsefService(getLogger(),
        new File(getFilesDir(), "ksef").getPath(), getSerialNumber(),
        new app.solsatra.ShopInfoSource(getLogger()), token, app.rules.FaVariant.FA_3, 0, getFiscalizationNip());
  }

  private app.zenlelin.PrintService orderPrintService;

  /** The kitchen order printing (settings OrderPrinters/Kitchen; text printers TextPrinter1..3), made on first use (and the first after a restart of the modules). Caller: reports/ReceiptDialog (send to kitchen). */
  public synchronized app.zenlelin.PrintService getOrderPrintService() {
    if (orderPrintService == null) {
      // the config's index is this point of sale's number: the kitchen brokers' client id (mPOS + number)
      Pos pos = getPos();
      orderPrintService = app.zenlelin.PrintServiceFactory.create(getDatabase(),
          new app.zenlelin.OrderPrinterConfig(getSettings(), pos == null ? 0 : pos.getNumber(), false, getFilesDir().getPath() + java.io.File.separator), getFiscalPrinter(),
          new app.printer.PrinterPool("TextPrinter", 3), getLogger());
    }
    return orderPrintService;
  }

  /**
   * The program's serialization: the licence modules the registration holds. show() opens their
   * info dialog (About screen); setChanged(true) marks that new serialization parameters were
   * imported from the store server.
   */
  public static class Serialization {
    private volatile boolean changed;

    public void setChanged(boolean changed) {
      this.changed = changed;
    }

    public void show(androidx.fragment.app.FragmentActivity activity) {
      new app.dialogs.PurchasedModulesDialog().show(activity.getSupportFragmentManager(), "TDialogPurchasedModules");
    }
  }

  private final Serialization serialization = new Serialization();

  public Serialization getSerialization() {
    return serialization;
  }

  /**
   * Bought modules (the settings screen shows or locks their groups): an entry of the module's
   * name in the serial store, valid for this device (SerialRegistration.isAnySerialValid, as the
   * purchased-modules list checks "mposGastro"). Nothing here grants a module.
   */
  public boolean isPcLoyaltyLicensed() {
    return getRegistration().isAnySerialValid("mposPcLoyalty");
  }

  public boolean isObtaRiaLicensed() {
    return getRegistration().isAnySerialValid("mposObtaRia");
  }

  public boolean isDrsLicensed() {
    return getRegistration().isAnySerialValid("mposDRS");
  }

  public boolean isTangoAllowed() {
    return getRegistration().isAnySerialValid("mposTango");
  }

  public boolean isTrifftEnabled() {
    return getRegistration().isAnySerialValid("mposTrifft");
  }

  /**
   * A change of the default price level (Basic/DefaultPriceLevel): each sale editor takes the
   * setting when it is made (ReceiptEditor), the lists read it anew, so there is nothing to clear.
   */
  public void setPriceLevel(app.receipt3.ReceiptEditor.PriceLevel level) {
  }

  /** A screen refreshed after the loyalty rules import that also takes the imported rules (coupon id -> active). */
  public interface PclRulesListener extends app.util.ResourceProvider {
    void setPclRules(java.util.HashMap<Integer, Boolean> rules);
  }

  /** Encodes bytes as Base64 text (no line breaks): the loyalty clients' token hash. */
  public static app.loyalty.model.ByteDecoder createBase64Encoder() {
    return bytes -> android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
  }

  /**
   * The card payment services that the settings choose (CardPaymentService/Devices: the sections of
   * the services ticked in the card-payment settings list), each made by its driver's factory from
   * its own section and registered in getPaymentServices() (its closeDevice adds one). Card
   * slips print on the fiscal printer; the receipt sink is the null one. A started registry is dropped first
   * (restartModules). Serial and ECR-EFT terminals get a port made from their connection settings (a
   * TCPIP:host;port port string gives a TCP link). Not started: the PeP soft terminal and Fenterio Smartlink.
   */
  private void startPaymentServices() {
    synchronized (this) {
      if (paymentServices != null) paymentServices.refreshDevices();
      paymentServices = null;
    }
    app.tlv.ReceiptTerminal slips = app.tlv.PaymentFactory.createNullReceiptSink();
    // the card slips print on the fiscal printer (a FiscalPrinter is the drivers' PaymentTerminal)
    app.tlv.PaymentTerminal printer = getFiscalPrinter() != null ? getFiscalPrinter() : slips;
    // the terminal's id: this point of sale's number (0 before the first setup)
    Pos pos = getPos();
    String posNumber = pos == null ? "0" : Integer.toString(pos.getNumber());
    // the ECR-EFT terminals' folder (their pairing key frob_aes_key.dat, which the devices page's pairing reset deletes there)
    String terminalData = getFilesDir().getAbsolutePath() + "/data/";
    for (String section : getSection("CardPaymentService").readStringArrayOr("Devices", new String[0])) {
      try {
        PrefsNamespace settings = getSection(section);
        app.tlv.PaymentDevice device;
        String link;
        switch (section) {
          case "Spoof": device = app.tlv.PaymentFactory.createPlaceholderService(); break;
          case "CPDEMOService": device = app.device.ServiceFactory.createPaymentHandler(settings, printer, slips, null, false); break;
          // iPP3xx and FirstData keep each day report (report_*.xml) in the folder and XML writer given here
          case "CPPayTel2Service": device = app.terminal.response.ElbeVikFactory.createTerminal(cardPort(settings, "GarbeLio_RS232ConnectString"), settings, printer, slips
              , getLogger(), getLogger(), true, terminalData, new app.xml.XmlHandlerFactory(), false); break;
          case "CPFirstDataService": device = firstdata.FirstDataFactory.createTerminal(cardPort(settings, "FData_RS232ConnectString"), settings, printer, slips
              , getLogger(), getLogger(), false, terminalData, new app.xml.XmlHandlerFactory(), false); break;
          case "CPPrzelewy24Service": device = payment.przelewy24.PaymentServiceFactory.createPaymentMethod(settings, printer, getLogger()); break;
          // Hoppay's pairing sends the last three as the device id, the app version and the shop's NIP
          case "CPHoppayService": device = app.cardpayment.PaymentFactory.createPaymentService(settings, printer, getLogger(), false
              , getFilesDir().getAbsolutePath() + "/data/", android.os.Build.MODEL, getVersion().format(), getFiscalizationNip()); break;
          case "CPElbeVikService": device = elbevik.ElbeVikFactory.createTerminal(cardPort(settings, "PT_RS232ConnectString"), settings, getLogger()); break;
          case "CPeServiceService": device = payment.terminal.TerminalFactory.eServiceTerminal(cardPort(settings, "ESV_RS232ConnectString"), settings, getLogger(), false); break;
          case "CPPePService": device = payment.terminal.TerminalFactory.pepTerminal(cardPort(settings, "PEP_RS232ConnectString"), settings, getLogger(), false); break;
          case "CPPolcard26Service": device = cyvevia.CyveviaFactory.createConnection(cardPort(settings, "P26_RS232ConnectString"), settings, getLogger()); break;
          case "CPFenterioService": device = fenterioTerminal(settings); break;
          case "CPFROBService": link = ecrEftConnection(settings, "FROB", "RS232");
            device = app.terminal4.ServiceFactory.createTerminal(terminalData, app.terminal4.TerminalConnection.TerminalType.mPos, posNumber
                , cardLink(link), getLogger(), printer, link, false); break;
          case "CPPT2Service": link = ecrEftConnection(settings, "IPT3", "Ethernet");
            device = app.terminal.ElbeVikFactory.createDriver(terminalData, app.terminal4.TerminalConnection.TerminalType.mPos, posNumber
                , cardLink(link), getLogger(), printer, link, false); break;
          case "CPITCard2Service": link = ecrEftConnection(settings, "ITCard2", "RS232");
            device = ecr.itcard.ITCardFactory.createDevice(app.terminal4.TerminalConnection.TerminalType.mPos, cardLink(link), getLogger(), link, false); break;
          case "CPPEKAOService": link = ecrEftConnection(settings, "MELTETO", "RS232");
            device = app.melteto.MeltetoFactory.createDevice(terminalData, app.terminal4.TerminalConnection.TerminalType.mPos, posNumber
                , cardLink(link), getLogger(), printer, link, false, settings.readStringOr("MELTETO_EnableEncryption ", "Tak").equals("Tak")); break;
          default:
            getLogger().log(Level.WARNING, "Serwis płatniczy nie jest uruchamiany przy starcie: " + section);
            continue;
        }
        getPaymentServices().closeDevice(device);
      } catch (Exception ex) {
        getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwisu płatniczego " + section, ex);
      }
    }
    startPayApp();
  }

  /**
   * The DRS deposit system when it is switched on (DRS/DRSCompService) and bought (mposDRS: the
   * licence check stays in force): the store service of the DRSCompService settings (Host,
   * LocationId, PIN; built as the DRS settings' registration builds its session) in
   * getRemoteServices() (pack bags, DRS status) and its coupon campaign in getVoucherServices()
   * (the payment form whose service is DRSCouponsPmtService).
   */
  private void startDrs() {
    stopDrs();
    if (!isDrsEnabled() || !isDrsLicensed()) return;
    try {
      // the vendor and model the DRS server knows this device by (as the DRS settings send them)
      app.storage.DrsApiClient.Vendor vendor = app.storage.DrsApiClient.Vendor.INSFT;
      app.storage.DrsApiClient.PosModel model = app.storage.DrsApiClient.PosModel.mPos;
      device2.DeviceTypeDetector.DeviceType type = getDeviceInfo().getDeviceType();
      if (getDeviceInfo().isAldelin()) {
        vendor = app.storage.DrsApiClient.Vendor.NVTUS;
        model = type == device2.DeviceTypeDetector.DeviceType.K17_NextOnline ? app.storage.DrsApiClient.PosModel.NextOnline
            : type == device2.DeviceTypeDetector.DeviceType.K30_NextPro ? app.storage.DrsApiClient.PosModel.NextPro
            : type == device2.DeviceTypeDetector.DeviceType.K19_One ? app.storage.DrsApiClient.PosModel.One
            : type == device2.DeviceTypeDetector.DeviceType.K31_OnePro ? app.storage.DrsApiClient.PosModel.OnePro
            : app.storage.DrsApiClient.PosModel.Next;
      } else if (type.isOneOf(device2.DeviceTypeDetector.DeviceType.Sunmi, device2.DeviceTypeDetector.DeviceType.SunmiPortrait)) {
        vendor = app.storage.DrsApiClient.Vendor.ELZAB;
        model = app.storage.DrsApiClient.PosModel.Sunmi;
      }
      Pos pos = getPos();
      app.storage.DrsCompService drs = app.storage.SessionFactory.create(getLogger(), getShopInfo()
          , new drs.DrsHandler(getSettingsStore(), pos == null ? 0 : pos.getId(), getLogger(), getDatabase2())
          , StringUtils.resolvePath(getFilesDir().getAbsolutePath() + "/data/"), getSettings().getSection("DRSCompService")
          , vendor, model, getDataFolder(), getSerialNumber(), false);
      getRemoteServices().register(drs);
      getVoucherServices().register(app.coupons.drs.DrsCouponServiceFactory.createCouponService(new app.rpc.RemoteService[] {drs}));
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwisu DRS", ex);
    }
  }

  /** Stops the DRS services a start registered (its sync thread) and empties their registries. */
  private static synchronized void stopDrs() {
    if (remoteServices != null) remoteServices.disposeAll();
    if (voucherServices != null) voucherServices.disposeAll();
    remoteServices = null;
    voucherServices = null;
  }

  private app.receipt.Receipt orderReceipt;

  /** The receipt the kitchen-courses screen (gastro.TReceiptItemOrder) edits: the sale screen's, handed over when it opens it. */
  public app.receipt.Receipt getOrderReceipt() {
    return orderReceipt;
  }

  public void setOrderReceipt(app.receipt.Receipt receipt) {
    orderReceipt = receipt;
  }

  /**
   * The card payment services the start builds (startPaymentServices' sections), as the settings'
   * card-service choice (CardPaymentService/Devices) lists them.
   */
  public params.ParamSource[] getCardPaymentServices() {
    app.report.SettingsStore s = getSettingsStore();
    return new params.ParamSource[] {
        app.tlv.PaymentFactory.createOfflineCardService(s), app.device.ServiceFactory.createService(s)
        , app.terminal.response.ElbeVikFactory.createService(s), firstdata.FirstDataFactory.createService(s)
        , payment.przelewy24.PaymentServiceFactory.createServiceInfo(s), app.cardpayment.PaymentFactory.createServiceDescriptor(s)
        , elbevik.ElbeVikFactory.createService(s), payment.terminal.TerminalFactory.eServiceSettings(s)
        , payment.terminal.TerminalFactory.pepSettings(s), app.terminal4.ServiceFactory.createService(s)
        , app.terminal.ElbeVikFactory.createSettings(s), ecr.itcard.ITCardFactory.createService(s), app.melteto.MeltetoFactory.createSettings(s)};
  }

  /**
   * The connection of an ECR-EFT terminal (FROB, ElbeVik ECR-EFT, ITCard2, Melteto settings: PREFIX_TypeConnection
   * RS232 -> the RS232 port setting; Ethernet -> "TCPIP:IP;port" of the Ethernet settings), as its port opens it.
   */
  private String ecrEftConnection(PrefsNamespace settings, String prefix, String defaultType) {
    return settings.readStringOr(prefix + "_TypeConnection", defaultType).equals("RS232") ? settings.readStringOr(prefix + "_ConnectStringRS232", "")
        : "TCPIP:" + settings.readStringOr(prefix + "_ConnectStringEthernetIP", "") + ";" + settings.readIntOr(prefix + "_ConnectStringEthernetPort", 0);
  }

  /** The old Fenterio terminal of its settings (ELV_; a local "pos" hides the package in startPaymentServices). */
  private app.tlv.PaymentDevice fenterioTerminal(PrefsNamespace settings) {
    return pos.fenterio.TerminalFactory.create(cardPort(settings, "ELV_RS232ConnectString"), settings, getLogger());
  }

  /** The port (serial or TCP) of a card terminal's connection string. */
  private comm.CommPort cardLink(String connection) {
    return pl.com.galnolix.android.serialport.SerialPortFactory.createPort(this
        , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(connection).getType());
  }

  /** The port of a card terminal's RS232 connection setting, made as the fiscal printer's port. */
  private comm.CommPort cardPort(PrefsNamespace settings, String key) {
    return pl.com.galnolix.android.serialport.SerialPortFactory.createPort(this
        , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(settings.readStringOr(key, "")).getType());
  }

  /** The eStorage services the settings list (eStorageService/Devices): the Hop&Shop document storage. */
  public params.ParamSource[] getStorageServices() {
    return new params.ParamSource[] {app.bratevex.BrateVexFactory.createService(getSettingsStore())};
  }

  /** The document storage running (app.pos.DocumentStorage), stopped with the modules. */
  private app.pos.DocumentStorage documentStorage;

  /**
   * The document storage of the eStorage service that the settings choose (eStorageService/Devices; its page is shown
   * to a full version only, so the storage starts only there): the Hop&Shop processor of its section (ESBrateVexService),
   * with the shop's VAT rates under their printer letters (PosUtils.loadVatRates).
   */
  private void startDocumentStorage() {
    if (!isFullVersion()) return;
    for (String section : getSection("eStorageService").readStringArrayOr("Devices", new String[0])) {
      if (!section.equals("ESBrateVexService")) continue;
      try {
        app.pos.VatRateItem[] items = app.pos.PosUtils.loadVatRates();
        documentStorage = new app.pos.DocumentStorage(items, getLogger());
        documentStorage.addDocument(app.bratevex.BrateVexFactory.createProcessor(getPrefs(section), getLogger()
            , new app.pos.SellerInfoAdapter(getShopInfo()), items, getSerialNumber()));
        documentStorage.start();
      } catch (Exception ex) {
        getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia magazynu dokumentów " + section, ex);
      }
    }
  }

  /** The coupon payment services the settings list (CouponsPaymentService/Devices). */
  public params.ParamSource[] getCouponPaymentServices() {
    return coupon.ProviderRegistry.getProviders();
  }

  /**
   * The coupon payment services that the settings choose (CouponsPaymentService/Devices: the sections of
   * the services ticked in the coupon-payment settings list, coupon.ProviderRegistry's, which the start
   * fills) in getVoucherServices(), where a coupon payment form takes the campaign its service names:
   * the demo campaign (DEMCouponsPmtService, "Bony Demo" in the payment form editor).
   */
  private void startCouponServices() {
    coupon.ProviderRegistry.initialize(getSettingsStore());
    for (String section : getSection("CouponsPaymentService").readStringArrayOr("Devices", new String[0])) {
      if (section.equals(app.db.PosDatabase.CouponService.demo.getServiceName())) getVoucherServices().register(coupon2.ServiceFactory.createService());
    }
  }

  /** The receipt exports running (receiptexport.ExportService), stopped with the modules. */
  private final java.util.List<pl.com.galnolix.receiptexport.ExportService> receiptExports = new java.util.ArrayList<>();

  /**
   * Starts the receipt exports the settings switch on: TPK (/apd/v1; TPK/Enabled, set in its settings dialog),
   * PC-Paragon (LoyaltyService/ObtaRia, bought module; address and timeouts of the PC-Paragon parameters) and
   * Trifft (LoyaltyService/Trifft, bought module; the gateway of the Trifft settings).
   */
  private void startReceiptExports() {
    PrefsStore prefs = getSettings();
    try {
      if (prefs.readBooleanOr("TPK", "Enabled", false)) {
        receiptExports.add(new pl.com.galnolix.receiptexport.ExportService("TPK", getUniqueNumber()
            , prefs.readStringOr("TPK", "LocationId", ""), io.printer.connection.Loggers.create("TPK", getLogger()), true, false));
      }
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia eksportu TPK", ex);
    }
    if (prefs.readBooleanOr("LoyaltyService", "ObtaRia", false) && isObtaRiaLicensed()) {
      app.report.PrefStore paragon = getPrefs(obtaria.ObtaRiaClient.SERVICE_NAME);
      obtaria.ObtaRiaClient client = new obtaria.ObtaRiaClient(paragon.readStringOr("Host", "")
          , paragon.readIntOr("ConnectTimeoutSec", 10) * 1000, paragon.readIntOr("ReadTimeoutSec", 30) * 1000, null);
      obtaria.ObtaRiaClient.setInstance(client);
      pl.com.galnolix.receiptexport.ExportService.setActiveProvider(client);
      receiptExports.add(new pl.com.galnolix.receiptexport.ExportService(obtaria.ObtaRiaClient.SERVICE_NAME, null, null
          , io.printer.connection.Loggers.create("PCP", getLogger()), true, false));
    }
    if (prefs.readBooleanOr("LoyaltyService", "Trifft", false) && isTrifftEnabled()) {
      io.printer.connection.AppLogger trifftLogger = io.printer.connection.Loggers.create("TRF", getLogger());
      pl.com.galnolix.receiptexport.ExportService.setTrifftGateway(createStoreConnection(trifftLogger));
      receiptExports.add(new pl.com.galnolix.receiptexport.ExportService("TRIFFT", null, null, trifftLogger, true, false));
    }
  }

  /** Stops the receipt exports that startReceiptExports started. */
  private void stopReceiptExports() {
    for (pl.com.galnolix.receiptexport.ExportService export : receiptExports) {
      export.stopWorkers();
    }
    receiptExports.clear();
  }

  /**
   * Printer sharing: with the setting FiscalPrinter/RemoteServer on, this point of sale's fiscal
   * printer is served to other points of sale as the remote resource "FiscalPrinter" (type
   * FiscalPrinter) on port 4444, the address the setting's summary shows (this device's IP:4444);
   * a RemoteFiscalPrinter there prints on it. Started with the printer, closed with the modules.
   */
  private app.remote.ResourceServer printerServer;

  private void startPrinterServer() {
    stopPrinterServer();
    if (fiscalPrinter == null || !basicSettings("FiscalPrinter").getBoolean("RemoteServer", false)) return;
    try {
      printerServer = app.remote.ResourceServerFactory.create(getLogger(), 4444, getVersion(), false, 0, false, 0, false);
      printerServer.addResource(fiscal.printer.FiscalPrinters.createPrinter("FiscalPrinter", fiscalPrinter));
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwera drukarki", ex);
    }
  }

  private void stopPrinterServer() {
    if (printerServer != null) printerServer.close();
    printerServer = null;
  }

  /**
   * The ESC/POS print bridge (NoviPrinter: it takes the printouts that the SDF fiscal service
   * pl.aldelin.sdf64 sends and prints them on the built-in printer) on a Novitus SDF64 terminal,
   * the device type that the same package's presence makes (DeviceTypeDetector). Stopped with the
   * modules.
   */
  private app.receipt2.PrinterConnection printerBridge;

  private void startPrinterBridge() {
    if (getDeviceInfo().getModel() != pl.com.galnolix.android.device.DeviceInfo.DeviceModel.AldelinSDF64) return;
    if (printerBridge == null) printerBridge = new app.receipt2.PrinterConnection(this, getLogger());
    printerBridge.connect();
  }

  private pos.display.PosDisplay posDisplay = null;

  /** The customer pole display of the "CustomerDisplay" settings, null when none could be made. */
  public pos.display.PosDisplay getPosDisplay() {
    return posDisplay;
  }

  /**
   * Makes the customer pole display of the settings section "CustomerDisplay" (DeviceType, Port:
   * the port the device settings probe while the type is "Aldelin"); any other type, or no port, a
   * display that shows nothing. The previous display is released first.
   */
  public void initPosDisplay(Activity activity) {
    if (posDisplay != null) {
      posDisplay.dispose();
      posDisplay = null;
    }
    PrefsNamespace section = basicSettings("CustomerDisplay");
    String portName = section.getString("Port", "");
    try {
      posDisplay = pos.display.DisplayFactory.create(portName == null || portName.isEmpty() ? "" : section.getString("DeviceType", "")
          , getLogger(), portName == null || portName.isEmpty() ? null : pl.com.galnolix.android.serialport.SerialPortFactory.createPort(activity
              , pl.com.galnolix.android.serialport.SerialPortFactory.parsePort(portName).getType()), section);
    } catch (app.display.DisplayException ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd inicjacji wyświetlacza klienta", ex);
    }
  }

  /**
   * The local loyalty programme (PC-Loyalty offline: the rules the data exchange imports, worked out
   * on the POS) when it is switched on (LoyaltyService/PcLoyaltyOffline) and bought (mposPcLoyalty:
   * the loyalty settings page locks the switch without it; the licence check stays in force): its
   * service in getLoyaltySessions(), which the sale screen asks for the customer card's session.
   */
  private void startLocalLoyalty() {
    if (!hasOeLoyaltyService() || !isPcLoyaltyLicensed()) return;
    try {
      getLoyaltySessions().disconnect(createLocalLoyaltyService());
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia lokalnego programu lojalnościowego", ex);
    }
  }

  /**
   * The local loyalty programme's service over the shop's database: cards of the card formats and
   * the customer cards, the customers' discount levels, the active PointsRule rules. Options: the
   * offline programme in customer card mode (the mode in which its session loads the rules); no
   * limits, no gift lines, no fiscal print (no settings name them).
   */
  private loyalty.DefaultLoyaltyService createLocalLoyaltyService() throws Exception {
    app.customer.CustomerService cards = new app.devicedb.CardFormatAdapter();
    cards.setListener(getDatabase().getCardFormats(true, true, false));
    loyalty.LoyaltyDialogs dialogs = new loyalty.LoyaltyDialogs();
    loyalty.DefaultLoyaltyService service = new loyalty.DefaultLoyaltyService(dialogs, new loyalty.DatabaseRuleService(getDatabase(), cards), false, cards
        , new app.devicedb.DataSourceAdapter(), decimal.Amounts.ZERO, false, false, false, false, null, false, false, false, false
        , io.printer.connection.Loggers.create("LOY", getLogger()), dialogs
        , new loyalty.ServiceOptions(true, false, true, false, false, false, app.loyalty.LoyaltyTicket.TaxCategory.NO, false), 0, false);
    // the fiscal printer prints the programme's coupons (a FiscalPrinter is the CouponProcessor its sessions use)
    service.setPrinter(getFiscalPrinter());
    return service;
  }

  /**
   * The PeP PayApp card service ("PeP2": the payment interface of the terminal-management app
   * pl.pep.mngapp, whose print and scan interfaces the PAX printer and reader use) on a PAX
   * terminal, where the settings screen hides the card-payment settings (FragmentPreferences): it
   * is the card service there. The card dialog runs its sessions (PaymentSession.start).
   */
  private void startPayApp() {
    if (getDeviceInfo().getModel() != pl.com.galnolix.android.device.DeviceInfo.DeviceModel.Pax) return;
    try {
      getPaymentServices().closeDevice(app.payment.PaymentPluginFactory.create(getSection("CardPaymentService"), getLogger()));
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwisu płatniczego PeP2", ex);
    }
  }

  /**
   * PC-Loyalty online when it is switched on (LoyaltyService/PcLoyaltyOnline) and bought (mposPcLoyalty;
   * the licence check stays in force): the protocol client of the PC-Loyalty parameters (built as their
   * connection test builds it), the offline sync thread (rules download, offline transactions; its delay
   * the parameters' OfflineTransmissionDelayMin) and the handler in getLoyaltySessions() (getConfig(): the
   * payment dialogs, the points discount, the card registration).
   */
  private void startPcLoyalty() {
    if (!hasActiveExtension() || !isPcLoyaltyLicensed()) return;
    try {
      app.report.PrefStore pcl = getPrefs("PCLoyaltyService");
      io.printer.connection.AppLogger pclLogger = io.printer.connection.Loggers.create("PCL", getLogger());
      int shopNumber = pcl.readIntOr("ShopNumber", 0);
      app.loyalty.model.OnlineTransactionClient online = new app.loyalty.model.OnlineTransactionClient(
          pcl.readStringOr("Host", ""), "", "", pcl.readIntOr("ConnectTimeoutSec", 10) * 1000, pcl.readIntOr("ReadTimeoutSec", 30) * 1000
          , getPosNumber(), String.valueOf(shopNumber), pcl.readStringOr("tokenInstId", ""), pcl.readStringOr("tokenInstKey", "")
          , createBase64Encoder(), new app.xml.XmlHandlerFactory(), pclLogger);
      app.customer.CustomerService cards = new app.devicedb.CardFormatAdapter();
      cards.setListener(getDatabase().getCardFormats(true, true, false));
      loyalty2.PcLoyaltyStore store = new loyalty2.PcLoyaltyStore(getDatabase(), getSerialNumber(), pclLogger);
      // no screen takes the imported rules' flags (nothing implements PclRulesListener): they are logged
      loyalty2.LoyaltyOfflineSync sync = new loyalty2.LoyaltyOfflineSync(online, store, cards, pcl.readIntOr("OfflineTransmissionDelayMin", 10)
          , true, true, true, shopNumber, pclLogger, app.loyalty.AbstractRule.SourceType.PCLOYALTY_ONLINE
          , flags -> pclLogger.log(Level.INFO, "[PC-Loyalty] Pobrane reguły: " + flags.keySet()));
      loyalty.LoyaltyDialogs dialogs = new loyalty.LoyaltyDialogs();
      loyalty2.PcLoyaltyClient client = new loyalty2.PcLoyaltyClient(online, sync, store, dialogs, pclLogger, true);
      loyalty2.PcLoyaltyHandler handler = new loyalty2.PcLoyaltyHandler(dialogs, client, new loyalty.DatabaseRuleService(getDatabase(), cards)
          , store, cards, new app.devicedb.DataSourceAdapter(), false, false, false, 0, dialogs, pclLogger, false);
      handler.setPrinter(getFiscalPrinter());
      getLoyaltySessions().disconnect(handler);
      registerPcLoyaltyPayments();
      sync.start4(false);
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwisu PC-Loyalty", ex);
    }
  }

  /**
   * The PC-Loyalty voucher and points payments that the loyalty settings switch on (PcLoyaltyOnline/
   * PelnoZaPmtService, PCLPointsPmtService) in getVoucherServices(), where the receipt's payments take
   * the campaign of their payment form's service (the payment dialog pays those forms through
   * PC-Loyalty first).
   */
  public void registerPcLoyaltyPayments() {
    if (isCouponPaymentEnabled()) getVoucherServices().register(pelnoza.PclCouponFactory.createService());
    if (isPointsPaymentEnabled()) getVoucherServices().register(app.loyalty3.PclPaymentFactory.createService());
  }

  /**
   * Trifft loyalty when it is switched on (LoyaltyService/Trifft, the switch that the loyalty page keeps
   * apart from the offline programme) and bought (mposTrifft: the page hides the Trifft settings without
   * it; the licence check stays in force): its card provider in getLoyaltySessions(), which the sale screen asks
   * for the customer card's session.
   */
  private void startTrifft() {
    if (!getSettings().readBooleanOr("LoyaltyService", "Trifft", false) || !isTrifftEnabled()) return;
    try {
      getLoyaltySessions().disconnect(createTrifftProvider());
    } catch (Exception ex) {
      getLogger().logWithCause(Level.SEVERE, "Błąd uruchomienia serwisu Trifft", ex);
    }
  }

  /** The Trifft card provider (rules and cards of the shop's database) on the gateway of the Trifft settings. */
  public app.trifft.service.TrifftDiscount createTrifftProvider() throws Exception {
    io.printer.connection.AppLogger trifftLogger = io.printer.connection.Loggers.create("TRF", getLogger());
    app.customer.CustomerService cards = new app.devicedb.CardFormatAdapter();
    cards.setListener(getDatabase().getCardFormats(true, true, false));
    loyalty.LoyaltyDialogs dialogs = new loyalty.LoyaltyDialogs();
    app.trifft.service.TrifftDiscount provider = new app.trifft.service.TrifftDiscount(dialogs, new loyalty.DatabaseRuleService(getDatabase(), cards)
        , cards, new app.devicedb.DataSourceAdapter(), dialogs, false, false, trifftLogger, 0, false, createStoreConnection(trifftLogger));
    provider.setPrinter(getFiscalPrinter());
    return provider;
  }

  // --- members added for callers (keep this line) ---
}
