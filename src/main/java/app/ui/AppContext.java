/*
 * Application base class that stores itself in a static field during onCreate and then acts as the
 * process-wide access point to the logger, alert services, settings, device registration store and
 * backup controller. Static accessors that read that field need onCreate to have run first.
 * onCreate then picks a backup controller by variant and license and fills in missing preference
 * defaults by parsing each preference XML resource. buildAppInfo gathers install, license,
 * database, network, memory, device, screen and data-exchange details into a JSON tree, and
 * writeAppInfo writes that tree as XML into a private file. checkLicense sets up registration, may
 * register the device, and throws once the license or trial period has ended. Errors recorded
 * during start-up are queued and shown together in one warning dialog.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.backup.BackupController;
import app.backup.BackupEntry;
import app.backup.BackupManager2;
import app.backup.BackupManager3;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.progress.ProgressListener;
import app.report.ReportException;
import app.resources.ResourceIds2;
import app.serial.SerialRegistration;
import app.serial.SerialStore;
import app.util.AndroidUtils;
import app.version.Version;
import app.version.Versions;
import app.xml.XmlHandlerFactory;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import device2.DeviceTypeDetector;
import json.JsonObject;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.application.TAlertUI;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.device.DeviceInfo;

public abstract class AppContext
  extends Application
{
  /**
   * Passed to the registration store and to both backup controllers; getDefaultAlertUi returns it,
   * whereas getActiveAlertUi asks the subclass through getAlertUiFactory.
   */
  protected static final AlertService alertUi = new TAlertUI();
  /**
   * Set in onCreate; until then getInstance returns null and getAppContext and getSettings throw
   * NullPointerException.
   */
  private static AppContext instance;
  protected static AppLogger logger = Loggers.createConsole();
  /**
   * Created during class initialization with the console logger and default alert UI; checkLicense
   * calls init on it with an activity and tags before querying registration.
   */
  protected static SerialRegistration deviceStore =
    new SerialRegistration( logger
                          , alertUi
                          );
  /**
   * Assigned only in onCreate; getPrinter and showMessage read it and see null before that.
   */
  protected static BackupController printManager;


  /**
   * Delegates to the subclass's getAlertUiFactory through getInstance, so it needs onCreate to
   * have set instance.
   */
  public static AlertService getActiveAlertUi() {
    return getInstance().getAlertUiFactory();
  }


  public static AlertService getDefaultAlertUi() {
    return alertUi;
  }


  public static Context getAppContext() {
    return instance.getApplicationContext();
  }


  /** Zwraca referencję do loggera aplikacji.
    */
  public static AppLogger getLogger() {
    return logger;
  }


  /** Zwraca globalny singleton prezentujący aplikację. */
  public static TAppAndroPos getInstance() {
    // Casts the stored object, so an application whose class is not a TAppAndroPos makes this
    // throw ClassCastException; it returns null before onCreate.
    return (TAppAndroPos) instance;
  }

  /** Fails when the program's Application object does not exist yet (nothing to read resources from). */
  public static void ensureInitialized() {
    if (instance == null) {
      throw new IllegalStateException("AppContext not initialized");
    }
  }

  // ---- names under which callers reach the same services ----------------------------------------

  /** The alert service of the running application; see getActiveAlertUi. */
  public static AlertService getAlertService() { return getActiveAlertUi(); }
  public static AlertService getAlerts() { return getActiveAlertUi(); }
  public static AlertService alerts() { return getActiveAlertUi(); }
  public static AlertService getDialogs() { return getActiveAlertUi(); }
  public static AlertService dialogs() { return getActiveAlertUi(); }
  public static AlertService getMessageBox() { return getActiveAlertUi(); }
  public static AlertService getMessages() { return getActiveAlertUi(); }
  public static AlertService getMessenger() { return getActiveAlertUi(); }
  public static AlertService getErrorReporter() { return getActiveAlertUi(); }
  public static AlertService getErrorHandler() { return getActiveAlertUi(); }
  public static AlertService getDialogHelper() { return getActiveAlertUi(); }
  /** The plain AlertDialog service (when the screen's own dialogs cannot be shown). */
  public static AlertService getFallbackAlerts() { return getDefaultAlertUi(); }

  /** The application context; see getAppContext. */
  public static Context getContext() { return getAppContext(); }
  public static Context getMainContext() { return getAppContext(); }
  public static Context context() { return getAppContext(); }
  /**
   * activity(), current() and getCurrentActivity() all return the application context, not an
   * Activity, so they cannot serve where an activity window is needed.
   */
  public static Context activity() { return getAppContext(); }
  public static Context current() { return getAppContext(); }
  public static Context getCurrentActivity() { return getAppContext(); }

  /** The application object; see getInstance. */
  public static TAppAndroPos getApp() { return getInstance(); }
  public static TAppAndroPos getSession() { return getInstance(); }
  public static TAppAndroPos session() { return getInstance(); }
  public static TAppAndroPos getServices() { return getInstance(); }
  public static TAppAndroPos services() { return getInstance(); }
  public static TAppAndroPos getPlatform() { return getInstance(); }
  public static TAppAndroPos getEnvironment() { return getInstance(); }
  public static TAppAndroPos getConfig() { return getInstance(); }
  public static TAppAndroPos getConfiguration() { return getInstance(); }
  public static TAppAndroPos getCurrent() { return getInstance(); }
  public static TAppAndroPos getHardware() { return getInstance(); }
  public static TAppAndroPos settings() { return getInstance(); }
  public static TAppAndroPos resources() { return getInstance(); }

  /** The application logger; see getLogger. */
  public static AppLogger logger() { return getLogger(); }
  public static AppLogger getAppLogger() { return getLogger(); }


  /** The application settings; see getSettings. */
  public PrefsStore getPrefs() {
    return getSettings();
  }

  /**
   * Created lazily under this object's lock in getDeviceInfo and reused afterwards.
   */
  private DeviceInfo deviceInfo = null;

  /** The device this program runs on, detected once. */
  public synchronized DeviceInfo getDeviceInfo() {
    if (deviceInfo == null) {
      deviceInfo = new DeviceInfo(this);
    }
    return deviceInfo;
  }

  /** The device type (the same object as getDeviceInfo). */
  public DeviceTypeDetector getDeviceProfile() {
    // Returns the DeviceInfo object itself, which is assignable to DeviceTypeDetector.
    return getDeviceInfo();
  }

  public PrefsNamespace getPreferenceSection(String namespace) {
    // A new wrapper is built on every call over the same default SharedPreferences; only the
    // namespace differs between wrappers.
    return new PrefsNamespace( getSharedPreferences()
                             , namespace);
  }

  /**
   * Pairs a recorded message with its optional cause for showErrors; error may be null.
   */
  private static class LogEntry {
    private final Throwable error;
    private final String message;

    LogEntry( String message
            , Throwable error
            )
    {
      this.message = message;
      this.error = error;
    }
  }

  /**
   * Filled by recordError and emptied by showErrors once the dialog has been requested; not
   * guarded by a lock, unlike services.
   */
  private ArrayList<LogEntry> errors = new ArrayList<>();
  /**
   * Guarded by this object's lock in registerService and findService.
   */
  private ArrayList<Service> services = new ArrayList<>();
  /**
   * Created lazily by the static getSettings.
   */
  private PrefsStore settings = null;

  /**
   * Children are added to a root node named appinfo in a fixed order, and each guarded lookup that
   * fails falls back to a placeholder ('-', '?' or empty) instead of aborting. customNodes are
   * appended after the Android version and before the network, memory, device and screen nodes.
   * Database and data-exchange entries appear only when getVariant() is exactly AndroPos.
   */
  private JsonObject buildAppInfo( String printerId
                                 , String applicationName
                                 , JsonObject... customNodes
                                 )
  {

    JsonObject ret = new JsonObject("appinfo","");

    ret.addChild( "ReportTime"
                 , DateUtils.now()
                            .format2("yyyy-MM-dd HH:mm:ss"));

    ret.addChild( "Application"
                 , applicationName);

    ret.addChild( "SerialNo"
                 , getSerialNumber());

    // W skrajnym wypadku może być 0
    long installTimeMillis = 0;

    try {
      installTimeMillis = getApplicationContext().getPackageManager()
                            .getPackageInfo( getPackageName(), 0).firstInstallTime;
    } catch (PackageManager.NameNotFoundException ex) {
    }


    ret.addChild( "AppInstallTime"
                 , DateUtils.fromMillis(installTimeMillis)
                            .format2("yyyy-MM-dd HH:mm:ss"));

    CalendarDate endOfTime;
    // If building the fixed end date throws, the current time is used instead, so any trial end at
    // or after now is then printed as '-'.
    try {
      endOfTime = DateUtils.ofDateTimeSeconds(
          2030, 12, 31, 23, 59, 59);
    } catch (DateException ex) {
      endOfTime = DateUtils.now();
    }

    CalendarDate trialEnd = AppContext.getInstance().getTrialEnd();
    // Writes '-' when the trial end is at or after endOfTime, otherwise the formatted trial end.
    ret.addChild( "AppValidTime"
                 , trialEnd.compareTo(endOfTime) >= 0 ? "-" : trialEnd.format2("yyyy-MM-dd HH:mm:ss"));

    ret.addChild( "DeviceId"
                 , SerialRegistration.readDeviceId(this));

    // Compares the variant name as a string, so a null variant makes this throw
    // NullPointerException.
    if (getVariant().equals("AndroPos")) {
      ret.addChild( "UniquePrinterId"
                    , printerId);


      // Uses getLastInsertId as the size figure; this call is not wrapped in try, so its exception
      // leaves buildAppInfo.
      ret.addChild( "DbSize"
                   , Long.toString(getDatabase().getLastInsertId()));

      int pluCount = 0;
      try {
        // Counts with CommonFilter.ofActive(true, false); any exception leaves the count at 0.
        pluCount = getDatabase().countQuery(CommonFilter.ofActive(true , false));
      } catch (Exception ignored) {
      }

      ret.addChild( "PluCount"
                   , Integer.toString(pluCount));


      if (getLicense().isNextFamily()) {
        // Ostatni numer wydruku
        String printoutLatestNum = "-";
        try {
          // Takes the second element of the range pair and casts it to Integer. A null keeps '-',
          // and a non-Integer value throws ClassCastException, which is caught below and also
          // keeps '-'.
          final Object maxNum =
              getDatabase().getDateRange(CommonFilter.ofActive(true , false)).second;
          if (maxNum != null) {
            printoutLatestNum = Integer.toString((Integer) maxNum);
          }
        } catch (final Throwable ex) { }
        ret.addChild( "PrintoutNo"
                      , printoutLatestNum);
      }


      // numer ostatniego paragonu
      String receiptLatestNum = "-";
      try {
        // Receipts are counted first, and getDocumentAt is then called with that count and -1; its
        // number becomes ReceiptNo. With zero receipts the call is skipped and '-' stays.
        int fiscalCount = getDatabase().countByType(PosDatabase.DocumentType.dtReceipt);

        if (fiscalCount > 0) {
          receiptLatestNum =
            Integer.toString( getDatabase().getDocumentAt(fiscalCount, -1)
                                           .getNumber());
        }
      } catch (final Throwable ex) { }

      ret.addChild( "ReceiptNo"
                   , receiptLatestNum);

      // Całkowity czas pracy
      String totalUptime = "-";
      try {
        // Values are read under the section '-'; a null result is mapped back to '-'.
        totalUptime = getDatabase().readKeyValue("-", "Uptime");
        if (totalUptime == null) { totalUptime = "-"; }
      } catch (final Throwable ex) { }
      ret.addChild( "TotalUptime"
                   , totalUptime);

      // Numer ostatniego raportu dobowego
      String dailyReportTime = "-";
      try {
        dailyReportTime = getDatabase().readKeyValue("-","FiscalReportLastNum");
        // Here a missing value becomes an empty string, while a thrown exception keeps '-'.
        if (dailyReportTime == null) { dailyReportTime = ""; }
      } catch (final Throwable ex) { }
      ret.addChild( "DailyReport", dailyReportTime);

      // Opis kontaktu w zakładzie serwisowym
      String serviceContact = "-";
      try {
        serviceContact = getDatabase().readKeyValue("-","ServiceContact");
        if (serviceContact == null) { serviceContact = ""; }
      } catch (final Throwable ignored) { }
      ret.addChild( "ServiceContact", serviceContact);
    } else {
      ret.addChild( "UniquePrinterId"
                    , printerId == null ? "?" : printerId);
    }

    // Wersje aplikacji
    String appVersionName = "";
    String appVersionCode;
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
      appVersionName = pInfo.versionName;
      appVersionCode = String.valueOf(pInfo.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      appVersionCode = "";
    }
    ret.addChild( "AppVersion"
                 , appVersionName);
    ret.addChild( "AppVersionCode"
                 , appVersionCode);

    // Wersja Androida
    ret.addChild( "AndroidVer"
                 , Build.VERSION.RELEASE);

    for (JsonObject node : customNodes) {
      ret.appendChild( node);
    }

    // IP urządzenia w sieci
    JsonObject addrNode = ret.addChild( "IPAddress", "");;
    String[] addresses = AndroidUtils.getIpAddresses(true);
    // Each address becomes a child IP1, IP2 and so on, numbered from 1; for example, two addresses
    // give IP1 and IP2, and none leaves IPAddress empty.
    for (int idx = 0; idx < addresses.length; ++idx) {
      addrNode.addChild("IP" + (idx + 1)
                       , addresses[idx]);
    }

    // Informacje o pamięci RAM
    JsonObject memoryNode = ret.addChild( "Memory", "");
    // Heap figures are bytes taken from this process's Runtime at the moment the report is built.
    Runtime info = Runtime.getRuntime();
    memoryNode.addChild("HeapFree"
                       , String.valueOf(info.freeMemory()));
    memoryNode.addChild("HeapTotal"
                       , String.valueOf(info.totalMemory()));
    memoryNode.addChild("HeapMax"
                       , String.valueOf(info.maxMemory()));

    // Informacje o urządzeniu
    JsonObject deviceNode = ret.addChild( "Device", "");
    deviceNode.addChild("Manufacturer"
                       , Build.MANUFACTURER);
    deviceNode.addChild("Brand"
                       , Build.BRAND);
    deviceNode.addChild("Model"
                       , Build.MODEL);
    deviceNode.addChild("ID"
                       , Build.ID);
    deviceNode.addChild("Product"
                       , Build.PRODUCT);
    deviceNode.addChild("Board"
                       , Build.BOARD);
    deviceNode.addChild("Display"
                       , Build.DISPLAY);

    deviceNode.addChild("AndroidDate"
                , DateUtils.fromMillis(Build.TIME).format2("yyyyMMdd.HHmmss"));

    // Właściwości ekranu
    JsonObject screenNode = ret.addChild( "Screen", "");
    Resources resources = getResources();
    // Looks up the platform's navigation bar dimension; an id of 0 means it does not exist and the
    // height is taken as 0.
    int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
    int navbarHeight;
    if (resourceId > 0) {
      navbarHeight = resources.getDimensionPixelSize(resourceId);
    } else {
      navbarHeight = 0;
    }

    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    // Sorting the two sides makes the output independent of orientation, with the long side always
    // written first.
    int shortDim = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
    int longDim = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
    // With a known navigation bar, its height is added to the short side: for example, 1280 by 720
    // with a 48 px bar gives "1280x768". Without a bar, only the long side and "(?)" are written.
    if (navbarHeight > 0) {
      screenNode.addChild("DimensionPx",
          String.format("%dx%d", longDim, shortDim + navbarHeight));
    } else {
      screenNode.addChild("DimensionPx",
          String.format("%d x (?)", longDim));
    }

    screenNode.addChild( "DensityDpi", String.valueOf(displayMetrics.densityDpi));
    // Width in inches is the long side divided by densityDpi, rounded half up to 2 places; for
    // example, 1280 px at 320 dpi gives 4.00.
    screenNode.addChild( "ScreenWidthIn"
                , Amounts
                  .fromInt(longDim)
                    .divideHalfUp(Amounts.fromInt(displayMetrics.densityDpi)
                             , 2)
                    .formatWithDigits(2)
    );
    // A height of 0 is reported as '?', because it covers both a missing resource and a zero
    // value.
    screenNode.addChild( "NavBarHeight", navbarHeight == 0 ? "?" : String.valueOf(navbarHeight));

    // Unlike DimensionPx, this pair never includes the navigation bar.
    screenNode.addChild( "DimensionForAppPx", String.format("%dx%d", longDim, shortDim));


    if (getVariant().equals("AndroPos")) {
      PrefsStore prefs = getSettings();
      // String entries of the DataExchange section default to '-' when missing.
      final String de_syncTime = prefs.getString(
          "DataExchange"
          ,"SyncTime"
          , "-");
      final String de_connectionMode = prefs.getString(
          "DataExchange"
          ,"ConnectionMode"
          , "-");

      final String de_host = prefs.getString(
          "DataExchange"
          ,"Host"
          , "-");

      final String de_timeout = prefs.getString(
          "DataExchange"
          ,"Timeout"
          , "-");

      // Boolean flags use getRequiredBoolean; on ReportException the value stays '-'.
      String de_sslActive = "-";
      try {
        de_sslActive =
            Boolean.toString(
                prefs.getRequiredBoolean("DataExchange", "SSLActive"));
      } catch (final ReportException ignore) {
      }

      String de_isEnabled = "-";
      try {
        de_isEnabled =
            Boolean.toString(prefs.getRequiredBoolean("DataExchange", "IsEnabled"));
      } catch (final ReportException ignore) {
      }

      String de_isInitiated = "-";
      try {
        de_isInitiated =
            Boolean.toString(prefs.getRequiredBoolean("DataExchange", "IsInitiated"));
      } catch (final ReportException ignore) {
      }

      //<editor-fold desc="Informacje o synchronizacji">
      final JsonObject dataExchangeNode = ret.addChild("DataExchange", "");
      dataExchangeNode.addChild("SyncTime", de_syncTime);
      dataExchangeNode.addChild("ConnectionMode", de_connectionMode);
      dataExchangeNode.addChild("SSLActive", de_sslActive);
      dataExchangeNode.addChild("IsEnabled", de_isEnabled);
      dataExchangeNode.addChild("IsInitiated", de_isInitiated);
      dataExchangeNode.addChild("Host", de_host);
      dataExchangeNode.addChild("Timeout", de_timeout);
      //</editor-fold>

      //<editor-fold desc="Informacje o novicloudzie">
      String novicl_account = "-";
      try {
        // AccountName from the Basic section goes under the top-level key QualaTra, not inside
        // DataExchange; a ReportException keeps '-'.
        novicl_account = prefs.getRequiredString("Basic", "AccountName");
      } catch (ReportException nota_bene) {
        ;
      }
      ret.addChild("QualaTra", novicl_account);
      //</editor-fold>
    }
    return ret;
  }


  public JsonObject writeAppInfo( String printerId
                                , String applicationName
                                , JsonObject... customNodes
                                ) throws IOException
  {
    // Opened in private mode, so any earlier appinfo.xml is replaced; the same tree is written as
    // UTF-8 XML and also returned to the caller.
    FileOutputStream out = openFileOutput( "appinfo.xml"
                                         , Context.MODE_PRIVATE);

    JsonObject ret = buildAppInfo( printerId
                                 , applicationName
                                 , customNodes
                                 );

    new XmlHandlerFactory().createHandler().write( ret
                                          , out
                                          , "UTF-8"
                                          );
    out.close();
    return ret;
  }


  /**
   * Compares against the running device's SDK level; for example, isSdkAtLeast(26) is true on API
   * 26 and above.
   */
  public boolean isSdkAtLeast(int sdkVersion) {
    return (android.os.Build.VERSION.SDK_INT >= sdkVersion);
  }


  public AppContext() {
    super();
  }


	abstract public int getProductId();

  abstract public BackupEntry[] getPrinterTypes();

  abstract public DeviceTypeDetector.DeviceType getDeviceType();

  abstract public String getVariant();

  /**
   * Parses the package versionName; any exception during lookup or parsing yields version 0.0.0.0.
   */
  public Version getAppVersion() {
    Version ret;
    try {
      PackageInfo pi =
        getPackageManager().getPackageInfo( getPackageName()
                                          , 0);
      ret =
          Versions.parse(
              pi.versionName
          );
    } catch (Exception ignored) {
      ret = Versions.of(0, 0, 0, 0);
    }
    return ret;
  }

  public BackupController getPrinter() {
    return printManager;
  }

  /**
   * Static but reads instance, so it throws NullPointerException before onCreate; the PrefsStore
   * is created once over getSharedPreferences and then reused.
   */
  public static PrefsStore getSettings() {
    AppContext app = instance;
    if (app.settings == null) {
      app.settings = new PrefsStore( app.getSharedPreferences());
    }
    return app.settings;
  }


  public abstract PosDatabase getDatabase();

  /**
   * Trial length in days, used by getTrialEnd and checkLicense; it is protected and not final, so
   * a subclass can override it.
   */
  protected int getTrialDays() {
    return 30;
  }

  @Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, because getSharedPreferences goes through the static getAppContext, and
		// loadPreferenceDefaults below depends on it.
		instance = this;

    // BackupManager3 is chosen only for the AndroPos variant when the license reports the next
    // family; every other case gets BackupManager2. Both receive the shared logger and alert UI.
    printManager = getVariant().equals("AndroPos") && getLicense().isNextFamily()
        ? new BackupManager3( logger
                            , alertUi)
        : new BackupManager2( logger
                            , alertUi);

    // Points the controller at the app's private data directory together with the subclass's
    // printer types.
    printManager.setBackupEntries( getApplicationInfo().dataDir
                          , getPrinterTypes());

    // Runs last, after instance is set, because it reads preferences through getAppContext.
    loadPreferenceDefaults();
  }

  /** Zwraca reprezentację katalogu na pliki PDF. Katalog może wcale nie istnieć.
    */
  public String getPdfDirectory() {
    return getFilesDir()
        .toString()
      + "/pdf";
  }

  public DeviceTypeDetector getLicense() {
    // Returns a new detector fixed to the Common type on each call, so callers get a different
    // object every time.
    return new DeviceTypeDetector(DeviceTypeDetector.DeviceType.Common);
  }
  public abstract AlertService getAlertUiFactory();

  /** Zwraca tablicę z ID plików zasobów przechowujących preferences
    * ustawienia opcji programowych aplikacji.
    */
  protected abstract int[] getPreferenceResources();


  /** Zwraca numer seryjny urządzenia lub "DEMO", gdy go brak.
    */
  public String getSerialNumber() {
        // The three listed device types use the SerialElzab table unless the variant parses to
        // AndroInwent or AndroBonownik. Every other case, including an Unknown variant, uses the
        // Serial table. Both look up the "SerialNo" entry.
        AppContext baseInstance = getInstance();
        SerialRegistration deviceStore = baseInstance.getDeviceInfoStore();
        AppContext.AndroidDeviceInfo deviceInfo = AppContext.AndroidDeviceInfo.parse(baseInstance.getVariant());

    SerialStore.SerialRecord record;
    if (
           getLicense().getDeviceType().isOneOf(
                DeviceTypeDetector.DeviceType.Sunmi
              , DeviceTypeDetector.DeviceType.SunmiPortrait
              , DeviceTypeDetector.DeviceType.K2Pay)
        && !deviceInfo.isOneOf(
                AppContext.AndroidDeviceInfo.AndroInwent
              , AppContext.AndroidDeviceInfo.AndroBonownik)
    ) {
      record = deviceStore
                 .findSerial( SerialStore.SerialTable.SerialElzab
                            , "SerialNo");
    } else {
      record = deviceStore
                 .findSerial( SerialStore.SerialTable.Serial
                            , "SerialNo");
    }

    return record == null
        ? "DEMO"
        : record.getSerial();
  }

  public CalendarDate getTrialEnd() {
    // Passes the application context, the package name and getTrialDays to the registration store.
    return deviceStore
      .getExpiryDate( AppContext.getAppContext()
                    , getPackageName()
                    , getTrialDays());
  }


  /** Zwraca utilitę służącą do rejestracji urządzenia.
    */
  public SerialRegistration getDeviceInfoStore() {
    return deviceStore;
  }

  /** Szuka uruchomionej usługi.
    */
  public synchronized Service findService(Class<?> serviceClass) {
    // Matches the exact runtime class, so a subclass of serviceClass is not found; the first
    // matching registration wins.
    for (Service service : services) {
      if (service.getClass() == serviceClass) {
        return service;
      }
    }

    return null;
  }

  public SharedPreferences getSharedPreferences() {
    // Always the default preferences of the application context, so instance must already be set.
    return PreferenceManager.getDefaultSharedPreferences(getAppContext());
  }

  /** Sprawdza ważnosc licencji
    */
  protected boolean checkLicense( ProgressListener pl,
                                  Activity activity,
                                  String baseTag,
                                  String vendorTag)
      throws Exception
  {
    // Stays false unless a registration attempt runs and reports success. The return value tells
    // whether registration happened in this call; permission to run is signalled by not throwing.
    boolean ret = false;

    // The store is set up with the activity and tags, and its registration state is then refreshed
    // before isRegistered is consulted below.
    deviceStore.init( activity
                    , baseTag
                    , vendorTag);
    deviceStore.updateRegistrationState();
    final AppContext.AndroidDeviceInfo deviceInfo = AppContext
        .AndroidDeviceInfo.parse(AppContext.getInstance().getVariant());

    // The AndroInwent and AndroBonownik variants skip both registration and the sending of
    // serialization data.
    if (
        !deviceInfo.isOneOf(
            AppContext.AndroidDeviceInfo.AndroInwent,
            AppContext.AndroidDeviceInfo.AndroBonownik)
    ) {
        // Only the three listed device types that are not yet registered try to register, after
        // the stage is reported to the progress listener. The state is read again afterwards, so
        // the checks below see the result.
        if ( getLicense()
              .getDeviceType()
              .isOneOf(
                  DeviceTypeDetector.DeviceType.Sunmi
                , DeviceTypeDetector.DeviceType.SunmiPortrait
                , DeviceTypeDetector.DeviceType.K2Pay
              ) && !deviceStore.isRegistered()
          ) {
              pl.setStageDescription(getString(ResourceIds2.deviceRegistration));
              ret = deviceStore.registerElzab(null, false);
              // Ponowny odczyt stanu rejestracji po próbie rejestracji
              deviceStore.updateRegistrationState();
          }
      deviceStore.sendSerializationData(null);
    }
    // Expiry checks run only when the license is not in the next family.
    if (!getLicense().isNextFamily()) {
      if (deviceStore.isRegistered()) {
        CalendarDate now = DateUtils.now();
        // The license end is moved to the end of its day, so the check fails only once the current
        // time passes that moment.
        CalendarDate endOfLicense = DateUtils.endOfDay(
          deviceStore.getExpiryDate(
              activity,
              getPackageCodePath(),
              getTrialDays()));

        if (now.compareTo(endOfLicense) > 0) {
          final String lsl = getString( ResourceIds2.licenseExpired
                                      , endOfLicense.format2("yyyy-MM-dd HH:mm")
                                      );
          throw new Exception(lsl);
        }
      } else {
        // Urządzenie niezarejestrowane - sprawdzenie okresu próbnego.
        final CalendarDate appExp = DateUtils.now();
        final CalendarDate endOfTrial = getTrialEnd();
        // Both conditions must hold before failing: the store's trial end has been reached, and
        // the time since first install exceeds getTrialDays days. For example, with 30 days and an
        // install 31 days ago, 31×86400000 ms exceeds 30×86400000 ms, so this throws and reports
        // 31 days since install.
        if (appExp.compareTo(endOfTrial) >= 0) { // Aplikacja nie jest zarejestrowana i demo już się skończyło
          final long instDate = getAppContext().getPackageManager()
              .getPackageInfo(getPackageName(), 0).firstInstallTime;

          // The long literal keeps the multiplication in long arithmetic.
          final long expMsec = getTrialDays() * 86400000L;
          final long msExpired = (System.currentTimeMillis() - instDate);
          final long daysExpired = msExpired / (24 * 3600 * 1000);
          if (System.currentTimeMillis() > instDate + expMsec) {
            String lsl = String.format( getString( ResourceIds2.trialExpired)
                                      + "\n\n"
                                      + getString( ResourceIds2.trialLength)
                                      + " %d "
                                      + getString( ResourceIds2.daysSinceInstall)
                                      + " %d.",
                getTrialDays(),
                daysExpired);
            throw new Exception(lsl);
          }
        }
      }
    }
    return ret;
  }


  protected void showMessage(Activity activity
                                  , String title
                                  , String message
                                  )
  {
    // Delegates to the backup controller's configureCredentials with the given activity and texts;
    // printManager must have been set by onCreate.
    printManager.configureCredentials( activity, title, message);
  }


  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }


  public boolean isLicensed() {
    // True when either isNextFamily or isSunmiFamily reports true.
    return (getLicense().isNextFamily() || getLicense().isSunmiFamily());
  }


  public boolean isPackageInstalled(String targetPackage) {
    // Scans every installed package on each call and compares package names exactly.
    List<PackageInfo> packages =
      getInstance()
        .getPackageManager()
          .getInstalledPackages(0);
    for (PackageInfo packageInfo : packages) {
      if (packageInfo.packageName.equals(targetPackage)) {
        return true;
      }
    }
    return false;
  }


  public boolean isKsRegistered() {
    try {
      // Unlicensed installs return false without touching the database. Otherwise only the exact
      // stored string "1" counts as registered, and any failure is logged and returned as false.
      if (!isLicensed()) { return false; }
      return "1".equals(getDatabase()
          .readKeyValue("RalteDex", "IsRegistered"));
    } catch (Throwable ex) {
      getLogger().logWithCause( Level.SEVERE
                              , "Błąd odczytu parametru: RalteDex.IsRegistered"
                              , ex
                              );
      return false;
    }
  }


  public void stopServices() {
    // Asks each registered service to stop and then forgets them all, so findService returns null
    // until services register again.
    for (Service pbs : services) {
      pbs.stopSelf();
    }
    services.clear();
  }


  /**
   * Sprawdza, czy w bieżącym pliku preferences istnieje
   * wpis o kluczu "key". Jeśli nie, to wpisuje do niego value.
   */
  private void putDefaultPreference( SharedPreferences prefs
                                          , SharedPreferences.Editor editor
                                          , String type
                                          , String key
                                          , String value
                                          )
  {
    // Existing values win: a key that is already present, of whatever type, is never overwritten.
    if (prefs.contains(key)) { return; }
    switch (type) {
      case "CheckBoxPreference":
        // Boolean.valueOf gives true only for "true", ignoring case; any other default value
        // stores false.
        editor.putBoolean(key, Boolean.valueOf(value)); break; // value == "false", "true"
      case "ListPreference":
      case "EditTextPreference":
        editor.putString(key, value); break;
      // Other preference element types are ignored and get no default.
      default:
    }
  }

  /**
   * Sprawdza, czy w bieżącym pliku preferences istnieją wszystkie wpisy
   * zdefiniowane w plikach preferences używanych przez aplikację
   */
  protected void loadPreferenceDefaults() {
    SharedPreferences prefs = getSharedPreferences();
    SharedPreferences.Editor editor = prefs.edit();
    try {
      // Each resource is parsed on its own; an exception inside one file stops only that file,
      // keeps the puts already made, and lets the remaining files be parsed.
      for (int id : getPreferenceResources()) {
        XmlResourceParser parser = getResources().getXml(id);
        try {
          // The first next() moves past the start of the document, so the loop begins on the first
          // real event.
          parser.next();
          int eventType = parser.getEventType();
          while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
              String name = parser.getName();
              int count = parser.getAttributeCount();

              String key = "";
              String value = "";
              // A default is written as soon as both key and defaultValue are non-empty, and the
              // attribute scan then stops. For example, a CheckBoxPreference with key a and
              // defaultValue true stores a=true, while elements missing either attribute get
              // nothing.
              for (int i = 0; i < count; ++i) {
                if (parser.getAttributeName(i).equals("key")) {
                  key = parser.getAttributeValue(i);
                } else if (parser.getAttributeName(i).equals("defaultValue")) {
                  value = parser.getAttributeValue(i);
                }
                if (key.length() != 0 && value.length() != 0) {
                  putDefaultPreference(prefs, editor, name, key, value);
                  break;
                }
              }
            }
            eventType = parser.next();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } finally {
      // Commit runs once in finally, so defaults collected before a failure are still saved,
      // synchronously.
      editor.commit();
    }
  }


  /**
   * Logs at SEVERE, with the cause when there is one, and queues the entry for showErrors.
   */
  protected void recordError(String s, Throwable ex) {
    if (ex != null) {
      getLogger().logWithCause( Level.SEVERE
                                      , s
                                      , ex);
    } else {
        getLogger().log( Level.SEVERE
                       , s);
    }
    errors.add(new LogEntry(s, ex));
  }


  protected void showErrors(final Activity activity) {
    // Does nothing when no errors are queued. Otherwise all entries are joined into one message,
    // and the queue is emptied only after the dialog call returns.
    if (errors.size() != 0) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(getString(ResourceIds2.errorsHeader));

      for (LogEntry entry : errors) {
        stringBuilder.append("------------------\n");
        stringBuilder.append(entry.message);
        stringBuilder.append("\n");

        if (entry.error != null) {
          // The cause's message is shown quoted in parentheses; a cause whose message is null
          // appears as ("null").
          stringBuilder.append("(\"");
          stringBuilder.append(entry.error.getMessage());
          stringBuilder.append("\")\n");
        }

        stringBuilder.append("------------------\n\n");
      }

      getActiveAlertUi().showWarningDialog(
        activity,
        getString(ResourceIds2.errorsTitle),
        stringBuilder.toString()
      );

      errors.clear();
    }
  }


  public synchronized void registerService(final Service service) {
    // Registering the same service again has no effect and logs nothing; a new registration logs
    // the number of running services.
    if (!services.contains(service)) {
      services.add(service);

        getLogger()
            .log( Level.INFO
                , String.format("Dodano usługę. %d uruchomionych usług"
                               , services.size()
                               )
                );
    }
  }


  /** Sygnalizuje istnienie wariantów platformy Android
    * z punktu widzenia aplikacji
    */
  public enum AndroidDeviceInfo {
      Unknown
    , AndroInwent
    , AndroPos
    , AndroBonownik
    ;

    /**
     * Maps a variant name to the constant with exactly that name, case-sensitive; any other value,
     * including null, becomes Unknown.
     */
    public static AndroidDeviceInfo parse(final String s) {
      try {
        return Enum.valueOf(AndroidDeviceInfo.class, s);
      } catch (Throwable ignore) {
        return Unknown;
      }
    }

    public boolean isOneOf(final AndroidDeviceInfo... alternatives) {
      // A null array gives false, and a null element never matches a constant.
      if (alternatives == null) return false;
      for (final AndroidDeviceInfo one : alternatives) {
        if (one == this) return true;
      }
      return false;
    }
  }

}
