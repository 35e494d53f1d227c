/*
 * Sends invoice validation, invoice submission and invoice status requests as JSON to fixed server
 * paths through a KsefClient transport, and offers a connection test. Each request method
 * serializes its request with the shared Gson, POSTs it to its path and returns the transport's
 * ResponseMessage. Any exception from serialization or transport is rethrown as
 * RequestRejectedException carrying only its message. testConnection sends a GET with an empty
 * body and reduces the outcome to a boolean, logging failures instead of throwing. The transport
 * and Gson are built once in the constructor and reused by every call.
 */
package pl.com.galnolix.android.andropos.ksef;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.util.logging.Level;

import javax.xml.datatype.XMLGregorianCalendar;

import pl.com.galnolix.pcksef.shared.adapter.LocalDateTimeTypeAdapter;
import pl.com.galnolix.pcksef.shared.adapter.XMLGregorianCalendarTypeAdapter;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageInvoiceStatus;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageSendInvoice;
import pl.com.galnolix.pcksef.shared.client.request.RequestMessageValidateInvoice;
import pl.com.galnolix.pcksef.shared.server.ServerError;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessage;

import io.printer.connection.AppLogger;
import app.solsatra.RequestRejectedException;

public class KsefClient2 {
    /**
     * Paths are relative and are handed to the transport, which resolves them;
     * authSessionStatusPath and upoGetPath are not used by any method here.
     */
    private final String validateInvoicePath = "/api/pcksef/validate/invoice";
    private final String authInvoicePath = "/api/pcksef/auth/invoice";
    private final String authInvoiceStatusPath = "/api/pcksef/auth/invoice/status";
    private final String authSessionStatusPath = "/api/pcksef/auth/session/status";
    private final String upoGetPath = "/api/pcksef/auth/upo/get";
    private final String testPath = "/api/pcksef/test";

    private AppLogger logger;
    private KsefClient transport;
    private Gson gson;


    public KsefClient2(AppLogger logger, String serialNo, String token) {
        this.logger = logger;
        this.transport = new KsefClient(logger, serialNo, token);

        // Both adapters are wrapped with nullSafe, so null date fields are written as JSON null
        // without the adapters ever seeing a null.
        gson = new GsonBuilder()
                .registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarTypeAdapter(false).nullSafe())
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter().nullSafe())
                .create();
    }

    public ResponseMessage checkInvoiceStatus(RequestMessageInvoiceStatus request) throws RequestRejectedException {
        try {
            return transport.sendRequest(KsefClient.HttpMethod.POST, authInvoiceStatusPath, gson.toJson(request), false);
        } catch (Exception ex) {
            // Only the message survives; the original exception type and cause are dropped, and
            // the message may be null.
            throw new RequestRejectedException(ex.getMessage());
        }
    }

    public ResponseMessage sendInvoice(RequestMessageSendInvoice request) throws RequestRejectedException {
        try {
            return transport.sendRequest(KsefClient.HttpMethod.POST, authInvoicePath, gson.toJson(request), false);
        } catch (Exception ex) {
            throw new RequestRejectedException(ex.getMessage());
        }
    }

    public boolean testConnection() {
        try {
            // The final false is passed to the transport exactly as in the other requests.
            ResponseMessage response = transport.sendRequest(KsefClient.HttpMethod.GET, testPath, "", false);

            // Reachability alone is not enough: the server must answer with the dedicated
            // connection-test code, and a null response or any other code gives false.
            return (response != null) && (response.getCode() == ServerError.errServer_CONNECTION_TEST.getCode());
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so a failure falls through to the final return
            // false instead of propagating.
            logger.log(Level.SEVERE, ex.getMessage() + " " + ex);
        }
        return false;
    }

    public ResponseMessage validateInvoice(RequestMessageValidateInvoice request) throws RequestRejectedException {
        try {
            return transport.sendRequest(KsefClient.HttpMethod.POST, validateInvoicePath, gson.toJson(request), false);
        } catch (Exception ex) {
            throw new RequestRejectedException(ex.getMessage());
        }
    }
}
