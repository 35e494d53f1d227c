/*
 * Looks up company data by tax number over an HTTPS REST API with a bearer token. findByNip builds
 * a Request, made of an endpoint plus ordered query parameters. execute hands that request to a
 * Fetch on a fresh single-thread executor and waits up to waitTimeout. Fetch sends a GET, reads
 * the body or the error body as JSON, and wraps it with the status code in a SolvoriaResult.
 * Timeouts and any failure are logged and become a null result, so callers see either a result or
 * null.
 */
package solvoria;

import app.client.lookup.ClientLookupException;

import io.printer.connection.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the SOLVORIA REST API; every request runs on its own worker thread so the whole exchange
 * can be bounded by a single deadline.
 */
public class SolvoriaClient {

    private final static Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * The root must end in "/", because buildUrl appends the version segment directly after it.
     */
    private String baseUrl = "https://dane.biznes.gov.pl/api/solvoria/";
    private final int apiVersion = 3;
    private final String token;

    private final AppLogger logger;
    private final int connectTimeout;
    private final int readTimeout;
    private final int waitTimeout; // This is the timeout for the entire process


    SolvoriaClient(int connectTimeout,
             int readTimeout,
                AppLogger logger,String token) {
        this.token = token;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        // The overall deadline is both timeouts plus one second of slack. With 5000 and 15000 ms
        // it is 21000 ms.
        waitTimeout = connectTimeout + readTimeout + 1000;
        this.logger = logger;
    }

    /** Another service address (ending in "/"; setting SOLVORIA_Url); empty keeps the built-in one. */
    void setBaseUrl(String url) {
        if (url != null && !url.isEmpty()) baseUrl = url;
    }

    private SolvoriaResult execute(Request request) {
        // A new executor is made for each call and shut down in finally with shutdownNow, which
        // interrupts a Fetch still running past the deadline.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(new Fetch(request)).get(waitTimeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.logWithCause(Level.WARNING, "Brak połączenia (timeout)", e);
        } catch (Throwable e) {
            logger.logWithCause(Level.WARNING, e.getMessage(), e);
        } finally {
            executor.shutdownNow();
        }
        return null;
    }

    SolvoriaResult findByNip(String nip) {
        // LinkedHashMap keeps insertion order, so the query lists parameters in the order they are
        // put. Fetch later reads "nip" back from this map for the result.
        LinkedHashMap<String,String> parameters = new LinkedHashMap<>();
        parameters.put("nip",nip);
        SolvoriaClient.Request request = new SolvoriaClient.Request(SolvoriaClient.Request.Endpoint.firma, parameters);
        return execute(request);
    }

    private class Fetch implements Callable<SolvoriaResult>{
        private final Request request;
        /**
         * The field is shared between call and its finally block, so the closing log line shows
         * whatever JSON was parsed, or "null".
         */
        private JSONObject json = null;

        Fetch(Request request) {
            this.request = request;
        }

        private String describeStatus(int code) {
            switch (code) {
                // Unlisted codes fall through to the 200 branch and get no suffix.
                default:
                case 200:
                    return "";
                case 400:
                    return " (niepoprawnie skonstruowane zapytanie)";
                case 404:
                    return " (zasób nie istnieje)";
                case 500:
                    return " (wewnętrzny błąd serwera)";
                case 204:
                    return " (nie znaleziono danych w odpowiedzi na podane kryteria wyszukiwania)";
                case 401:
                    return " (brak autoryzacji)";
                case 403:
                    return " (brak uprawnień do zasobu)";
            }
        }

        private String buildUrl() throws UnsupportedEncodingException {
            // Example: a base ending in "/", version 3, endpoint firma and params {nip=1234567890}
            // give "<base>v3/firma?nip=1234567890".
            return String.format("%sv%d/%s?%s",
                    baseUrl, apiVersion,request.getEndpoint().getPath(),
                    request.buildQuery()
                    );
        }

        private boolean verifyHost(String host, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }

        private String readAll(InputStream inputStream) throws IOException {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, CHARSET));
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            return sb.toString();
        }

        @Override
        public SolvoriaResult call() throws IOException, KeyManagementException,
                NoSuchAlgorithmException, ClientLookupException, JSONException {
            String response;
            try {
                String url = buildUrl();
                logger.log(Level.INFO, "-> " + url);
                HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
                // Hostname checking is delegated to the JVM-wide default verifier.
                con.setHostnameVerifier((host, session) -> verifyHost(host, session));
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestProperty("Authorization", "Bearer " + token);
                con.setRequestMethod("GET");
                con.setConnectTimeout(connectTimeout);
                // getResponseCode sends the request. On an error status the body is read through
                // getErrorStream instead of getInputStream.
                int statusCode = con.getResponseCode();
                switch (statusCode) {
                    case 200:
                        response = readAll(con.getInputStream());
                        // A 200 whose body has no lines returns null instead of a result. readAll
                        // appends a newline after each line, so a body with any line at all is
                        // non-empty.
                        if (response.isEmpty()) return null;
                        json = new JSONObject(response);
                        break;
                    case 204:
                    case 500:
                    case 400:
                    case 401:
                    case 403:
                    case 404:
                        // describeStatus adds a Polish explanation for these documented codes. The
                        // result still carries the code, and SolvoriaResult treats every code
                        // other than 200 as an error.
                        logger.log(Level.WARNING, "Serwer odpowiedział błędem: " + statusCode + describeStatus(statusCode));
                        // When the error stream is null, json is reset to null so SolvoriaResult gets
                        // no body.
                        if (con.getErrorStream() == null) json = null;
                        else {
                            String errorMessage = readAll(con.getErrorStream());
                            // The error body must be JSON. A non-JSON body throws JSONException,
                            // which fails the call, and execute then returns null.
                            json = new JSONObject(errorMessage);
                        }
                        break;
                    // json stays null here, so SolvoriaResult is built with a null body and the error
                    // code.
                    default:
                        logger.log(Level.WARNING, "Nieudokumentowany błąd serwera: " + statusCode);
                        break;
                }
                // nip is taken from the request parameters, so error results still carry the
                // number that was looked up.
                return new SolvoriaResult(json, statusCode, request.params.get("nip"));
            } finally {
                logger.log(Level.INFO, "<- " + (json != null ? json.toString() : "null"));
            }
        }
    }

    static class Request {

        enum Endpoint {
            firma,
            firmy,
            raport,
            raporty;

            String getPath() {
                // The endpoint's path segment is the constant's name, for example "firma".
                return name();
            }
        }

        private final Endpoint endpoint;
        private LinkedHashMap<String, String> params;

        Request(Endpoint endpoint, LinkedHashMap<String, String> params) {
            this.endpoint = endpoint;
            this.params = params;
        }

        Endpoint getEndpoint() {
            return endpoint;
        }

        String buildQuery() throws UnsupportedEncodingException {
            StringBuilder sb = new StringBuilder("");
            for (String key : this.params.keySet()) {
                // Each value is URL-encoded as UTF-8, but keys are not, and String.valueOf turns a
                // null value into "null". Example: {nip=123} builds "nip=123&" and becomes
                // "nip=123" once the last character is cut.
                sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8")).append("&");
            }
            // Remove last "&"
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }

}
