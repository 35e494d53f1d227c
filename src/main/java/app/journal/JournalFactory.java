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
}
