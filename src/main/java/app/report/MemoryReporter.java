/*
 * Logs JVM memory figures at a fixed interval and, when a jmap path is given, periodically starts
 * a jmap heap dump of the process, all from one background thread started by the constructor.
 * PollTask wakes every second and compares the clock with the last report and dump times; stop
 * sets a flag that ends the loop after the current sleep.
 */
package app.report;

import datetime.CalendarDate;
import datetime.DateUtils;

import io.printer.connection.AppLogger;

import java.io.File;
import java.util.logging.Level;

/**
 * Class reports memory allocation periodically into the log. Class can create
 * HeapDump with jmap from the process PID.
 */
public class MemoryReporter {
	// Configuration
	private long reportIntervalMs;
	private long dumpIntervalMs;

	private String jmapPath;
	private String dumpPath = "";
	
	private AppLogger log;

	// Local variables
	private int pid = 0;
	private PollTask task = null;

	private long lastReportTime = 0;
	private long lastDumpTime = 0;

	/**
	 * Creates instance of MemoryReporter
	 * @param reportInterval memory report interval in seconds
	 * @param dumpInterval heap dump interval in seconds
	 * @param log logger
	 * @param jmapPath path to jmap; empty disables heap dumps
	 * @param rootPath directory in which the heapdump directory is created
	 */
	public MemoryReporter(int reportInterval, int dumpInterval,
			AppLogger log, String jmapPath, String rootPath) {
		// Intervals arrive in seconds and are kept in milliseconds, e.g. 60 becomes 60000; the
		// long literal keeps the product from overflowing int.
		this.reportIntervalMs = reportInterval * 1000L;
		this.dumpIntervalMs = dumpInterval * 1000L;
		this.log = log;
		this.jmapPath = jmapPath;

		// jmapPath must not be null; when it is empty no dump directory is set up, so dumpHeap
		// returns early.
		if (this.jmapPath.length() > 0)	initDumpDir(rootPath);
		readPid();

		this.task = new PollTask();
		new Thread(this.task, "MemoryReporter").start();
	}

	private void dumpHeap() {
		// Stamped before the early return so a disabled dump still waits a full interval instead
		// of retrying every second.
		lastDumpTime = System.currentTimeMillis();
		if (jmapPath.isEmpty() || dumpPath.isEmpty()) {
			return;
		}

		try {
			CalendarDate now = DateUtils.now();
			String file = dumpPath + now.format2("yyyyMMdd_HHmmss") + "_heapdump.jmap";
			String dumpCmd = "-dump:format=b,file=" + file;
			String pidParam = Integer.toString(pid);

			// Starts jmap without waiting for it to finish, so the log line below follows only the
			// launch.
			new ProcessBuilder(jmapPath, dumpCmd, pidParam).start();
			log.log(Level.INFO, "Memory reporter: Heap dump created to file=" + file);
		} catch (Throwable e) {
			log.logWithCause(Level.SEVERE,"Error Heap dump",e);
		}
	}

	private void initDumpDir(String path) {		
		// rootPath is joined to "heapdump" without a separator, so it must end in one, e.g.
		// "/tmp/" gives "/tmp/heapdump/"; dumpPath is set even when mkdir fails.
		File dir = new File(path + "heapdump");
		if (!dir.exists()) {
			if (dir.mkdir()) {
				log.log(Level.INFO, "Memory reporter: heapdump directory created");
			}
		} else {
			log.log(Level.INFO, "Memory reporter: heapdump directory already exists");
		}
		dumpPath = path + "heapdump" + File.separator;
	}

  private void readPid() {
    String name = "";
    String[] parts = name.split("[@]");

    // The text before '@' is parsed as the PID only when the name splits into at least two parts;
    // otherwise, or on a parse error, pid stays 0.
    if (parts.length > 1) {
      try {
        pid = Integer.parseInt(parts[0]);
      } catch (Throwable th) {
        // not a number?
      }
    }
    log.log(Level.INFO, "Memory reporter: PID=" + Integer.toString(pid) + ", RuntimeMXBean()=" + name);
  }

	private synchronized void reportMemory() {
		Runtime rt = Runtime.getRuntime();
		log.log(Level.INFO, "Memory report, max: " + rt.maxMemory() + ", total: "
				+ rt.totalMemory() + ", free: " + rt.freeMemory() + ", used: "
				+ (rt.totalMemory() - rt.freeMemory()));
		lastReportTime = System.currentTimeMillis();
	}

	public void stop() {
		task.requestStop();
	}

	private class PollTask implements Runnable {
		private boolean stopped = false;

		private synchronized boolean isStopped() {
			return stopped;
		}

		synchronized void requestStop() {
			stopped = true;
		}

		@Override
		public void run() {
			while (!isStopped()) {
				long time = System.currentTimeMillis();
				// Both times start at 0, so the first pass reports and dumps at once; later passes
				// fire when more than the interval has passed.
				if (time > lastReportTime + reportIntervalMs) {
					reportMemory();
				}

				if (time > lastDumpTime + dumpIntervalMs) {
					dumpHeap();
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
}
