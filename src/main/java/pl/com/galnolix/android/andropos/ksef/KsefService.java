/*
 * Coordinates invoice validation, submission and status checks through a KsefClient2, and keeps
 * track of how the last call ended. Each network method first attaches an auth token built from
 * the given token and the shop's fiscal settings, then calls the client. On success it records a
 * success state and marks the service online; on failure it marks it offline, records an error
 * message and rethrows a ProcessingException. validateInvoice sits on top of requestValidation and
 * reports the result on an Activity through a toast or an error dialog. invoiceSymbol and
 * invoiceSymbolVersion are static, so every constructor call resets them for all instances.
 */
package pl.com.galnolix.android.andropos.ksef;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import crypto.des.CryptException;
import crypto.des.DesFacade;

import fiscal.settings.FiscalSettings;

import handlers.Handler;

import io.printer.connection.AppLogger;

import app.rules.FaVariant;

import java.io.File;
import java.util.logging.Level;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.InvoiceIssueDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageAuthToken;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageInvoiceStatus;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageSendInvoice;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageValidateInvoice;
import pl.com.galnolix.pcksef.shared.server.ServerError;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMassageException;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;

import app.solsatra.KsefInvoiceBuilder;
import app.solsatra.ProcessingException;
import app.solsatra.RequestRejectedException;
import app.solsatra.ShopInfoProvider;
import app.solsatra.SystemException;
import app.ui.AppContext;

public class KsefService {

    /**
     * volatile makes each newly assigned state visible to other threads; the state is replaced as
     * a whole object by recordError and recordSuccess and is never modified in place.
     */
    private volatile ConnectionState connectionState;
    private final String deviceId;
    private final AppLogger logger;
    private final ShopInfoProvider shopInfoProvider;
    private String storageDirectory;

    private final FaVariant config;

    private final KsefClient2 client;

    /**
     * Public and static, so the value is shared across instances and can be changed from outside;
     * resetInvoiceSymbol restores it to "FA (3)" with version 3.
     */
    public static String invoiceSymbol = "FA (3)";
    public static int invoiceSymbolVersion = 3;

    private String token;
    private Handler sessionListener;

    public enum KsefEnvironment {
        DISABLED(0),
        DEMO(1),
        PRODUCTION(2),
        PROLONGED_TRADITIONAL(3);

        /**
         * The int argument is not stored, so a constant carries only its name and ordinal.
         */
        KsefEnvironment(int value) {
        }
    }

    public class ConnectionState {
        ConnectionState(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        private String message;
        private boolean success;
    }

    /**
     * Tworzy serwis obsługujący wysyłkę i komunikację z serwisem KSeF.
     *
     * @param logger             Obiekt rejestrujący zdarzenia
     * @param storageDirectory   katalog dla plików
     * @param deviceId           identyfikator urządzenia
     * @param shopInfoProvider   Sklep klient
     * @param encodeToken        Token w wersji szyfrowanej
     * @param config             Konfiguracja KSeF
     * @param token_in           Token używany, gdy nie ustawiono testowego NIP
     */
    public KsefService(AppLogger logger,
                       String storageDirectory,
                       String deviceId,
                       ShopInfoProvider shopInfoProvider,
                       String encodeToken,
                       FaVariant config,
                       int translateVariant,
                       String token_in
    ) {
        this.config = config;
        this.logger = logger;
        // Guarantees a trailing separator so file names can be appended directly: with "/" as
        // separator, "/data/ksef" becomes "/data/ksef/" and "/data/ksef/" stays unchanged; a null
        // directory throws NullPointerException here.
        this.storageDirectory = storageDirectory + (storageDirectory.endsWith(File.separator) ? "" : File.separator);
        this.deviceId = deviceId;
        this.shopInfoProvider = shopInfoProvider;

        // The client gets the decoded form of encodeToken, which is "" for a null or empty input
        // and null if decryption failed.
        this.client = new KsefClient2(logger, deviceId, decodeToken(encodeToken));
        connectionState = new ConnectionState(true, "");

        // A non-empty test NIP from the application instance replaces token_in, and this.token is
        // what validateInvoice passes on to the request builder and to requestValidation.
        this.token = (!TAppAndroPos.getInstance().getTestNip().isEmpty()) ? TAppAndroPos.getInstance().getTestNip() : token_in;


        resetInvoiceSymbol();
    }

    private String decodeToken(String token) {
        try {
            if (token == null || token.isEmpty())
                return "";
            // The decrypted value is passed through StringUtils.normalize before it is returned.
            token = DesFacade.transform(true, "PcMarket dla Windows", "KodPCMTokenKsef", token);
            return StringUtils.normalize(token);
        } catch (CryptException e) {
            // A decryption failure is only logged; the method then returns null rather than "",
            // and the constructor hands that null to the client.
            logger.log(Level.SEVERE, "Błąd dekodowania tokenu: " + e.getMessage());
        }
        return null;
    }

    /**
     * Any exception raised while building or showing the toast is logged and not propagated, so a
     * display problem cannot interrupt the caller.
     */
    private void showToast(Activity activity, String message) {
        try {

            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();

        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage() + " " + e);
        }
    }

    private void resetInvoiceSymbol() {
        invoiceSymbol = "FA (3)";
        invoiceSymbolVersion = 3;
    }


    /**
     * Both recorders are synchronized on this service and swap in a fresh state object, so success
     * and message always come from the same call.
     */
    private synchronized void recordError(String message) {
        connectionState = new ConnectionState(false, message);
    }

    private synchronized void recordSuccess() {
        connectionState = new ConnectionState(true, "");
    }

    /**
     * Weryfikuje dokument faktury w oparciu o <strong>Ksef</strong>
     *
     * @param fiscalDocument - dokument fiskalny
     * @param fiscalSettings - Ustawienia i dane sprzedawcy
     * @param activity       - aktywność, z której jest wywołanie
     */
    public void validateInvoice(InvoiceIssueDialog fiscalDocument, FiscalSettings fiscalSettings, Activity activity) throws ProcessingException {

        String errorMessage;

        // The request is built outside the try block, so an exception from the builder reaches the
        // caller instead of the error dialog.
        RequestMessageValidateInvoice invoiceRequest = KsefInvoiceBuilder.buildValidateInvoiceRequest(fiscalDocument, fiscalSettings, 1, 0, this.token);

        // The same resource is used as the log format for unexpected exceptions and as the title
        // of their error dialog.
        int nameResKey = R.string.ksef_validation_error;
        try {

            // proces realizujemy synchronicznie
            ResponseMessage response = requestValidation(invoiceRequest, this.token);
            // A response code other than VALIDATE_INVOICE_OK counts as a rejection; the message
            // and details are joined with a newline, followed by one line for each listed
            // exception.
            if (response != null && response.getCode() != ServerError.errServer_VALIDATE_INVOICE_OK.getCode()) {
                errorMessage = response.getContent().getMessage() + "\n" + response.getContent().getDetails();
                if (response.getContent().getExceptions() != null) {
                    for (ResponseMassageException ex : response.getContent().getExceptions()) {
                        errorMessage += "\n";
                        // The code prefix appears only when a code is present: code "E1" with
                        // description "x" gives "Kod błędu: E1, Błąd: x", while an empty code
                        // gives just "Błąd: x".
                        if (ex.getCode() != null && !ex.getCode().isEmpty())
                            errorMessage += "Kod błędu: " + ex.getCode() + ", ";
                        errorMessage += "Błąd: " + ex.getDescription();
                    }
                }

                logger.log(Level.INFO, TAppAndroPos.getInstance().getString(R.string.ksef_validation_error, errorMessage));
                // On rejection the comment flag is cleared and the skip count reset to 0 before
                // throwing, so the dialog reflects the failed validation.
                fiscalDocument.setCommentSelected(false);
                fiscalDocument.setSkipKsefCount(0);
                // Thrown inside the try block, it is caught by the ProcessingException handler
                // below, so the rejection ends in an error dialog and is not passed to the caller.
                throw new ProcessingException(errorMessage);
            } else {
                String okMessage = TAppAndroPos.getInstance().getString(R.string.ksef_validation_ok1);
                fiscalDocument.setCommentSelected(true);
                // A toast must be shown on the UI thread; okMessage is read beforehand so the
                // lambda captures a ready string.
                activity.runOnUiThread(() -> {

                    showToast(activity, okMessage);
                });

                logger.log(Level.INFO, TAppAndroPos.getInstance().getString(R.string.ksef_validation_ok1));

            }

        } catch (ProcessingException ex) {
            // Also catches ProcessingException from requestValidation, whose message already
            // carries a prefix for the kind of failure.
            logger.log(Level.INFO, TAppAndroPos.getInstance().getString(R.string.ksef_sendInvoice_general_error, ex.getMessage()));
            AppContext.getAlertService().showErrorDialog(activity, TAppAndroPos.getInstance().getString(R.string.alertUi_error), ex.getMessage());
        } catch (Exception ex) {
            logger.log(Level.INFO, TAppAndroPos.getInstance().getString(nameResKey, ex.getMessage()));
            AppContext.getAlertService().showErrorDialog(activity, TAppAndroPos.getInstance().getString(nameResKey), ex.getMessage());
        }
    }

    /**
     * Each constructor fills only its own subset of fields and leaves the rest null;
     * buildAuthToken relies on those nulls to decide which fields to copy.
     */
    public static class AuthTokenData {
        private String id;
        private String shopId;

        private String type;
        private String userId;
        private String workstationId;

        public AuthTokenData(String id, String shopId) {
            this.id = id;
            this.shopId = shopId;
        }

        public AuthTokenData(String type, String userId, String workstationId) {
            this.type = type;
            this.userId = userId;
            this.workstationId = workstationId;
        }

        public String getId() {
            return this.shopId;
        }

        public String getShopId() {
            return this.workstationId;
        }

        public String getType() {
            return this.id;
        }

        public String getUserId() {
            return this.type;
        }

        public String getWorkstationId() {
            return this.userId;
        }
    }

    /**
     * Buduje token autoryzacyjny.
     */
    public RequestMessageAuthToken buildAuthToken(String token) {
        RequestMessageAuthToken authToken = new RequestMessageAuthToken();

        // The shop's fiscal settings supply the NIP, and any getter value that is null is skipped
        // so that field of the request token stays unset.
        AuthTokenData auth = buildAuthData(token, shopInfoProvider.getShopInfo());

        if (auth.getType() != null) {
            authToken.setType(auth.getType());
        }
        if (auth.getId() != null) {
            authToken.setId(auth.getId());
        }
        if (auth.getUserId() != null) {
            authToken.setUserId(auth.getUserId());
        }
        if (auth.getWorkstationId() != null) {
            authToken.setWorkstationId(auth.getWorkstationId());
        }
        if (auth.getShopId() != null) {
            authToken.setShopId(auth.getShopId());
        }

        return authToken;
    }


    /**
     * Wygenerowanie danych do tokenu autoryzacyjnego
     */
    public AuthTokenData buildAuthData(String token, FiscalSettings shopInfo) {
        // The NIP is turned into a string through toString; the "none" variant is chosen only when
        // both token and NIP are null or empty, e.g. token "" with NIP null gives
        // AuthTokenData("none", ""), while token "abc" uses the three-argument constructor with a
        // null userId.
        String nip = (shopInfo.getNip() != null) ? shopInfo.getNip().toString() : null;
        if ((token == null || token.isEmpty()) && (nip == null || nip.isEmpty())) {
            return new AuthTokenData("none", "");
        } else {
            return new AuthTokenData(token, null, nip);
        }
    }

    /**
     * faNo becomes the reference number and faSessId the element reference number of the status
     * request.
     */
    public ResponseMessage checkInvoiceStatus(String faNo, String faSessId, String token) throws ProcessingException {
        try {
            RequestMessageInvoiceStatus invStatus = new RequestMessageInvoiceStatus();

            invStatus.setAuthToken(buildAuthToken(token));
            invStatus.setReferenceNumber(faNo);
            invStatus.setElementReferenceNumber(faSessId);


            ResponseMessage response = client.checkInvoiceStatus(invStatus);


            // Success is recorded as soon as the client returns, whatever code the response
            // carries; only exceptions count as failure.
            recordSuccess();
            setOnline(true);

            return response;
        } catch (SystemException ex) {
            setOnline(false);
            recordError("WERYFIKACJA STATUSU FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd komunikacji: " + ex.getMessage());
        } catch (RequestRejectedException ex) {
            setOnline(false);
            recordError("WERYFIKACJA STATUSU FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd zwrócony przez serwis: " + ex.getMessage());
        } catch (Throwable ex) {
            setOnline(false);
            recordError("WERYFIKACJA STATUSU FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd: " + ex.getMessage());
        }
    }


    /**
     * Dokonuje wysyłki sesji z fakturą do serwisu
     */
    public ResponseMessage sendInvoice(RequestMessageSendInvoice request, String token, Activity activity) throws ProcessingException {
        try {

            // Any auth token already on the request is replaced by one built from the token
            // argument.
            request.setAuthToken(buildAuthToken(token));
            ResponseMessage response = client.sendInvoice(request);
            recordSuccess();
            setOnline(true);

            return response;
        } catch (SystemException ex) {
            setOnline(false);
            recordError("WYSYLKA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd komunikacji: " + ex.getMessage());
        } catch (RequestRejectedException ex) {
            setOnline(false);
            recordError("WYSYLKA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd zwrócony przez serwis: " + ex.getMessage());
        } catch (Throwable ex) {
            setOnline(false);
            recordError("WYSYLKA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd: " + ex.getMessage());
        }
    }

    /**
     * Dokonuje testu połączenia
     */
    public boolean testConnection() throws ProcessingException {
        try {
            // A false result leaves connectionState and online unchanged; only a positive test
            // records success.
            boolean response = client.testConnection();
            if (response) {
                recordSuccess();
                setOnline(response);
            }

            return response;
        } catch (Throwable ex) {
            setOnline(false);
            recordError("Obsługa testu komunikacji [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd: " + ex.getMessage());
        }
    }

    /**
     * Dokonuje przesłania danych faktury do walidacji
     */
    public ResponseMessage requestValidation(RequestMessageValidateInvoice request, String token) throws ProcessingException {
        try {
            // Follows the same pattern as sendInvoice: attach the auth token, call the client,
            // then record success or a labelled error.
            request.setAuthToken(buildAuthToken(token));

            ResponseMessage response = client.validateInvoice(request);

            recordSuccess();
            setOnline(true);

            return response;
        } catch (SystemException ex) {
            setOnline(false);
            recordError("WALIDACJA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd komunikacji: " + ex.getMessage());
        } catch (RequestRejectedException ex) {
            setOnline(false);
            recordError("WALIDACJA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd zwrócony przez serwis: " + ex.getMessage());
        } catch (Throwable ex) {
            setOnline(false);
            recordError("WALIDACJA FAKTURY [" + ex.getLocalizedMessage() + "]");
            throw new ProcessingException("Błąd: " + ex.getMessage());
        }
    }

    /**
     * Starts as true, matching the initial successful ConnectionState set in the constructor.
     */
    private boolean online = true;
    /**
     * Metoda zapisuje stan połączenia
     * @param online
     */
    public void setOnline(boolean online) {
        // Whether or not sessionListener is set, the field ends up equal to the argument.
        if (this.online != online && sessionListener != null)
            this.online = online;
        this.online = online;
    }

}
