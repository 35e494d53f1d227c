/*
 * Wraps the DRS REST endpoints of a POS as typed Java calls, turning arguments into JSON and
 * sending them through one shared request routine. Every public call builds its payload and hands
 * it to sendRequest, which encrypts the body with cryptoKey, adds the bearer authToken for
 * encrypted calls, executes it on a lazily built OkHttpClient and returns a DrsResponse or throws
 * app.rpc.ApiException. Only register sends plain JSON; every other call is encrypted, so
 * setCredentials must supply the token and key first. confirmRegistration and sendDiagnostics also
 * read mcuId, which must be set with setMcuId beforehand.
 */
package app.storage;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import fiscal.text.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fixed terminal identity from the constructor and the mutable session state
 * (credentials, mcuId, HTTP client), so one instance serves a single registered terminal.
 */
public class DrsApiClient {

    /**
     * Sent as vendor_code using the constant's own name, for example ELZAB becomes "ELZAB".
     */
    public enum Vendor { INSFT, NVTUS, ELZAB }
    /**
     * Only sendDiagnostics uses it, sending the constant name cut to 255 characters as model.
     */
    public enum PosModel { PCPos, mPos, Next, NextOnline, NextPro, One, OnePro, Sunmi }

    /**
     * Null until the first request, then reused for every later call; see getHttpClient.
     */
    private OkHttpClient httpClient;
    /**
     * Stays null until setMcuId is called; org.json drops a key whose value is null, so an unset
     * mcuId leaves "mcuid" out of the payload.
     */
    private String mcuId;
    private final String namespace = "drs";
    private final String registrationPath = "/drs/v2/auth/registration";
    private final String confirmPath = "/drs/v2/auth/confirm";
    private final String diagnosticsPath = "/drs/v2/pos/diagnostics";
    private final String eanListPath = "/drs/v2/ean/list";
    private final String eanUnknownPath = "/drs/v2/ean/unknown";
    private final String couponListPath = "/drs/v2/coupon/list";
    private final String couponIssuePath = "/drs/v2/coupon/issue";
    private final String couponValuePath = "/drs/v2/coupon/value";
    private final String couponConfirmPath = "/drs/v2/coupon/confirm";
    private final String packagePath = "/drs/v2/package";
    private final String packageTransferPath = "/drs/v2/package/transfer";
    private final String logisticCollectPath = "/drs/v2/logistic/collect";
    private final String configurationPath = "/drs/v2/configuration";
    private final String salePath = "/drs/v2/sale";
    private final String collectionPath = "/drs/v2/collection";
    private final String reclamationPath = "/drs/v2/reclamation";
    private final String couponAddPath = "/drs/v2/coupon/add";
    private final String technicalEanPath = "/drs/v2/technical/ean";

    /**
     * Empty until setCredentials is called; it becomes the bearer value on every encrypted
     * request, including before registration completes.
     */
    private String authToken = "";
    private String cryptoKey = "";
    /**
     * Read only when the HTTP client is first built, so it must be set before the first request to
     * have any effect.
     */
    private boolean verboseLogging = false;
    private AppLogger logger;
    private FiscalSettings seller; // current seller object
    private String baseUrl;

    private final String locationId;
    private final String pin;
    private final Vendor vendor;
    private final PosModel model;
    private final String uniqueNumber;
    private final String posVersion;
    private final String source; // "drs"

    /**
     * apiUrl must be non-null because endsWith is called on it directly.
     */
    public DrsApiClient(AppLogger logger,
                        FiscalSettings settings,
                        String apiUrl,
                        String locationId,
                        String pin,
                        Vendor vendor,
                        PosModel model,
                        String uniqueNumber,
                        String posVersion) {
        this.logger = logger;
        this.seller = settings;
        this.baseUrl = apiUrl;
        // Strips one trailing slash so that baseUrl plus a path that starts with "/" yields a
        // single slash; "api/" becomes "api", but "api//" only becomes "api/".
        if (apiUrl.endsWith("/")) {
            this.baseUrl = apiUrl.substring(0, apiUrl.length() - 1);
        }
        this.locationId = locationId;
        this.pin = pin;
        this.vendor = vendor;
        this.model = model;
        this.uniqueNumber = uniqueNumber;
        this.posVersion = posVersion;
        this.source = "drs";
    }

    /**
     * Builds the client on first use and caches it, so timeouts, TLS setup and the event listener
     * are fixed from then on.
     */
    private OkHttpClient getHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        if (httpClient == null) {
            // certificates are checked against the platform's default trust store
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            trustManagerFactory.init((KeyStore) null);
            // Takes the first trust manager and casts it to X509TrustManager, which OkHttp
            // requires alongside a custom socket factory.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // Connect may take up to 30 s, and each read or write up to 60 s, before the call
            // fails with an IOException.
            clientBuilder.connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS);
            clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);

            // EventListener.NONE keeps the request path free of per-phase logging when verbose
            // mode is off.
            clientBuilder.eventListener(verboseLogging ? createEventListener() : EventListener.NONE);
            httpClient = clientBuilder.build();
        }
        return httpClient;
    }

    /**
     * Logs each connection phase at FINE (DNS, TCP connect, TLS, headers, failures) to trace where
     * a call stalls or fails.
     */
    private EventListener createEventListener() {
        return new EventListener() {
            @Override public void secureConnectStart(okhttp3.Call call) {
                logger.log(java.util.logging.Level.FINE, "TLS start");
            }
            @Override public void responseHeadersStart(okhttp3.Call call) {
                logger.log(java.util.logging.Level.FINE, "responseHeadersStart");
            }
            @Override public void requestHeadersStart(okhttp3.Call call) {
                logger.log(java.util.logging.Level.FINE, "requestHeadersStart");
            }
            @Override public void requestHeadersEnd(okhttp3.Call call, okhttp3.Request request) {
                logger.log(java.util.logging.Level.FINE, "requestHeadersEnd -> " + request.method() + " " + request.url());
            }
            @Override public void responseHeadersEnd(okhttp3.Call call, okhttp3.Response response) {
                logger.log(java.util.logging.Level.FINE, "responseHeadersEnd -> " + response.code());
            }
            // Appends the cause's class and message when one exists, since OkHttp often wraps the
            // underlying socket or TLS error.
            @Override public void callFailed(okhttp3.Call call, java.io.IOException ioe) {
                logger.log(java.util.logging.Level.FINE,
                        "callFailed -> " + ioe.getClass().getName() + ": " + ioe.getMessage()
                                + (ioe.getCause() != null ? " cause=" + ioe.getCause().getClass().getName() + ": " + ioe.getCause().getMessage() : ""));
            }
            @Override public void dnsEnd(okhttp3.Call call, String domainName, java.util.List<java.net.InetAddress> inetAddressList) {
                logger.log(java.util.logging.Level.FINE, "dnsEnd -> " + domainName + " -> " + inetAddressList);
            }
            @Override public void dnsStart(okhttp3.Call call, String domainName) {
                logger.log(java.util.logging.Level.FINE, "dnsStart -> " + domainName);
            }
            @Override public void connectStart(okhttp3.Call call, java.net.InetSocketAddress inetSocketAddress, java.net.Proxy proxy) {
                logger.log(java.util.logging.Level.FINE, "connectStart -> " + inetSocketAddress.getHostString() + "/" + inetSocketAddress.getAddress() + ":" + inetSocketAddress.getPort() + " via " + proxy);
            }
            @Override public void connectFailed(okhttp3.Call call, java.net.InetSocketAddress inetSocketAddress, java.net.Proxy proxy, okhttp3.Protocol protocol, java.io.IOException ioe) {
                logger.log(java.util.logging.Level.FINE, "connectFailed -> " + inetSocketAddress + " via " + proxy + " proto=" + protocol + " ex=" + ioe.getClass().getName() + ": " + ioe.getMessage() + (ioe.getCause() != null ? " cause=" + ioe.getCause() : ""));
            }
            @Override public void connectionAcquired(okhttp3.Call call, okhttp3.Connection connection) {
                logger.log(java.util.logging.Level.FINE, "connectionAcquired -> " + connection.route());
            }
            @Override public void connectionReleased(okhttp3.Call call, okhttp3.Connection connection) {
                logger.log(java.util.logging.Level.FINE, "connectionReleased -> " + connection.route());
            }
            // Each certificate query sits in its own try so a failing handshake detail is logged
            // as a placeholder instead of breaking the listener.
            @Override public void secureConnectEnd(okhttp3.Call call, okhttp3.Handshake handshake) {
                String peer;
                try {
                    peer = String.valueOf(handshake.peerPrincipal());
                } catch (Exception e) {
                    peer = "<unverified: " + e.getClass().getSimpleName() + ">";
                }
                // Stays -1 if the certificate list cannot be read, which tells that case apart
                // from an empty chain (0).
                int chainSize = -1;
                String leafInfo = "<none>";
                try {
                    java.util.List<java.security.cert.Certificate> certs = handshake.peerCertificates();
                    chainSize = certs.size();
                    if (!certs.isEmpty()) {
                        java.security.cert.Certificate cert0 = certs.get(0);
                        if (cert0 instanceof java.security.cert.X509Certificate) {
                            java.security.cert.X509Certificate x = (java.security.cert.X509Certificate) cert0;
                            leafInfo = "subject=" + x.getSubjectX500Principal() + ", issuer=" + x.getIssuerX500Principal() + ", serial=" + x.getSerialNumber();
                        }
                    }
                } catch (Exception e) {
                    leafInfo = "<no certs: " + e.getClass().getSimpleName() + ">";
                }
                logger.log(java.util.logging.Level.FINE, "TLS end; cipher=" + handshake.cipherSuite() + " peer=" + peer + " chainSize=" + chainSize + " leaf={" + leafInfo + "}");
            }
        };
    }

    /////// REQUEST ///////

    enum HttpMethod {
        POST, GET, PATCH
    }

    /**
     * Passed into DrsApiException so the error can tell registration failures from ordinary API
     * calls.
     */
    enum RequestPurpose {
        REG,
        REG_CONFIRM,
        OTHER,
        UNKNOWN
    }

    @SneakyThrows
    private DrsResponse sendRequest(HttpMethod method,
                                    String path,
                                    JSONObject params_json,
                                    boolean encrypt,
                                    RequestPurpose purpose) {
        try {
            logger.log(Level.FINE, "   -> " + method.toString() + " " + baseUrl + path);

            String body_json_str = null;
            RequestBody format = null;

            if (params_json != null) {
                // The payload is logged indented by 2 before any encryption takes place.
                logger.log(Level.FINE, "      " + params_json.toString(2));
                if (encrypt) {
                    // Encrypted calls send the TokenStore.encrypt output of the serialized JSON,
                    // keyed with cryptoKey, as a text body.
                    body_json_str = TokenStore.encrypt(params_json.toString(), cryptoKey);
                } else {
                    body_json_str = params_json.toString();
                }
            }
            // GET never carries a body; POST and PATCH get one only when params_json was given.
            if (method != HttpMethod.GET && body_json_str != null) {
                final MediaType mediaType = MediaType.get((encrypt ? "application/text" : "application/json") + "; charset=utf-8");
                format = RequestBody.create(mediaType, body_json_str);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(baseUrl + path)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Pragma", "no-cache")
                    .addHeader("User-Agent", "PC-POS7")
                    .addHeader("Charset", "utf-8");

            // Only encrypted calls carry Authorization, so register, the single plain call, goes
            // out without a token.
            if (encrypt) {
                requestBuilder.addHeader("Content-Type", "application/text")
                        .addHeader("Authorization", "Bearer " + authToken);
            } else {
                requestBuilder.addHeader("Content-Type", "application/json");
            }

            switch (method) {
                case POST:
                    requestBuilder.post(format);
                    break;
                case GET:
                    requestBuilder.get();
                    break;
                case PATCH:
                    requestBuilder.patch(format);
                    break;
            }

            final Request request = requestBuilder.build();

            OkHttpClient client = getHttpClient();
            // Runs synchronously on the calling thread, which blocks until the response arrives or
            // a timeout fires.
            Response response = client.newCall(request).execute();
            int responseCode = response.code();
            String responseBody = "";
            if (response.body() != null) {
                // string() reads the whole body into memory.
                responseBody = response.body().string();
            }
            logger.log(Level.FINE, "   <- [" + responseCode + "]");

            // Decrypts only non-empty bodies of encrypted calls; if decryption throws, the raw
            // text is kept and passed on to JSON parsing.
            if (encrypt) {
                try {
                    if (responseBody.length() > 0) {
                        responseBody = TokenStore.decrypt(responseBody, cryptoKey);
                    }
                } catch (Exception ignored) {
                }
            }

            // A body that is not a JSON object, such as empty text or an undecrypted payload,
            // leaves an empty JSONObject, so DrsResponse accessors return their defaults.
            JSONObject body = new JSONObject();
            try {
                body = new JSONObject(responseBody);
            } catch (Exception ignored) {
            }

            DrsResponse resp = new DrsResponse(responseCode, body);
            // getErrorMessage returns the pretty body with crypto_key masked, so this logs every
            // non-empty response body, not only errors.
            if (resp.getErrorMessage().length() > 0) {
                logger.log(Level.FINE, "      " + resp.getErrorMessage());
            }
            // Only 200, 201 and 202 count as success; any other code, including other 2xx codes,
            // becomes a DrsApiException.
            if (responseCode != 200 && responseCode != 201 && responseCode != 202) {
                throw new DrsApiException(resp, purpose);
            }
            return resp;

        } catch (DrsApiException aex) {
            logger.log(java.util.logging.Level.SEVERE, "   B\u0142\u0105d wykonania operacji: " + aex.getLocalizedMessage());
            app.rpc.ApiException.ErrorKind kind = app.rpc.ApiException.ErrorKind.PROTOCOL;
            if (aex.getStatusCode() == 423) {
                kind = app.rpc.ApiException.ErrorKind.DRS_BLOCKED;
            }
            throw new app.rpc.ApiException(aex.getLocalizedMessage(), aex, kind);
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "   B\u0142\u0105d komunikacji: " + ex.getLocalizedMessage());
            throw new app.rpc.ApiException("B\u0142\u0105d komunikacji: \n" + ex.getLocalizedMessage(), ex, app.rpc.ApiException.ErrorKind.COMMUNICATION);
        }
    }

    /////// API POS: AUTH

    public String getCryptoKey() {
        return cryptoKey;
    }
    public String getMcuId() {
        return mcuId;
    }
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Second registration step: an encrypted PATCH that needs the credentials from setCredentials
     * and the mcuId from setMcuId to be set first.
     */
    public DrsResponse confirmRegistration() throws app.rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());
            params.put("mcuid", mcuId);
            params.put("location_id", locationId);
            params.put("source", source);
            params.put("pin", pin);
            return sendRequest(HttpMethod.PATCH, confirmPath, params, true, RequestPurpose.REG_CONFIRM);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    /**
     * First registration step and the only unencrypted call; it identifies the terminal by
     * unique_number rather than mcuid.
     */
    public DrsResponse register() throws app.rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());
            params.put("unique_number", uniqueNumber);
            params.put("location_id", locationId);
            params.put("source", source);
            params.put("pin", pin);
            return sendRequest(HttpMethod.POST, registrationPath, params, false, RequestPurpose.REG);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// API POS: CONFIGURATION

    public DrsResponse fetchConfiguration() {
        // Encrypted GET with no body; a non-2xx status surfaces as ApiException through
        // sendRequest.
        return sendRequest(HttpMethod.GET, configurationPath, null, true, RequestPurpose.OTHER);
    }

    /////// API POS: VOUCHERS

    enum PaymentType {
        /**
         * confirmCoupon sends each constant's name unchanged as payment_type.
         */
        RECEIPT_DISCOUNT, CASH_PAYMENT, CASHLESS_PAYMENT, RECEIPT_PAYMENT
    }

    /**
     * Holds one EAN with its factor and fraction. issueCoupon sends all three fields, while
     * sendPackage sends only ean and factor.
     */
    static class EanEntry {
        private String ean;
        private int factor;
        private int fraction;

        public EanEntry(String ean, int factor, int fraction) {
            this.ean = ean;
            this.factor = factor;
            this.fraction = fraction;
        }

        public String getEan() {
            return ean;
        }
        public int getFactor() {
            return factor;
        }
        public int getFraction() {
            return fraction;
        }
    }

    /**
     * Wraps the single coupon in a one-element confirm_data array.
     */
    public DrsResponse confirmCoupon(String couponID,
                                     String receiptID,
                                     int couponValue,
                                     String cashier,
                                     PaymentType payment) throws app.rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();

            JSONArray confirmData = new JSONArray();
            final JSONObject coupon = new JSONObject();

            coupon.put("coupon_id", couponID);
            coupon.put("receipt_id", receiptID);
            coupon.put("coupon_value", couponValue);
            coupon.put("cashier", cashier);

            // A null payment omits payment_type entirely; each constant maps to the string of its
            // own name, so the default branch is not reached with the current constants.
            if (payment != null) {
                switch (payment) {
                    case CASHLESS_PAYMENT:
                        coupon.put("payment_type", "CASHLESS_PAYMENT");
                        break;
                    case CASH_PAYMENT:
                        coupon.put("payment_type", "CASH_PAYMENT");
                        break;
                    case RECEIPT_PAYMENT:
                        coupon.put("payment_type", "RECEIPT_PAYMENT");
                        break;
                    case RECEIPT_DISCOUNT:
                        coupon.put("payment_type", "RECEIPT_DISCOUNT");
                        break;
                    default:
                        break;
                }
            }

            confirmData.put(coupon);
            params.put("confirm_data", confirmData);
            return sendRequest(HttpMethod.POST, couponConfirmPath, params, true, RequestPurpose.OTHER);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    /**
     * eans must be non-null because the loop iterates it directly; an empty array sends "eans":
     * [].
     */
    @SneakyThrows
    public DrsResponse issueCoupon(String couponId,
                                   int couponValue,
                                   long couponDate,
                                   EanEntry[] eans) {
        try {
            final JSONObject params = new JSONObject();
            params.put("coupon_id", couponId);
            params.put("value", couponValue);
            // couponDate is sent as the raw long with no conversion.
            params.put("issue_date", couponDate);

            JSONArray eansArray = new JSONArray();
            for (EanEntry e : eans) {
                final JSONObject eanObj = new JSONObject();
                eanObj.put("ean", e.getEan());
                eanObj.put("factor", e.getFactor());
                eanObj.put("fraction", e.getFraction());
                eansArray.put(eanObj);
            }

            params.put("eans", eansArray);

            return sendRequest(HttpMethod.POST, couponIssuePath, params, true, RequestPurpose.OTHER);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    public DrsResponse listCoupons(int size) {
        // size is appended as given, so 50 yields "/drs/v2/coupon/list?size=50".
        final String url = "?size=" + size;
        return sendRequest(HttpMethod.GET, couponListPath + url, null, true, RequestPurpose.OTHER);
    }

    public DrsResponse getCouponValue(String couponID) {
        // couponID is placed in the query without URL encoding, so it is sent exactly as given.
        String params = "?coupon_id=" + couponID;
        return sendRequest(HttpMethod.GET, couponValuePath + params, null, true, RequestPurpose.OTHER);
    }

    /////// API POS: EAN's

    public DrsResponse listEans(String dateFrom, String mode, int pageIndex, int pageSize) {
        // Each present parameter is added with a trailing "&", and the last "&" is cut before "?"
        // is prepended; mode "full", page 2 and page size 0 give "?mode=full&page=2".
        String params = "";
        if (dateFrom != null && dateFrom.length() > 0) {
            // A raw "+" in a query string is read as a space, so an offset such as "+01:00" is
            // sent as "%2B01:00".
            params += "date_from=" + dateFrom.replaceAll("\\+", "%2B") + "&";
        }
        if (mode != null && mode.length() > 0) {
            params += "mode=" + mode + "&";
        }
        // Zero means "not set" for both paging values, so page 0 and page size 0 can never be sent
        // explicitly.
        if (pageIndex != 0) {
            params += "page=" + pageIndex + "&";
        }
        if (pageSize != 0) {
            params += "page_size=" + pageSize + "&";
        }
        // With no parameters at all, the path is sent without a "?".
        if (params.length() > 0)
            params = "?" + params.substring(0, params.length() - 1);

        return sendRequest(HttpMethod.GET, eanListPath + params, null, true, RequestPurpose.OTHER);
    }

    /////// API POS: PACKAGES

    @SneakyThrows
    public DrsResponse sendPackage(String packageId,
                                   long closeDate,
                                   String seal,
                                   String cashier,
                                   String fraction,
                                   EanEntry[] packContent) {
        // Every entry of packContent goes under a single fraction object, so a package always has
        // exactly one package_content element; EanEntry.fraction is not sent here.
        try {
            final JSONObject params = new JSONObject();
            params.put("package_id", packageId);
            params.put("seal_number", seal);
            params.put("close_date", closeDate);
            params.put("cashier", cashier);

            JSONArray fractionContentArray = new JSONArray();
            // packContent must be non-null; two entries give package_content [{fraction,
            // fraction_content: [{ean, factor}, {ean, factor}]}].
            for (EanEntry e : packContent) {
                final JSONObject eanEntry = new JSONObject();
                eanEntry.put("ean", e.getEan());
                eanEntry.put("factor", e.getFactor());
                fractionContentArray.put(eanEntry);
            }
            JSONObject fractionObject = new JSONObject();
            fractionObject.put("fraction", fraction);
            fractionObject.put("fraction_content", fractionContentArray);
            JSONArray packageContent = new JSONArray();
            packageContent.put(fractionObject);
            params.put("package_content", packageContent);

            return sendRequest(HttpMethod.POST, packagePath, params, true, RequestPurpose.OTHER);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// API POS: DIAGNOSTIC DATA

    public DrsResponse sendDiagnostics() throws app.rpc.ApiException {
        // Purpose UNKNOWN marks this call separately from the registration and ordinary calls in
        // DrsApiException.
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());

            params.put("mcuid", mcuId); // ustawiane wcześniej
            params.put("unique_number", uniqueNumber); // passed from API init
            params.put("model", StringUtils.truncate(model.toString(), 255));
            params.put("pos_ver", StringUtils.truncate(posVersion, 255));
            // Current time in whole Unix seconds.
            params.put("time", System.currentTimeMillis() / 1000);

            final JSONObject company = new JSONObject();
            // seller.getWebsite() supplies the nip with hyphens and spaces removed, so "123-456
            // 78" becomes "12345678".
            company.put("nip", seller.getWebsite().replaceAll("-", "").replaceAll(" ", "").trim());
            params.put("company", company);

            final JSONObject location = new JSONObject();
            location.put("name", StringUtils.truncate(seller.getName(), 255));
            location.put("city", StringUtils.truncate(seller.getHeader(), 255));
            // Each location field is cut to its own limit: postal_code to 6 characters, building
            // and local to 20, the rest to 255.
            location.put("postal_code", StringUtils.truncate(seller.getTrailer(), 6));
            location.put("street", StringUtils.truncate(seller.getCashier(), 255));
            location.put("building", StringUtils.truncate(seller.getOwnerName(), 20));
            // A non-empty value is prefixed with "/" before truncation, so the slash counts toward
            // the 20-character limit.
            location.put("local", StringUtils.truncate(seller.getLogo().isEmpty() ? "" : "/" + seller.getLogo(), 20));
            params.put("location", location);

            return sendRequest(HttpMethod.POST, diagnosticsPath, params, true, RequestPurpose.UNKNOWN);
        } catch (JSONException e) {
            throw new app.rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// Getters / Setters

    public void setCredentials(String token, String crypto) {
        this.authToken = token;
        this.cryptoKey = crypto;
    }

    /**
     * Takes effect only if called before the first request, because the HTTP client and its
     * listener are built once.
     */
    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setMcuId(String mcuId) {
        this.mcuId = mcuId;
    }
}
