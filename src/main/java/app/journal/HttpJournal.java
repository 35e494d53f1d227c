/*
 * Sends journal messages as plain-text HTTP POST requests to a URL, using connect and read
 * timeouts that the constructor reads once from preferences. onMessage opens a new connection for
 * each message and writes the UTF-8 body. It treats any response other than 200 as an error and
 * logs every failure instead of passing it to the caller. On both success and failure it closes
 * the output stream and disconnects.
 */
package app.journal;

import app.report.PrefStore;
import gateway.GatewayException;
import io.printer.connection.AppLogger;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

public class HttpJournal extends AbstractReceiptDispatcher {
	/**
	 * Kept for onMessage's error logging. The same logger is also handed to the superclass.
	 */
	private AppLogger baseLogger = null;

	private int connectTimeoutMs;
	private int readTimeoutMs;
	private String url;

	HttpJournal(PrefStore prefStore, String name, AppLogger baseLogger) {
		super(prefStore, name, baseLogger);
		this.baseLogger = baseLogger;
		// An empty default means no host is configured, and onMessage then sends nothing.
		this.url = prefStore.readStringOr("HttpHost", "");
		// Both timeouts are in milliseconds and default to 10000, which is 10 seconds.
		this.connectTimeoutMs = prefStore.readIntOr("HttpConnectionTimeoutMs", 10000);
		this.readTimeoutMs = prefStore.readIntOr("HttpReadTimeoutMs", 10000);
	}

	@Override
	protected void closeChannel() {
	}

	@Override
	public void onMessage(String body) {
		
		// Without a configured HttpHost the message is dropped silently and no connection is
		// opened.
		if (this.url.length() <= 0) {
			return;
		}

		DataOutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL target = new URL(this.url);
			// The body is encoded before the headers are set, so Content-Length counts bytes
			// rather than characters: "ąb" is 2 characters but 3 UTF-8 bytes, so the header says
			// 3.
			byte[] bytes = body.getBytes("UTF-8");
			connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(this.connectTimeoutMs);
			connection.setReadTimeout(this.readTimeoutMs);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setAllowUserInteraction(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestProperty("Pragma", "no-cache");
			connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("From", "journal@pos.example");
			connection.setRequestProperty("User-Agent", "PCPOS7");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Content-Encoding", "identity");
			connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			connection.connect();
			output = new DataOutputStream(connection.getOutputStream());
			output.write(bytes);
			int responseCode = connection.getResponseCode();
			// Any code other than 200, including another 2xx such as 204, becomes a
			// GatewayException. That sends it into the same catch as I/O errors, so it is logged
			// rather than reaching the caller.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String responseMessage = connection.getResponseMessage();
				throw new GatewayException(String.format("Serwer zwrócił błąd: \"%d %s\"", responseCode,
						responseMessage != null ? responseMessage : ""));
			}
			// discard whatever response body is already available
			InputStream inputStream = connection.getInputStream();
			inputStream.skip(inputStream.available());
		} catch (Throwable error) {
			try {
				baseLogger.logWithCause(Level.SEVERE, error.getMessage(), error);
			} catch (Throwable logError) {
				try {
					if (output != null) {
						output.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Throwable closeError) {
					baseLogger.logWithCause(Level.SEVERE, closeError.getMessage(), closeError);
				}
				throw logError;
			}
			try {
				if (output != null) {
					output.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Throwable closeError) {
				baseLogger.logWithCause(Level.SEVERE, closeError.getMessage(), closeError);
			}
			return;
		}
		// Release on the success path. A close error is logged but not rethrown.
		try {
			if (output != null) {
				output.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Throwable closeError) {
			this.baseLogger.logWithCause(Level.SEVERE, closeError.getMessage(), closeError);
		}
	}
}
