/*
 * Sends GET and body-carrying requests to URLs built by appending a resource path to a fixed base
 * URL, using HttpURLConnection with the configured connect and read timeouts. Both get and post
 * check the status code with isExpectedStatus and throw HttpException for any status it rejects.
 * Otherwise they read the whole body as UTF-8 text into an HttpResponse. Other failures are logged
 * through the AppLogger and wrapped in HttpException, except that get rethrows
 * SocketTimeoutException unchanged while post converts it.
 */
package app.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;


import org.json.JSONObject;

import xml.PayloadCodec;
import io.printer.connection.AppLogger;

public class HttpClient {

	private final String baseUrl;
	/**
	 * Timeouts are in milliseconds and go straight to setConnectTimeout and setReadTimeout, where
	 * 0 means wait indefinitely.
	 */
	private final int connectTimeout;
	private final int readTimeout;
	private final AppLogger logger;
	private final PayloadCodec codec;

	/**
	 * Immutable result of one request; the constructor is private, so instances come from
	 * HttpClient's own methods.
	 */
	public class HttpResponse {
		
		public final int statusCode;
		
		public final String body;

		private HttpResponse(int statusCode, String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

	}

	public HttpClient(String baseUrl, int connectTimeout, int readTimeout, AppLogger logger, PayloadCodec codec) {
		this.baseUrl = baseUrl;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.logger = logger;
		this.codec = codec;
	}
	
	/**
	 * Status 200 passes without consulting the array; any other code must appear in
	 * expectedStatuses, which must then be non-null. With {201, 404}, a 404 returns true and a 500
	 * returns false.
	 */
	private boolean isExpectedStatus(int[] expectedStatuses, int statusCode) {
		if (statusCode == HttpURLConnection.HTTP_OK) {
			return true;
		}
		for (int i = 0; i < expectedStatuses.length; i++) {
			if (statusCode == expectedStatuses[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * headers may be null. A timeout surfaces as SocketTimeoutException so callers can tell it
	 * apart; any other failure that is not already an HttpException is logged at SEVERE and
	 * becomes an HttpException with status 0.
	 */
	public HttpResponse get(String resourcePath, int[] expectedStatuses, HttpHeader[] headers, boolean logResponse)
			throws SocketTimeoutException, HttpException {
		// This sets a JVM-wide JSSE property on every call, so it applies to all TLS connections
		// in the process, not just this request.
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		try {
			this.logger.log(Level.FINEST, "-> [" + resourcePath + "]");
			URL url = new URL(this.baseUrl + resourcePath);
			URLConnection urlConnection = url.openConnection();
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setConnectTimeout(this.connectTimeout);
			httpURLConnection.setReadTimeout(this.readTimeout);
			httpURLConnection.setAllowUserInteraction(false);

			if (headers != null) {
				for (HttpHeader header : headers) {
					httpURLConnection.setRequestProperty(header.name, header.value);
				}
			}
			
			httpURLConnection.connect();
			// Blocks until the response headers arrive, bounded by the read timeout.
			int statusCode = httpURLConnection.getResponseCode();
			
			boolean expectedStatus = isExpectedStatus(expectedStatuses, statusCode);
			
			if (!expectedStatus){
				
				String responseMessage = httpURLConnection.getResponseMessage();
				
				throw new HttpException(String.format("Serwer zwrócił błąd: \"%d %s\"", statusCode, (responseMessage != null) ? responseMessage : ""), statusCode);
			}
			
			// An accepted status of 400 or more, such as a 404 listed in expectedStatuses, is read
			// from the error stream because getInputStream throws for such codes.
			InputStream inputStream = (statusCode < 400) ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();

			StringBuilder response = new StringBuilder();
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			
			// readLine strips line terminators and lines are appended without separators, so a
			// body "a\nb" comes back as "ab".
			while ((line = bufferedReader.readLine()) != null) {
				response.append(line);
			}
			
			// With logResponse false, the body stays out of the log and only the status is
			// recorded.
			if (logResponse) {
				this.logger.log(Level.FINEST, "<- " + statusCode + ", Body: " + response.toString());
			} else {
				this.logger.log(Level.FINEST, "<- " + statusCode);
			}
			
			if (!expectedStatus){
				String responseMessage = httpURLConnection.getResponseMessage();
				throw new HttpException(String.format("Serwer zwrócił błąd: \"%d %s\", Error message: \"%s\"", statusCode, (responseMessage != null) ? responseMessage : "", response.toString()), statusCode);
			}

			httpURLConnection.disconnect();
			
			return new HttpResponse(statusCode, response.toString());
		}
		catch (SocketTimeoutException e) {
			throw e;
		}
		catch (HttpException e) {
			throw e;
		}
		catch (Exception e) {
			this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			throw new HttpException("Błąd podczas odczytu danych z serwera.", e);
		}
	}
	
	/**
	 * requestType is the HTTP method, for example POST or PUT, and is sent as given. A null
	 * resourcePath targets the base URL itself. A null requestBody or headers ends in
	 * HttpException instead of a request. Every failure, including a timeout, reaches the caller
	 * as HttpException.
	 */
	public HttpResponse post(String resourcePath, JSONObject requestBody, HttpHeader[] headers, int[] expectedStatuses, String requestType, boolean logResponse)
												throws HttpException 
{

		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		try {
			
			String jsonString = requestBody.toString();
			
			URL url = (resourcePath != null) ? new URL(this.baseUrl + resourcePath) : new URL(this.baseUrl);
			this.logger.log(Level.FINEST, "-> " + requestType + " " + url);
			if (jsonString.length() > 0)
				this.logger.log(Level.FINEST, jsonString);
			
			URLConnection urlConnection = url.openConnection();
			
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setConnectTimeout(this.connectTimeout);
			httpURLConnection.setReadTimeout(this.readTimeout);
			
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			
			httpURLConnection.setAllowUserInteraction(false);
			httpURLConnection.setUseCaches(false);
			
			httpURLConnection.setRequestMethod(requestType);
			httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			httpURLConnection.setRequestProperty("Pragma", "no-cache");
			httpURLConnection.setRequestProperty("User-Agent", "mPOS");
						

			byte[] encodedData = jsonString.getBytes("UTF-8");
			// Content-Length counts UTF-8 bytes, not characters; a body consisting of the single
			// character "ł" gives 2. All request properties must be set before connect, after
			// which HttpURLConnection rejects changes.
			httpURLConnection.setRequestProperty("Content-Length", Integer.toString(encodedData.length));
			
			// Caller headers are applied after the fixed ones, so a header with the same name,
			// such as User-Agent, replaces the default.
			for(HttpHeader header: headers){
				httpURLConnection.setRequestProperty(header.name, header.value);
			}
			
			httpURLConnection.connect();
			DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
			dataOutputStream.write(encodedData);
			dataOutputStream.flush();
			// The body is written and flushed before the status is requested; getResponseCode then
			// waits for the reply within the read timeout.
			int statusCode = httpURLConnection.getResponseCode();
			
			boolean expectedStatus = isExpectedStatus(expectedStatuses, statusCode);
			
			if (!expectedStatus){
				
				String responseMessage = httpURLConnection.getResponseMessage();
				
				throw new HttpException(String.format("Serwer zwrócił błąd: \"%d %s\"", statusCode, (responseMessage != null) ? responseMessage : ""), statusCode);
			}
			
			InputStream inputStream = (statusCode < 400) ? httpURLConnection.getInputStream() : httpURLConnection.getErrorStream();

			StringBuilder response = new StringBuilder();
			
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			
			while ((line = bufferedReader.readLine()) != null) {
				response.append(line);
			}
			
			if (logResponse) {
				this.logger.log(Level.FINEST, "<- " + statusCode + ", Body: " + response.toString());
			} else {
				this.logger.log(Level.FINEST, "<- " + statusCode);
			}
			
			if (!expectedStatus){
				String responseMessage = httpURLConnection.getResponseMessage();
				throw new HttpException(String.format("Serwer zwrócił błąd: \"%d %s\", Error message: \"%s\"", statusCode, (responseMessage != null) ? responseMessage : "", response.toString()), statusCode);
			}

			dataOutputStream.close();
			httpURLConnection.disconnect();
			
			return new HttpResponse(statusCode, response.toString());
		}
		catch (HttpException e) {
			// HttpExceptions built above keep their status code; they are logged at WARNING and
			// rethrown.
			logger.logWithCause(java.util.logging.Level.WARNING, e.getMessage(), e);
			throw e;
		}
		catch (SocketTimeoutException e) {
			logger.logWithCause(java.util.logging.Level.WARNING, "SocketTimeoutException", e);
			// Timeouts become an HttpException with status 0, so post never throws
			// SocketTimeoutException.
			throw new HttpException("Timeout oczekiwania na serwer.", e);
		}
		catch (Throwable e) {
			logger.logWithCause(java.util.logging.Level.WARNING, e.getMessage(), e);
			throw new HttpException("Błąd podczas odczytu danych z serwera.", e);
		}

	}

}
