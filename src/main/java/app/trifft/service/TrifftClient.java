/*
 * Sends JSON requests over HTTP with OkHttp and wraps the status and body of each response in a
 * Response. request runs executeRequest on a new thread and waits for it, turning any failure into
 * null, so its callers never see an exception. executeRequest builds the headers, logs both
 * directions at FINEST, raises exceptions for error fields in the body through throwIfError, and
 * retries once when the failure reports a missing trust anchor. The OkHttp client is static and
 * each constructor call replaces it, so every instance uses the most recently built one.
 */
package app.trifft.service;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import io.printer.connection.AppLogger;
import model.ErrorResponse;

/**
 * Klient HTTP serwisu Trifft.
 */
public class TrifftClient {

    private static OkHttpClient httpClient;

    private final AppLogger logger;

    private String baseUrl;

    private int timeoutMillis;

    public TrifftClient(AppLogger logger, String baseUrl, int timeout) {
        this.logger = logger;
        this.baseUrl = baseUrl;
        // The timeout argument is in seconds; for example, 15 becomes 15000 ms.
        this.timeoutMillis = timeout * 1000;
        // Replaces the shared client for all instances; only the connect timeout is set, so read
        // and write timeouts keep OkHttp's defaults.
        this.httpClient = new OkHttpClient.Builder().connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();
    }

    private Response executeRequest(HttpMethod metoda, String operacja, JSONObject jsonData, String key) throws RequestException, RejectedOperationException {
        // Default entry point, which allows the single certificate retry.
        return executeRequest(metoda, operacja, jsonData, key, true);
    }

    private Response executeRequest(HttpMethod metoda, String operacja, JSONObject jsonData, String key, boolean retryOnCertError) throws RequestException, RejectedOperationException {
        logger.log(Level.FINEST, "-> " + metoda + " " + operacja);
        if (jsonData != null) {
            try {
                // Pretty-prints with an indent of two; this runs before the try, so a
                // JSONException escapes as an unchecked exception and no request is sent.
                logger.log(Level.FINEST, jsonData.toString(2));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            String bodyString = ((jsonData != null) ? jsonData.toString() : null);
            Request.Builder builder = new Request.Builder()
                .url(baseUrl + operacja)
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Pragma", "no-cache")
                .addHeader("User-Agent", "mPOS")
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .addHeader("Connection", "keep-alive")
                .addHeader("accept", "application/json");

            // An empty key sends no Authorization header; a null key throws here, and the generic
            // catch turns that into RequestException.
            if (!key.isEmpty())
                builder.addHeader("Authorization", "Bearer " + key);

            // GET has no body; for POST without data nothing is set, so the builder's default GET
            // method is used.
            if (metoda == HttpMethod.GET) {
                builder.get();
            }
            else if (metoda == HttpMethod.POST) {
                String cialo = null;
                if (bodyString != null)
                    cialo = new String(bodyString.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                
                if (cialo != null)
                    builder.post(RequestBody.create(MediaType.parse("application/json"), cialo));
            }

            Request httpRequest = builder.build();

            Response completeResponse;
            // try-with-resources closes the OkHttp response once the body has been read in full as
            // a UTF-8 string.
            try (okhttp3.Response httpResponse = httpClient.newCall(httpRequest).execute()) {
                completeResponse = new Response(httpResponse.code(), new String(httpResponse.body().bytes(), StandardCharsets.UTF_8));
            }

            logger.log(Level.FINEST, "<- [" + completeResponse.getStatusCode() + "]");

            String body = completeResponse.body;
            if (!body.isEmpty()) {
                logger.log(Level.FINEST, body);
            }

            // Only the body's error fields decide whether this throws; for example, a 500 with an
            // empty body returns normally.
            completeResponse.throwIfError();
            return completeResponse;

        } catch (RejectedOperationException | RequestException e) {
            // Exceptions that are already classified are logged and rethrown unchanged.
            logger.logWithCause(Level.WARNING, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            String message = e.getLocalizedMessage();
            // A certificate path failure is retried once; a failure of the retry is thrown.
            if (retryOnCertError && message != null && message.contains("Trust anchor for certification path not found")) {
                logger.logWithCause(Level.WARNING, "Problem z certyfikatem, ponowna próba", e);
                return executeRequest(metoda, operacja, jsonData, key, false);
            } else {
                logger.logWithCause(Level.WARNING, e.getMessage(), e);
                throw new RequestException("Błąd podczas odczytu danych z serwera.", e);
            }
        } catch (Throwable e) {
            // Errors as well as exceptions end up as the checked RequestException, with the
            // original as cause.
            logger.logWithCause(Level.WARNING, e.getMessage(), e);
            throw new RequestException("Błąd podczas odczytu danych z serwera.", e);
        }
    }

    /**
     * Runs the call on a fresh thread while the caller blocks until it finishes; a call failure,
     * which arrives wrapped in ExecutionException, or an interrupt is logged and returns null.
     */
    public Response request(HttpMethod metoda, String operacja, JSONObject jsonData, String key) {
        TrifftClient self = this;
        FutureTask requestTask = new FutureTask(new Callable() {
            @Override
            public Response call() throws Exception {
                return self.executeRequest(metoda, operacja, jsonData, key);
            }
        });

        Thread thread = new Thread(requestTask);
        thread.start();

        try {
            return (Response)requestTask.get();
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Status code and raw body of one HTTP exchange; both are final.
     */
    public static class Response {
        private final int statusCode;
        private final String body;

        Response(int code, String body) {
            this.statusCode = code;
            this.body = body;
        }

        public JSONObject toJson() {
            // An empty or unparsable body gives an empty object, so callers never get a parse
            // exception; for example, an empty string yields {}.
            try {
                return new JSONObject(body);
            }
            catch (Exception e) {
                return new JSONObject();
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void throwIfError() throws RequestException, RejectedOperationException {
            // Missing keys count as null, so only a present, non-null error or errorDescription
            // triggers an exception: RequestException for status 200 or 201, otherwise
            // RejectedOperationException carrying the parsed body.
            if (!( toJson().isNull("error") && toJson().isNull("errorDescription") ))
            {
                if (statusCode == 200 || statusCode == 201)
                    throw new RequestException("Operacja odrzucona przez serwer Trifft");
                else
                    throw new RejectedOperationException(statusCode, new ErrorResponse(toJson()));
            }
        }
    }

    public enum HttpMethod {
        GET, POST
    }
}
