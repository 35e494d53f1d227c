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
import m8.o_2;
import m8.t_2;
import m8.u_2;
import m8.x_2;
import m8.y_2;
import m8.z_2;
import fiscal.text.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrsApiClient {

    public enum Vendor { INSFT, NVTUS, ELZAB }
    public enum PosModel { PCPos, mPos, Next, NextOnline, NextPro, One, OnePro, Sunmi }

    private u_2 httpClient;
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

    private String authToken = "";
    private String cryptoKey = "";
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

    private u_2 getHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // The client is built lazily once and then reused, so verboseLogging only takes effect if
        // it is set before the first request; later changes are ignored.
        if (httpClient == null) {
            // certificates are checked against the platform's default trust store
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default trust anchors
            // instead of a custom store.
            trustManagerFactory.init((KeyStore) null);
            // The first trust manager is taken as the X509 one and passed both to the SSL context
            // and to the builder, so the same manager validates the chain.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            u_2.b_2 clientBuilder = new u_2.b_2();
            // Timeouts are 30 s to connect and 60 s for each of the two other stages set here.
            clientBuilder.b(30, TimeUnit.SECONDS)
                    .e(60, TimeUnit.SECONDS)
                    .g(60, TimeUnit.SECONDS);
            clientBuilder.f(sslSocketFactory, trustManager);

            // Without verbose logging the library's no-op listener is used, so the per-event log
            // lines below are never built.
            clientBuilder.c(verboseLogging ? createEventListener() : o_2.a);
            httpClient = clientBuilder.a();
        }
        return httpClient;
    }

    /**
     * Every callback logs at FINE only, so output appears just when the logger is configured for
     * that level.
     */
    private o_2 createEventListener() {
        return new o_2() {
            @Override public void u(m8.d_2 call) {
                logger.log(java.util.logging.Level.FINE, "TLS start");
            }
            @Override public void s(m8.d_2 call) {
                logger.log(java.util.logging.Level.FINE, "responseHeadersStart");
            }
            @Override public void o(m8.d_2 call) {
                logger.log(java.util.logging.Level.FINE, "requestHeadersStart");
            }
            @Override public void n(m8.d_2 call, m8.x_2 request) {
                logger.log(java.util.logging.Level.FINE, "requestHeadersEnd -> " + request.f() + " " + request.h());
            }
            @Override public void r(m8.d_2 call, m8.z_2 response) {
                logger.log(java.util.logging.Level.FINE, "responseHeadersEnd -> " + response.d());
            }
            @Override public void b(m8.d_2 call, java.io.IOException ioe) {
                logger.log(java.util.logging.Level.FINE,
                        "callFailed -> " + ioe.getClass().getName() + ": " + ioe.getMessage()
                                + (ioe.getCause() != null ? " cause=" + ioe.getCause().getClass().getName() + ": " + ioe.getCause().getMessage() : ""));
            }
            @Override public void i(m8.d_2 call, String domainName, java.util.List<java.net.InetAddress> inetAddressList) {
                logger.log(java.util.logging.Level.FINE, "dnsEnd -> " + domainName + " -> " + inetAddressList);
            }
            @Override public void j(m8.d_2 call, String domainName) {
                logger.log(java.util.logging.Level.FINE, "dnsStart -> " + domainName);
            }
            @Override public void f(m8.d_2 call, java.net.InetSocketAddress inetSocketAddress, java.net.Proxy proxy) {
                logger.log(java.util.logging.Level.FINE, "connectStart -> " + inetSocketAddress.getHostString() + "/" + inetSocketAddress.getAddress() + ":" + inetSocketAddress.getPort() + " via " + proxy);
            }
            @Override public void e(m8.d_2 call, java.net.InetSocketAddress inetSocketAddress, java.net.Proxy proxy, m8.v_2 protocol, java.io.IOException ioe) {
                logger.log(java.util.logging.Level.FINE, "connectFailed -> " + inetSocketAddress + " via " + proxy + " proto=" + protocol + " ex=" + ioe.getClass().getName() + ": " + ioe.getMessage() + (ioe.getCause() != null ? " cause=" + ioe.getCause() : ""));
            }
            @Override public void g(m8.d_2 call, m8.h_2 connection) {
                logger.log(java.util.logging.Level.FINE, "connectionAcquired -> " + connection.a());
            }
            @Override public void h(m8.d_2 call, m8.h_2 connection) {
                logger.log(java.util.logging.Level.FINE, "connectionReleased -> " + connection.a());
            }
            @Override public void t(m8.d_2 call, m8.p_2 handshake) {
                // Reading the peer from the handshake can throw, and a failure is logged as text
                // so that the TLS end line is still written.
                String peer;
                try {
                    peer = String.valueOf(handshake.d());
                } catch (Exception e) {
                    peer = "<unverified: " + e.getClass().getSimpleName() + ">";
                }
                // A value of -1 in the log means the certificate list could not be read at all,
                // while 0 means it was read and empty.
                int chainSize = -1;
                String leafInfo = "<none>";
                try {
                    java.util.List<java.security.cert.Certificate> certs = handshake.c();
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
                logger.log(java.util.logging.Level.FINE, "TLS end; cipher=" + handshake.a() + " peer=" + peer + " chainSize=" + chainSize + " leaf={" + leafInfo + "}");
            }
        };
    }

    /////// REQUEST ///////

    enum HttpMethod {
        POST, GET, PATCH
    }

    enum RequestPurpose {
        REG,
        REG_CONFIRM,
        OTHER,
        UNKNOWN
    }

    /**
     * Checked exceptions from building or sending the request are rethrown unchanged by
     * SneakyThrows, but the catch blocks below wrap all of them first.
     */
    @SneakyThrows
    private DrsResponse sendRequest(HttpMethod method,
                                    String path,
                                    JSONObject params_json,
                                    boolean encrypt,
                                    RequestPurpose purpose) {
        try {
            logger.log(Level.FINE, "   -> " + method.toString() + " " + baseUrl + path);

            String body_json_str = null;
            y_2 format = null;

            if (params_json != null) {
                logger.log(Level.FINE, "      " + params_json.toString(2));
                // For encrypted calls the JSON text is encrypted with cryptoKey, so setCredentials
                // must run before any such call; otherwise the current empty key is used.
                if (encrypt) {
                    body_json_str = TokenStore.encrypt(params_json.toString(), cryptoKey);
                } else {
                    body_json_str = params_json.toString();
                }
            }
            // GET never gets a body, even when params are given; for POST or PATCH with no params,
            // format stays null.
            if (method != HttpMethod.GET && body_json_str != null) {
                final t_2 mediaType = t_2.d((encrypt ? "application/text" : "application/json") + "; charset=utf-8");
                format = y_2.c(mediaType, body_json_str);
            }

            x_2.a_2 requestBuilder = new x_2.a_2()
                    .j(baseUrl + path)
                    .a("Cache-Control", "no-cache")
                    .a("Pragma", "no-cache")
                    .a("User-Agent", "PC-POS7")
                    .a("Charset", "utf-8");

            // The bearer token is attached only to encrypted requests, so the registration call
            // goes out without Authorization.
            if (encrypt) {
                requestBuilder.a("Content-Type", "application/text")
                        .a("Authorization", "Bearer " + authToken);
            } else {
                requestBuilder.a("Content-Type", "application/json");
            }

            switch (method) {
                case POST:
                    requestBuilder.h(format);
                    break;
                case GET:
                    requestBuilder.c();
                    break;
                case PATCH:
                    requestBuilder.g(format);
                    break;
            }

            final x_2 request = requestBuilder.b();

            u_2 client = getHttpClient();
            z_2 response = client.r(request).R();
            int responseCode = response.d();
            String responseBody = "";
            if (response.a() != null) {
                responseBody = response.a().w();
            }
            logger.log(Level.FINE, "   <- [" + responseCode + "]");

            // If decryption fails, the raw body is kept, and the JSON parse below will usually
            // fail and leave an empty object.
            if (encrypt) {
                try {
                    if (responseBody.length() > 0) {
                        responseBody = TokenStore.decrypt(responseBody, cryptoKey);
                    }
                } catch (Exception ignored) {
                }
            }

            // A body that is not a JSON object, including an empty one, becomes an empty object,
            // so DrsResponse getters return their defaults instead of throwing.
            JSONObject body = new JSONObject();
            try {
                body = new JSONObject(responseBody);
            } catch (Exception ignored) {
            }

            DrsResponse resp = new DrsResponse(responseCode, body);
            if (resp.getErrorMessage().length() > 0) {
                logger.log(Level.FINE, "      " + resp.getErrorMessage());
            }
            // Only 200, 201 and 202 count as success; any other code, including other 2xx codes
            // and redirects, raises DrsApiException with its purpose.
            if (responseCode != 200 && responseCode != 201 && responseCode != 202) {
                throw new DrsApiException(resp, purpose);
            }
            return resp;

        } catch (DrsApiException aex) {
            logger.log(java.util.logging.Level.SEVERE, "   B\u0142\u0105d wykonania operacji: " + aex.getLocalizedMessage());
            rpc.ApiException.ErrorKind kind = rpc.ApiException.ErrorKind.PROTOCOL;
            // HTTP 423 is mapped to its own error kind; every other non-success status is treated
            // as a protocol error.
            if (aex.getStatusCode() == 423) {
                kind = rpc.ApiException.ErrorKind.DRS_BLOCKED;
            }
            throw new rpc.ApiException(aex.getLocalizedMessage(), aex, kind);
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "   B\u0142\u0105d komunikacji: " + ex.getLocalizedMessage());
            throw new rpc.ApiException("B\u0142\u0105d komunikacji: \n" + ex.getLocalizedMessage(), ex, rpc.ApiException.ErrorKind.COMMUNICATION);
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
     * The mcuid sent here comes from setMcuId and is null if that was never called; the request is
     * encrypted and uses the token from setCredentials.
     */
    public DrsResponse confirmRegistration() throws rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());
            params.put("mcuid", mcuId);
            params.put("location_id", locationId);
            params.put("source", source);
            params.put("pin", pin);
            return sendRequest(HttpMethod.PATCH, confirmPath, params, true, RequestPurpose.REG_CONFIRM);
        } catch (JSONException e) {
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    /**
     * Registration is the only plain-JSON call, so it works before any token or key has been set.
     */
    public DrsResponse register() throws rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());
            params.put("unique_number", uniqueNumber);
            params.put("location_id", locationId);
            params.put("source", source);
            params.put("pin", pin);
            return sendRequest(HttpMethod.POST, registrationPath, params, false, RequestPurpose.REG);
        } catch (JSONException e) {
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// API POS: CONFIGURATION

    public DrsResponse fetchConfiguration() {
        return sendRequest(HttpMethod.GET, configurationPath, null, true, RequestPurpose.OTHER);
    }

    /////// API POS: VOUCHERS

    enum PaymentType {
        RECEIPT_DISCOUNT, CASH_PAYMENT, CASHLESS_PAYMENT, RECEIPT_PAYMENT
    }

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
     * A null payment leaves payment_type out of the object completely. Exactly one coupon is
     * wrapped in the confirm_data array.
     */
    public DrsResponse confirmCoupon(String couponID,
                                     String receiptID,
                                     int couponValue,
                                     String cashier,
                                     PaymentType payment) throws rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();

            JSONArray confirmData = new JSONArray();
            final JSONObject coupon = new JSONObject();

            coupon.put("coupon_id", couponID);
            coupon.put("receipt_id", receiptID);
            coupon.put("coupon_value", couponValue);
            coupon.put("cashier", cashier);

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
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    @SneakyThrows
    public DrsResponse issueCoupon(String couponId,
                                   int couponValue,
                                   long couponDate,
                                   EanEntry[] eans) {
        try {
            final JSONObject params = new JSONObject();
            params.put("coupon_id", couponId);
            params.put("value", couponValue);
            params.put("issue_date", couponDate);

            JSONArray eansArray = new JSONArray();
            // A null eans array throws NullPointerException; an empty one sends an empty "eans"
            // list.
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
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    public DrsResponse listCoupons(int size) {
        // The size is appended without further checks, so zero or negative values are sent as they
        // are.
        final String url = "?size=" + size;
        return sendRequest(HttpMethod.GET, couponListPath + url, null, true, RequestPurpose.OTHER);
    }

    public DrsResponse getCouponValue(String couponID) {
        // couponID is inserted without URL encoding, so characters such as '&' or '+' would change
        // the query.
        String params = "?coupon_id=" + couponID;
        return sendRequest(HttpMethod.GET, couponValuePath + params, null, true, RequestPurpose.OTHER);
    }

    /////// API POS: EAN's

    public DrsResponse listEans(String dateFrom, String mode, int pageIndex, int pageSize) {
        String params = "";
        // Only '+' is escaped as %2B, because a bare '+' in a query reads as a space; other
        // characters are passed through unchanged.
        if (dateFrom != null && dateFrom.length() > 0) {
            params += "date_from=" + dateFrom.replaceAll("\\+", "%2B") + "&";
        }
        if (mode != null && mode.length() > 0) {
            params += "mode=" + mode + "&";
        }
        // A zero page or page size is left out, so 0 cannot be sent explicitly.
        if (pageIndex != 0) {
            params += "page=" + pageIndex + "&";
        }
        if (pageSize != 0) {
            params += "page_size=" + pageSize + "&";
        }
        // Each parameter ends with '&', and the last one is cut off; for example, mode "a" with
        // page 2 gives "?mode=a&page=2".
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
        try {
            final JSONObject params = new JSONObject();
            params.put("package_id", packageId);
            params.put("seal_number", seal);
            params.put("close_date", closeDate);
            params.put("cashier", cashier);

            // Every entry goes under a single fraction object, and its own fraction value is not
            // sent here, unlike issueCoupon.
            JSONArray fractionContentArray = new JSONArray();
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
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// API POS: DIAGNOSTIC DATA

    public DrsResponse sendDiagnostics() throws rpc.ApiException {
        try {
            final JSONObject params = new JSONObject();
            params.put("vendor_code", vendor.toString());

            params.put("mcuid", mcuId); // ustawiane wcześniej
            params.put("unique_number", uniqueNumber); // passed from API init
            params.put("model", StringUtils.truncate(model.toString(), 255));
            params.put("pos_ver", StringUtils.truncate(posVersion, 255));
            // The time is sent in whole seconds since the epoch.
            params.put("time", System.currentTimeMillis() / 1000);

            final JSONObject company = new JSONObject();
            // The "nip" value is the website setting with dashes and spaces removed; a null
            // website throws NullPointerException.
            company.put("nip", seller.getWebsite().replaceAll("-", "").replaceAll(" ", "").trim());
            params.put("company", company);

            final JSONObject location = new JSONObject();
            location.put("name", StringUtils.truncate(seller.getName(), 255));
            location.put("city", StringUtils.truncate(seller.getHeader(), 255));
            // Field lengths are capped before sending: 6 characters for postal_code and 20 for
            // building and local.
            location.put("postal_code", StringUtils.truncate(seller.getTrailer(), 6));
            location.put("street", StringUtils.truncate(seller.getCashier(), 255));
            location.put("building", StringUtils.truncate(seller.getOwnerName(), 20));
            // A "/" is put in front of a non-empty value, and the result is then limited to 20
            // characters in total.
            location.put("local", StringUtils.truncate(seller.getLogo().isEmpty() ? "" : "/" + seller.getLogo(), 20));
            params.put("location", location);

            return sendRequest(HttpMethod.POST, diagnosticsPath, params, true, RequestPurpose.UNKNOWN);
        } catch (JSONException e) {
            throw new rpc.ApiException(e.getMessage(), e);
        }
    }

    /////// Getters / Setters

    public void setCredentials(String token, String crypto) {
        this.authToken = token;
        this.cryptoKey = crypto;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public void setMcuId(String mcuId) {
        this.mcuId = mcuId;
    }
}
