/*
 * Sends JSON requests over OkHttp to a server and turns each reply into a ResponseMessage. Each
 * call to sendRequest reads the primary and secondary host:port pairs from the KSeFKonfig settings
 * and picks baseUrl from them. It then builds a GET or POST whose headers depend on the connection
 * mode and the KSeF environment, and parses the JSON body. The fields usePrimaryAddress and
 * retryAllowed carry state across calls and recursive retries. A network failure after the primary
 * address was chosen triggers one more attempt on the secondary, and a reply that is returned or
 * parsed resets both flags.
 */
package pl.com.galnolix.android.andropos.ksef;

import app.ui.AppContext;

import app.db.DatabaseException;
import app.db.PosDatabase;

import io.printer.connection.AppLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessageContent;

import app.solsatra.KsefXmlUtils;
import app.solsatra.SystemException;

public class KsefClient
{
    public enum HttpMethod
    {
        GET,
        POST
    }

    /**
     * Applied only as the connect timeout, so read and write timeouts keep OkHttp's defaults.
     */
    private final int timeoutMillis = 7000;
    private final AppLogger logger;
    private String baseUrl;
    private String apiKey;
    /**
     * True means the next address switch picks the primary pair; it is cleared once the primary
     * has been chosen.
     */
    boolean usePrimaryAddress = true;
    /**
     * Cleared once the secondary pair has been chosen, so a second network failure ends in an
     * error message instead of another attempt.
     */
    boolean retryAllowed = true;

    public KsefClient(AppLogger logger, String baseUrl, String nip)
    {
        this.logger = logger;
        this.baseUrl = baseUrl;
        // The key sent in the X-Api-Key header is a fixed prefix followed by the nip passed in.
        this.apiKey = "API_KEY_PLACEHOLDER" + nip;
    }

    /**
     * Rebuilt from the database on every call, with "host:port" values under the keys "Adres" and
     * "AdresDod"; a read error is logged and whatever was collected so far is returned.
     */
    private HashMap<String, String> getAddresses()
    {
        PosDatabase db = AppContext.getInstance().getDatabase2();
        HashMap<String, String> addresses = new HashMap<>();
        try
        {
            String value = db.readKeyValue("KSeFKonfig", "Adres") + ":" + db.readKeyValue("KSeFKonfig", "Port");
            // Concatenating a missing value yields the text "null", so a pair with either part
            // missing is not added.
            if (!value.contains("null"))
            {
                addresses.put("Adres", value);
            }

            value =  db.readKeyValue("KSeFKonfig", "AdresDod") + ":" + db.readKeyValue("KSeFKonfig", "PortDod");
            // The secondary pair must also be longer than 8 characters, so for example "a.b:1" is
            // dropped.
            if (!value.contains("null") && value.length() > 8)
            {
                addresses.put("AdresDod", value);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage() + " " + e);
        }
        return addresses;
    }

    /**
     * Returns the parsed reply on success, and a ResponseMessage holding a localized error text
     * for a non-2xx status or a final network failure; other failures become SystemException.
     * isRetry is only passed on to recursive calls.
     */
    public ResponseMessage sendRequest(HttpMethod httpMethod, String urlPath, String jsonData, boolean isRetry)
    {
        logger.log(Level.FINEST, "-> " + httpMethod + " " + urlPath);
        logger.log(Level.FINEST, jsonData);

        Response response = null;
        ResponseMessage responseBody;
        try
        {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            client = client.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

            // Only PRODUCTION sends "false"; every other mode, including no mode at all, sends
            // "true".
            String demo = (TAppAndroPos.getInstance().getKsefMode() == KsefService.KsefEnvironment.PRODUCTION) ? "false" : "true";

            boolean emptyAddresses = getAddresses().isEmpty();

            // Choose the server address from the configuration, switching to the secondary one when needed
            if (!emptyAddresses)
            {
                String primaryAddress = getAddresses().get("Adres");

                // With one entry, only a non-empty primary that differs from baseUrl replaces it;
                // a lone secondary entry leaves baseUrl unchanged.
                if (getAddresses().size() == 1 && primaryAddress != null && !primaryAddress.isEmpty() && !primaryAddress.equals(baseUrl))
                {
                    baseUrl = getAddresses().get("Adres");
                }
                else if (getAddresses().size() == 2)
                {
                    String secondaryAddress = getAddresses().get("AdresDod");
                    boolean isValueExists = secondaryAddress != null && !secondaryAddress.isEmpty() && !secondaryAddress.equals(baseUrl);

                    // With both pairs, for example A and B, and baseUrl equal to A, the switch
                    // still runs when B is non-empty. Because B differs from baseUrl, the first
                    // call sets baseUrl to A and clears usePrimaryAddress. The retry then sets it
                    // to B and clears retryAllowed.
                    boolean firstRetry = !getAddresses().containsValue(baseUrl) || !usePrimaryAddress || isValueExists;
                    if (firstRetry)
                    {
                        if (usePrimaryAddress)
                        {
                            baseUrl = getAddresses().get("Adres");
                            usePrimaryAddress = false;
                        }
                        else
                        {
                            String nextAddress = getAddresses().get("AdresDod");
                            baseUrl = (nextAddress == null || nextAddress.isEmpty())
                                ? ""
                                : nextAddress;
                            retryAllowed = false;
                        }
                    }
                }
            }

            Request request;
            // Built for every call but attached only to POST requests.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonData);
            // Cloud mode adds the QualaTra header with the device serial number. GET variants
            // declare Content-Type explicitly, while POST takes it from the body's media type.
            if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud)
            {
                String serialNumber = TAppAndroPos.getInstance().getSerialNumber();
                if (httpMethod == HttpMethod.GET)
                {
                    request = new Request.Builder()
                        .url(baseUrl + urlPath)
                        .header("X-Api-Key", apiKey)
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Pragma", "no-cache")
                        .addHeader("Content-Type", "application/json")
                        .header("QualaTra", serialNumber)
                        .header("Ksef-Demo", demo)
                        .get().build();
                }
                else
                {
                    request = new Request.Builder()
                        .url(baseUrl + urlPath)
                        .header("X-Api-Key", apiKey)
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Pragma", "no-cache")
                        .header("QualaTra", serialNumber)
                        .header("Ksef-Demo", demo)
                        .post(requestBody).build();
                }
            }
            else if (httpMethod != HttpMethod.GET)
            {
                request = new Request.Builder()
                        .url(baseUrl + urlPath)
                        .header("X-Api-Key", apiKey)
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Pragma", "no-cache")
                        .header("Ksef-Demo", demo)
                        .post(requestBody)
                        .build();
            }
            else
            {
                request = new Request.Builder()
                    .url(baseUrl + urlPath)
                    .header("X-Api-Key", apiKey)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Pragma", "no-cache")
                    .addHeader("Content-Type", "application/json")
                    .header("Ksef-Demo", demo)
                    .get().build();
            }

            if (request.body() == null && httpMethod == HttpMethod.POST)
            {
                return null;
            }

            try
            {
                response = client.build().newCall(request).execute();
                // The message carries the status code and raw body text. Both flags are reset so
                // the next call starts again from the primary address.
                if (!response.isSuccessful())
                {
                    responseBody = new ResponseMessage();
                    ResponseMessageContent messageContent = new ResponseMessageContent();
                    messageContent.setMessage(TAppAndroPos.getInstance().getString(R.string.ksef_connection_unsuccessful, response.code(),
                            (response.body() == null ? "" : response.body().string())));
                    responseBody.setContent(messageContent);
                    usePrimaryAddress = true;
                    retryAllowed = true;
                    return responseBody;
                }
            }
            catch (IOException ioe)
            {
                // True only between choosing the primary and choosing the secondary; the recursive
                // call switches to the secondary and clears retryAllowed, so at most one extra
                // attempt follows.
                if (!usePrimaryAddress && retryAllowed)
                {
                    // Retry once through the secondary address
                    return sendRequest(httpMethod, urlPath, jsonData, isRetry);
                }
                else
                {
                    responseBody = new ResponseMessage();
                    ResponseMessageContent messageContent = new ResponseMessageContent();
                    messageContent.setMessage(TAppAndroPos.getInstance().getString(R.string.ksef_connection_error, ioe.getMessage()));
                    responseBody.setContent(messageContent);
                    return responseBody;
                }
            }

            if (response == null)
            {
                responseBody = null;
            }
            else
            {
                // Reached only with a successful response. The body is read once here, and a read
                // failure is wrapped in RuntimeException, which the outer catch turns into
                // SystemException.
                int code = response == null ? 0 : response.code();
                String body;
                if (response != null)
                {
                    try
                    {
                        body = response.body() != null ? response.body().string() : "";
                    }
                    catch (IOException ioe)
                    {
                        throw new RuntimeException(ioe);
                    }
                }
                else
                {
                    body = "";
                }
                logger.log(Level.FINEST, "<- [" + code + "]");
                if (!body.isEmpty())
                {
                    logger.log(Level.FINEST, body);
                }
                responseBody = KsefXmlUtils.fromJson(ResponseMessage.class, body, false);
            }
            // Reset after a parsed reply so the next request starts from the primary address with
            // a retry available.
            usePrimaryAddress = true;
            retryAllowed = true;
        }
        catch (Exception e)
        {
            String localizedMessage = e.getLocalizedMessage();
            // A certificate path failure repeats the same request with the same arguments and
            // flags.
            if (localizedMessage != null && localizedMessage.contains("Trust anchor for certification path not found"))
            {
                logger.logWithCause(Level.WARNING, "Problem z certyfikatem, ponowna próba", e);
                return sendRequest(httpMethod, urlPath, jsonData, isRetry);
            }
            else
            {
                logger.logWithCause(Level.WARNING, e.getMessage(), e);
                throw new SystemException("Błąd podczas odczytu danych z serwera.", e);
            }
        }
        catch (Throwable t)
        {
            logger.logWithCause(Level.WARNING, t.getMessage(), t);
            throw new SystemException("Błąd podczas odczytu danych z serwera.", t);
        }
        finally
        {
            // Runs on every exit, including early returns, so the response body is always closed;
            // a failure while closing also becomes SystemException.
            try
            {
                if (response != null && response.body() != null)
                {
                    response.body().close();
                }
            }
            catch (Exception ce)
            {
                throw new SystemException("Błąd podczas odczytu danych z serwera.", ce);
            }
        }
        return responseBody;
    }
}
