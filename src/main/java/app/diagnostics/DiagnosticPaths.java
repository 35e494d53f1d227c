/*
 * Static values shared across the package: the application's data directory, the terminal id, and
 * the two log files.
 */
package app.diagnostics;

import app.backup.BackupEntry;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DiagnosticPaths {
  static final String dataDir = TAppAndroPos.getInstance().getApplicationInfo().dataDir;
  /**
   * Filled in on the first DiagnosticService.getInstance call. If it is still null there, the
   * no-op sender is used.
   */
  static String terminalId = null;
  static final BackupEntry[] logFiles = {
    new BackupEntry("/storage/emulated/0/ns_current.log", BackupEntry.EntryType.ftLog)
  , new BackupEntry("/storage/emulated/0/ns_previous.log", BackupEntry.EntryType.ftLog)
  };
}
