/*
 * Captures one log record at construction, with its level, message, throwable, the current time
 * and the application version. printTo then writes it as labelled text lines followed by the stack
 * trace.
 */
package app.diagnostics;

import android.os.SystemClock;

import datetime.CalendarDate;
import datetime.DateUtils;

import java.io.PrintStream;
import java.util.logging.Level;

import app.version.Version;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

class LogEntry {

  private final Level level;
  private final String message;
  private final Throwable throwable;
  private final CalendarDate clock;
  private final Version appInfo;


  LogEntry(Level level, String message, Throwable throwable) {
    this.level = level;
    this.message = message;
    this.throwable = throwable;
    clock = DateUtils.now();
    appInfo = TAppAndroPos.getInstance().getVersion();
  }


  void printTo(PrintStream p) {
    p.println("Time:       " + clock.format2("yyyy-MM-dd HH:mm:ss.SSS"));
    p.println("AppVersion: " + appInfo.format());
    // Uptime is read when the entry is printed, not when it was created.
    p.println("Sys uptime: " + StringUtils.formatUptime(SystemClock.uptimeMillis()));
    p.println("Severity:   " + level.toString());
    p.println("Message:    " + message);
    p.println();
    // A null throwable throws NullPointerException here. DiagnosticLogHandler passes only records
    // that have a throwable.
    throwable.printStackTrace(p);
  }
}
