package app.journal;

import app.report.PrefStore;
import comm.CommPort;
import io.printer.connection.AppLogger;

/**
 * Static factories, so callers depend only on the listener interfaces and not on the
 * package-private implementations.
 */
public class JournalFactory {
	public static ReceiptEventListener createHttpDispatcher(PrefStore prefStore, AppLogger baseLogger)
			{
		return new HttpReceiptDispatcher(prefStore, baseLogger);
	}

	public static ReceiptEventListener createSerialDispatcher(PrefStore prefStore, CommPort commPort, AppLogger baseLogger)
			 throws ReceiptException {
		return new SerialReceiptDispatcher(prefStore, commPort, baseLogger);
	}

	public static ReceiptEventListener createTcpDispatcher(PrefStore prefStore, AppLogger baseLogger) throws ReceiptException {
		return new TcpReceiptDispatcher(prefStore, baseLogger);
	}

	public static ReceiptListenerSet createLoggingListener(AppLogger baseLogger, String registerName) {
		return new LoggingJournalListener(baseLogger, registerName);
	}
	
	public static ReceiptEventListener createHttpJournal(PrefStore prefStore, String name, AppLogger baseLogger) {
		return new HttpJournal(prefStore, name, baseLogger);
	}

	/**
	 * The journal the "Monitoring" settings ask for, created at start: every event goes to the log
	 * under registerName and, by ConnectionType, to HttpHost over HTTP ("HTTP(JSON)", "Http"), to
	 * HttpHost "host:port" over TCP ("TCPIP") or to commPort ("SerialPort", when a port is given).
	 */
	public static ReceiptListenerSet createFromSettings(PrefStore monitoring, CommPort commPort, AppLogger baseLogger,
			String registerName) throws ReceiptException {
		ReceiptListenerSet journal = createLoggingListener(baseLogger, registerName);
		String type = monitoring.readStringOr("ConnectionType", "");
		if (type.equalsIgnoreCase("Http") || type.startsWith("HTTP")) {
			journal.addListener(createHttpJournal(monitoring, registerName, baseLogger));
		} else if (type.equals("TCPIP")) {
			journal.addListener(createTcpDispatcher(monitoring, baseLogger));
		} else if (type.equals("SerialPort") && commPort != null) {
			journal.addListener(createSerialDispatcher(monitoring, commPort, baseLogger));
		}
		return journal;
	}
}
