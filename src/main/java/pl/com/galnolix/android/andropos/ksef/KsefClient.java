package pl.com.galnolix.android.andropos.ksef;

import app.ui.AppContext;

import app.db.DatabaseException;
import app.db.PosDatabase;

import io.printer.connection.AppLogger;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import m8.t_2;
import m8.u_2;
import m8.x_2;
import m8.y_2;
import m8.z_2;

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

    private final int timeoutMillis = 7000;
    private final AppLogger logger;
    private String baseUrl;
    private String apiKey;
    boolean usePrimaryAddress = true;
    boolean retryAllowed = true;

    public KsefClient(AppLogger logger, String baseUrl, String nip)
    {
        this.logger = logger;
        this.baseUrl = baseUrl;
        this.apiKey = "API_KEY_PLACEHOLDER" + nip;
    }

    private HashMap<String, String> getAddresses()
    {
        PosDatabase db = AppContext.getInstance().getDatabase2();
        HashMap<String, String> addresses = new HashMap<>();
        try
        {
            String value = db.readKeyValue("KSeFKonfig", "Adres") + ":" + db.readKeyValue("KSeFKonfig", "Port");
            addresses.put("Adres", value);

            value =  db.readKeyValue("KSeFKonfig", "AdresDod") + ":" + db.readKeyValue("KSeFKonfig", "PortDod");
            if (!value.contains("null") && value.length() > 8)
            {
                addresses.put("AdresDod", value);
            }
        }
        catch (DatabaseException e)
        {
            logger.log(Level.SEVERE, e.getMessage() + " " + e);
        }
        return addresses;
    }

    // Every host name is accepted.
    private static boolean verifyHost(String host, SSLSession session)
    {
        return true;
    }

    public ResponseMessage sendRequest(HttpMethod httpMethod, String urlPath, String jsonData, boolean isRetry)
    {
        logger.log(Level.FINEST, "-> " + httpMethod + " " + urlPath);
        logger.log(Level.FINEST, jsonData);

        z_2 response = null;
        ResponseMessage responseBody;
        try
        {
            final TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[]{};
                }
            }};

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            u_2.b_2 client = new u_2.b_2();
            client = client.b(timeoutMillis, TimeUnit.MILLISECONDS);
            client.f(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            client.d((hostname, session) -> verifyHost(hostname, session));

            String demo = (TAppAndroPos.getInstance().getKsefMode() == KsefService.KsefEnvironment.PRODUCTION) ? "false" : "true";

            boolean emptyAddresses = getAddresses().isEmpty();

            // Choose the server address from the configuration, switching to the secondary one when needed
            if (!emptyAddresses)
            {
                String primaryAddress = getAddresses().get("Adres");

                if (getAddresses().size() == 1 && primaryAddress != null && !primaryAddress.isEmpty() && !primaryAddress.equals(baseUrl))
                {
                    baseUrl = getAddresses().get("Adres");
                }
                else if (getAddresses().size() == 2)
                {
                    String secondaryAddress = getAddresses().get("AdresDod");
                    boolean isValueExists = secondaryAddress != null && !secondaryAddress.isEmpty() && !secondaryAddress.equals(baseUrl);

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

            x_2 request;
            y_2 requestBody = y_2.c(t_2.d("application/json"), jsonData);
            if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud)
            {
                String serialNumber = TAppAndroPos.getInstance().getSerialNumber();
                if (httpMethod == HttpMethod.GET)
                {
                    request = new x_2.a_2()
                        .j(baseUrl + urlPath)
                        .d("X-Api-Key", apiKey)
                        .a("Cache-Control", "no-cache")
                        .a("Pragma", "no-cache")
                        .a("Content-Type", "application/json")
                        .d("QualaTra", serialNumber)
                        .d("Ksef-Demo", demo)
                        .c().b();
                }
                else
                {
                    request = new x_2.a_2()
                        .j(baseUrl + urlPath)
                        .d("X-Api-Key", apiKey)
                        .a("Cache-Control", "no-cache")
                        .a("Pragma", "no-cache")
                        .d("QualaTra", serialNumber)
                        .d("Ksef-Demo", demo)
                        .h(requestBody).b();
                }
            }
            else if (httpMethod != HttpMethod.GET)
            {
                request = new x_2.a_2()
                        .j(baseUrl + urlPath)
                        .d("X-Api-Key", apiKey)
                        .a("Cache-Control", "no-cache")
                        .a("Pragma", "no-cache")
                        .d("Ksef-Demo", demo)
                        .h(requestBody)
                        .b();
            }
            else
            {
                request = new x_2.a_2()
                    .j(baseUrl + urlPath)
                    .d("X-Api-Key", apiKey)
                    .a("Cache-Control", "no-cache")
                    .a("Pragma", "no-cache")
                    .a("Content-Type", "application/json")
                    .d("Ksef-Demo", demo)
                    .c().b();
            }

            if (request.a() == null && httpMethod == HttpMethod.POST)
            {
                return null;
            }

            try
            {
                response = client.a().r(request).R();
                if (!response.w())
                {
                    responseBody = new ResponseMessage();
                    ResponseMessageContent messageContent = new ResponseMessageContent();
                    messageContent.setMessage(TAppAndroPos.getInstance().getString(R.string.ksef_connection_unsuccessful, response.z(),
                            (response.a() == null ? "" : response.a().w())));
                    responseBody.setContent(messageContent);
                    return responseBody;
                }
            }
            catch (IOException ioe)
            {
                if (!usePrimaryAddress && retryAllowed)
                {
                    // Retry once through the secondary address
                    sendRequest(httpMethod, urlPath, jsonData, isRetry);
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

            if (!usePrimaryAddress && !retryAllowed)
            {
                responseBody = null;
            }
            else
            {
                int code = response == null ? 0 : response.d();
                String body;
                if (response != null)
                {
                    try
                    {
                        body = response.a() != null ? response.a().w() : "";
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
            usePrimaryAddress = true;
            retryAllowed = true;
        }
        catch (Exception e)
        {
            String localizedMessage = e.getLocalizedMessage();
            if (localizedMessage != null && localizedMessage.contains("Trust anchor for certification path not found"))
            {
                logger.log(Level.WARNING, "Problem z certyfikatem, ponowna próba", e);
                return sendRequest(httpMethod, urlPath, jsonData, isRetry);
            }
            else
            {
                logger.log(Level.WARNING, e.getMessage(), e);
                throw new SystemException("Błąd podczas odczytu danych z serwera.", e);
            }
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, t.getMessage(), t);
            throw new SystemException("Błąd podczas odczytu danych z serwera.", t);
        }
        finally
        {
            try
            {
                if (response != null && response.a() != null)
                {
                    response.a().close();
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
