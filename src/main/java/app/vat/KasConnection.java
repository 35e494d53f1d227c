package app.vat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import io.printer.connection.AppLogger;

/**
 * The connection to the KAS register of VAT payers: one GET per NIP (search/nip/{nip}?date=today),
 * whose JSON answer (the subject, or the service's error code and message) becomes a KasResponse.
 */
class KasConnection {

	private final int connectTimeout;
	private final int readTimeout;
	private final AppLogger logger;
	private String baseUrl = "https://wl-api.mf.gov.pl/api/";

	KasConnection(int connectTimeout, int readTimeout, AppLogger logger) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.logger = logger;
	}

	/** Another service address (ending in "/"); empty keeps the built-in one. */
	void setBaseUrl(String url) {
		if (url != null && !url.isEmpty())
			baseUrl = url;
	}

	/** The register's entry of the NIP as of today; the service's own errors come back inside the response. */
	KasResponse fetchSubject(String nip) throws IOException, JSONException {
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		String url = baseUrl + "search/nip/" + URLEncoder.encode(nip, "UTF-8") + "?date=" + date;
		logger.log(Level.INFO, "-> " + url);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/json");
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			if (in == null)
				throw new IOException("Serwer KAS odpowiedział kodem " + status);
			String body = readAll(in);
			logger.log(Level.INFO, "<- " + status + " " + body);
			return new KasResponse(new JSONObject(body));
		} finally {
			con.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
