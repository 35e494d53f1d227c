/*
 * Drives a customer-facing display on a secondary screen and keeps its media folders in step with
 * a remote file server. The constructor loads settings from the "CustomerScreen" preferences
 * namespace. setDisplay must supply a Display before showDialogIfNeeded or
 * requestOverlayPermission do anything, and both hand their work to the UI thread. startSync
 * launches a background SyncTask that periodically mirrors the server's "idle" and "receipt"
 * folders into the dialog's local folders and refreshes the dialog when files changed.
 * reloadConfig can replace the server and timeout settings from a csconf.xml file in the storage
 * folder, and the onIdle, onPause, onMessage and onResume hooks reach the dialog only once it
 * exists.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import app.receipt3.ReceiptEditor;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.util.StorageHelper;
import app.xml.XmlHandlerFactory;

import fiscal.text.StringUtils;

import json.JsonNode;
import json.JsonObject;
import xml.LicenseXmlHandler;

import io.printer.connection.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import remotefiles.AccessDeniedException;
import remotefiles.ListingException;
import remotefiles.RemoteFile;
import remotefiles.RemoteFileException;
import remotefiles.SecureClientException;
import remotefiles.SecureFileClient;
import remotefiles.TransferException;

public class CustomerScreenSync {
  /**
   * Gap between sync passes after the first one, in milliseconds: ten minutes.
   */
  private final int syncInterval = 10 * 60 * 1000;
  /**
   * Delay before the first sync pass, in milliseconds: ten seconds, so the first reconciliation
   * comes soon after startSync.
   */
  private final int pollInterval = 10 * 1000;
  private AppLogger logger;

  private Display display;
  /**
   * Passed to CustomerDisplay when it is built, so a value changed later by reloadConfig only
   * reaches a dialog created afterwards.
   */
  private int timeout;
  private String storagePath;

  private String ftpHost;
  private int ftpPort;
  private String ftpLogin;
  private String ftpPassword;
  private String ftpDir;
  /**
   * When false, startSync starts no background task.
   */
  private boolean onlineActualization;

  /**
   * Set by showDialog and never cleared in this class; the sync task reconciles only while it is
   * non-null.
   */
  private CustomerDisplay dialog;
  private SyncTask syncTask;

  public CustomerScreenSync(AppLogger logger) {
    this.logger = logger;
    String defDir = "";

    try {
      // The default storage root is the first storage entry not marked excluded; if none qualifies
      // or listing throws, it stays empty.
      for (StorageHelper.StorageEntry entry : StorageHelper.getEntries()) {
        if (entry.excluded == false) {
          defDir = entry.path;
          break;
        }
      }
    } catch (Exception e) {
    }

    // Each setting falls back to a default when absent, and the numeric ones also when the stored
    // text does not parse.
    PrefsNamespace ns = AppContext.getInstance().getNamespace("CustomerScreen");
    storagePath = ns.readString("Storage", defDir);
    timeout = StringUtils.parseIntOr(ns.readString("Timeout", "10"), 10);
    onlineActualization = ns.readBoolean("OnlineActualization", true);
    ftpHost = ns.readString("FTPHost", "");
    ftpPort = StringUtils.parseIntOr(ns.readString("FTPPort", "21"), 21);
    ftpLogin = ns.readString("FTPLogin", "");
    ftpPassword = ns.readString("FTPPassword", "");
    ftpDir = ns.readString("FTPDir", "");

    // jeśli ścieżka nie kończy się separatorem, to go dodaj.
    String separator = File.separator;
    if (!storagePath.endsWith(separator)) {
      storagePath += separator;
    }

    // A separator was appended just above, so the path is never empty here and the subfolder is
    // always added; with no storage found, the path becomes the separator followed by the
    // subfolder.
    if (storagePath.length() > 0) {
      storagePath += "CustomerScreen/";
    }
  }

  /**
   * Opens the system screen for granting drawing over other apps, only on API 23 and later and
   * only while that permission is missing; failures are printed and swallowed.
   */
  private static void startOverlayPermissionSettings(Activity activity) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.canDrawOverlays(activity)) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
          activity.startActivity(intent);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * On API 23 or later without overlay permission no dialog is built, so dialog stays null and a
   * later showDialogIfNeeded can try again.
   */
  private void showDialog(Activity activity) {
    boolean showPermissionSettingsDialog = true;

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (!Settings.canDrawOverlays(activity)) {
          showPermissionSettingsDialog = false;
        }
      }

      if (showPermissionSettingsDialog) {
        dialog = new CustomerDisplay(activity, display, storagePath, timeout);
        dialog.show();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Any parse failure is printed and an empty JsonObject is returned, so callers never get an
   * exception from here.
   */
  private JsonNode parseConfig(File csconf) {
    // Sets a process-wide system property that makes XMLReaderFactory create the XmlPull-based SAX
    // driver.
    System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    LicenseXmlHandler handler;
    FileInputStream is = null;
    try {
      handler = new XmlHandlerFactory().createHandler();
      XMLReader reader = XMLReaderFactory.createXMLReader();
      // Turns off external entity resolution; a parser that rejects these features is still used
      // as it is.
      try {
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception e) {
        // parser nie obsługuje tych ustawień
      }
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);
      is = new FileInputStream(csconf);
      InputSource inputSource = new InputSource(is);
      // Inicjuj UTF
      inputSource.setEncoding("UTF-8");
      reader.parse(inputSource);
      return handler.getResult();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // The stream is closed on success and failure alike; errors from closing are ignored.
      try {
        if (is != null)
          is.close();
      } catch (Exception e) {
      }
    }
    return new JsonObject();
  }

  /**
   * Does nothing until setDisplay has supplied a display; the settings screen is started on the UI
   * thread.
   */
  public void requestOverlayPermission(Activity activity) {
    if (display == null)
      return;

    activity.runOnUiThread(() -> startOverlayPermissionSettings(activity));
  }

  /**
   * Stops the background loop and dismisses the dialog; the dialog reference is kept, so
   * showDialogIfNeeded returns early afterwards.
   */
  public void stopSync() {
    if (syncTask != null)
      syncTask.stop();

    if (dialog != null)
      dialog.dismiss();
  }

  /**
   * These hooks forward to the dialog and do nothing before it exists.
   */
  public void onIdle() {
    if (dialog != null)
      dialog.hideReceipt();
  }

  public void onPause() {
    if (dialog != null)
      dialog.showReceipt();
  }

  public void onMessage(ReceiptEditor receiptEditor) {
    if (dialog != null)
      dialog.showReceiptData(receiptEditor);
  }

  /**
   * Also called by the sync thread after files changed, so the dialog reloads the new media.
   */
  public void onResume() {
    if (dialog != null)
      dialog.refreshDisplay();
  }

  public void setDisplay(Display display) {
    this.display = display;
  }

  /**
   * Keeps a single dialog: returns early when one exists or no display is set.
   */
  public void showDialogIfNeeded(Activity activity) {
    if (display == null)
      return;

    if (dialog != null)
      return;

    activity.runOnUiThread(() -> showDialog(activity));
  }

  /**
   * Tests the given server settings without touching the stored ones: connects in passive mode,
   * logs in, changes into path when it is non-empty, then disconnects if still connected.
   * Returning normally means success; any connection, login or directory error propagates to the
   * caller.
   */
  public void checkConnection(String host, int port, String user, String passwd, String path) throws IOException, SecureClientException, RemoteFileException {
    SecureFileClient client = null;
    try {
      client = new SecureFileClient();
      client.setPassiveMode(true);
      client.connect(host, port);
      client.login(user, passwd);
      if (path.length() > 0)
        client.changeDirectory(path);
    } finally {
      if (client != null && client.isConnected())
        client.disconnect(true);
    }
  }

  /**
   * stop only clears a flag that the loop checks after each sleep, so the thread exits at the end
   * of its current sleep.
   */
  private class SyncTask implements Runnable {
    private boolean running = true;

    /**
     * Opens a fresh connection on each call with the current server fields, so settings changed by
     * reloadConfig apply on the next pass. The remote folder is localDirName below ftpDir, or
     * below the login directory when ftpDir is empty; for example ftpDir "screens" gives
     * screens/idle.
     */
    private boolean syncDirectory(File[] localFiles, String localDirName, String fsLocalStorage) throws
            IOException, AccessDeniedException, TransferException, SecureClientException, RemoteFileException, ListingException {
      logger.log(Level.INFO, "Weryfikacja plików z katalogu " + localDirName);
      SecureFileClient client = null;
      boolean anyChange = false;

      try {
        client = new SecureFileClient();
        client.setPassiveMode(true);
        client.connect(ftpHost, ftpPort);
        client.login(ftpLogin, ftpPassword);
        if (ftpDir.length() > 0)
          client.changeDirectory(ftpDir);

        client.changeDirectory(localDirName);
        RemoteFile[] remoteFiles = client.listFiles();

        // usuń zbędne pliki z katalogu lokalnego, jeśli ich brak na serwerze
        for (File localFile : localFiles) {
          boolean fileFoundOnServer = false;
          for (RemoteFile remoteFile : remoteFiles) {
            if (remoteFile.getType() == 1)
              continue;
            if (remoteFile.getName().toLowerCase().equals(
                    localFile.getName().toLowerCase()))
              fileFoundOnServer = true;
          }

          if (fileFoundOnServer == false) {
            logger.log(Level.INFO, "Usuwanie pliku " + localFile.getName());
            localFile.delete();
            anyChange = true;
          }
        }

        // ściągnij nowe pliki na dysk, jeśli nie ma lokalnej kopii
        for (RemoteFile remoteFile : remoteFiles) {
          if (remoteFile.getType() == 1)
            continue;

          boolean fileFoundLocally = false;
          for (File localFile : localFiles) {
            if (remoteFile.getName().toLowerCase().equals(
                    localFile.getName().toLowerCase()))
              fileFoundLocally = true;
          }

          if (fileFoundLocally == false) {
            logger.log(Level.INFO, "Ściąganie pliku " + remoteFile.getName());

            File localFile = new File(fsLocalStorage
                    + File.separator
                    + remoteFile.getName());
            // Skips names that would resolve outside the target folder.
            if (!isInsideDirectory(localFile, fsLocalStorage)) {
              logger.log(Level.WARNING, "Pominięto plik spoza katalogu " + localDirName + ": " + remoteFile.getName());
              continue;
            }
            client.download(remoteFile.getName(), localFile);

            anyChange = true;
          }
        }
      } finally {
        if (client != null && client.isConnected())
          client.disconnect(true);
      }

      return anyChange;
    }

    /**
     * Compares canonical paths: for storage folder S, a name like "../x.png" resolves to a parent
     * other than S and is rejected.
     */
    private boolean isInsideDirectory(File file, String dir) throws IOException {
      File parent = file.getCanonicalFile().getParentFile();
      return parent != null && parent.equals(new File(dir + File.separator).getCanonicalFile());
    }

    public void stop() {
      running = false;
    }

    @Override
    public void run() {

      // The first pass waits pollInterval, each later one syncInterval.
      int sleepInterval = pollInterval;
      while (true) {

        StringUtils.sleep(sleepInterval);

        // Checked after the sleep, so a stop during the sleep ends the loop before any further
        // sync.
        if (running == false)
          return;

        // Without a dialog there are no local folders to compare, so the pass is skipped but the
        // loop keeps running.
        if (dialog != null) {
          boolean idleChanged = false, receiptChanged = false;

          // Each folder has its own try, so an error in "idle" does not keep "receipt" from
          // syncing.
          try {
            // uzgodnij pliki w katalogu "idle"
            idleChanged = syncDirectory(dialog.getIdleFiles(), "idle", dialog.getIdlePath());
          } catch (Exception e) {
            logger.log(Level.WARNING,
                    "Błąd podczas przetwarzania katalogu \"idle\" "
                            + e.getLocalizedMessage());
          }

          try {
            // uzgodnij pliki w katalogu "receipt"
            receiptChanged = syncDirectory(dialog.getReceiptFiles(), "receipt", dialog.getReceiptPath());
          } catch (Exception e) {
            logger.log(Level.WARNING,
                    "Błąd podczas przetwarzania katalogu \"receipt\" "
                            + e.getLocalizedMessage());
          }

          // Refreshes the dialog from this background thread when either folder changed.
          if (idleChanged || receiptChanged)
            onResume();
        }

        sleepInterval = syncInterval; // pierwsze przejście po krótszym czasie,
        // kolejne co syncInterval
      }
    }
  }

  /**
   * Replaces any running task: the old loop is told to stop and exits after its current sleep or
   * pass, while a new thread starts at once.
   */
  public void startSync() {
    if (onlineActualization) {
      if (syncTask != null)
        syncTask.stop();

      syncTask = new SyncTask();
      new Thread(syncTask).start();
    }
  }

  /**
   * Applies csconf.xml only when its "time" value differs from the one stored under
   * XMLConfigLastModify, so an unchanged file is not reapplied. The new time is committed before
   * "conf" is read, so a file without that section is still recorded as seen. An unparsable port
   * or timeout falls back to 21 or 10; new fields reach the next sync pass, and the saved
   * preferences reach the next constructor.
   */
  public void reloadConfig() {
    File csconf = new File(storagePath + "csconf.xml");
    if (csconf.exists()) {
      JsonNode node = parseConfig(csconf);
      if (node != null) {
        try {
          JsonNode child = node.child("time");
          if (child != null) {
            PrefsNamespace ns = AppContext.getInstance().getNamespace("CustomerScreen");
            String timeStr = ns.readString("XMLConfigLastModify", "");
            String value = child.getValue();
            if (!timeStr.equals(value)) {
              logger.log(Level.INFO, "Wykryto zmianę w konfiguracji csconf.xml. Aktualizacja parametrów:");
              ns.putString("XMLConfigLastModify", value);
              ns.commit();
              JsonNode conf = node.child("conf");
              if (conf != null) {
                ftpHost = conf.getString("ftpAddress");
                ftpPort = StringUtils.parseIntOr(conf.getString("ftpPort"), 21);
                ftpLogin = conf.getString("ftpLogin");
                ftpPassword = conf.getString("ftpPass");
                ftpDir = conf.getString("ftpMainDir");
                timeout = StringUtils.parseIntOr(conf.getString("timeout"), 10);

                logger.log(Level.INFO, "- ftpAddress: " + ftpHost);
                logger.log(Level.INFO, "- ftpPort: " + ftpPort);
                logger.log(Level.INFO, "- ftpLogin: " + ftpLogin);
                logger.log(Level.INFO, "- ftpPass: ***");
                logger.log(Level.INFO, "- ftpMainDir: " + ftpDir);
                logger.log(Level.INFO, "- timeout: " + timeout);

                ns.putString("Timeout", Integer.toString(timeout));
                ns.putString("FTPHost", ftpHost);
                ns.putString("FTPPort", Integer.toString(ftpPort));
                ns.putString("FTPLogin", ftpLogin);
                ns.putString("FTPPassword", ftpPassword);
                ns.putString("FTPDir", ftpDir);
                ns.commit();
              }
            }
          }
        } catch (Exception e) {
          logger.logWithCause(Level.WARNING, "Błąd podczas przetwarzania pliku konfiguracji csconf.xml", e);
        }
      }
    }
  }

}
