/*
 * Turns the content object of a service response into one of several wrapper types, choosing the
 * wrapper by which known key the object carries. Keys are tested in a fixed order and the first
 * one present decides. Its value is deserialised through the Gson context into the matching model
 * and stored on a fresh wrapper, while the two XML keys are stored as text. The requested type
 * argument is ignored, so the caller receives whichever wrapper the data selects, or null for JSON
 * null or an object with none of the keys.
 */
package pl.com.galnolix.pcksef.shared.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

import pl.com.galnolix.pcksef.shared.ksef.model.TokenSessionRespModel;
import pl.com.galnolix.pcksef.shared.ksef.model.context.session.ContextSessionModel;
import pl.com.galnolix.pcksef.shared.ksef.model.context.session.SessionStatusModel;
import pl.com.galnolix.pcksef.shared.ksef.model.error.ExceptionModel;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.InvoiceAcceptedModel;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusModel;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusSessionModel;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentException;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentGetInvoice;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentGetUPO;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoiceAccepted;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoiceStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentInvoicesStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentSession;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentSessionStatus;
import pl.com.galnolix.pcksef.shared.server.model.response.KsefContentSessionToken;

/**
 * Implemented as a raw JsonDeserializer, so the result is a plain Object whose actual class
 * depends on the content, not on the type it was registered for.
 */
public class InterfaceKsefContentAdapter implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        KsefContentSession contentSession;
        KsefContentSessionToken contentSessionToken;
        KsefContentInvoiceAccepted contentInvoiceAccepted;
        KsefContentInvoiceStatus contentInvoiceStatus;
        KsefContentSessionStatus contentSessionStatus;
        KsefContentInvoicesStatus contentInvoicesStatus;
        KsefContentException contentException;

        // JSON null returns null at once. Any other non-object value, such as a string or an
        // array, makes getAsJsonObject throw IllegalStateException.
        if (jsonElement.isJsonNull())return null;
        // The lookup returns null only for a missing key. A key present with JSON null returns
        // JsonNull and still selects its branch, and the context then yields a null model.
        if (jsonElement.getAsJsonObject().get("tokenSessionResp") != null) {
            // Otrzymano sesję
            JsonElement elSession = jsonElement.getAsJsonObject().get("tokenSessionResp");
            contentSession = new KsefContentSession();
            // The nested model is built by the context, so adapters registered on the calling Gson
            // instance apply to it.
            contentSession.setTokenSessionResp(jsonDeserializationContext.deserialize(elSession, TokenSessionRespModel.class));

            return contentSession;
        }
        else if (jsonElement.getAsJsonObject().get("tokens") != null) {
            // Otrzymano sesję
            JsonElement elSessionToken = jsonElement.getAsJsonObject().get("tokens");
            contentSessionToken = new KsefContentSessionToken();
            contentSessionToken.setTokens(jsonDeserializationContext.deserialize(elSessionToken, ContextSessionModel.class));

            return contentSessionToken;
        }
        else if (jsonElement.getAsJsonObject().get("exception") != null) {
            // Otrzymano wyjątek
            JsonElement elException = jsonElement.getAsJsonObject().get("exception");
            contentException = new KsefContentException();
            // The exception key is checked only after both session keys, so an object holding
            // tokens and exception together comes back as a KsefContentSessionToken.
            contentException.setKsefException(jsonDeserializationContext.deserialize(elException, ExceptionModel.class));

            return contentException;
        }
        else if (jsonElement.getAsJsonObject().get("invoiceAccepted") != null) {
            // Otrzymano informację o przyjęciu faktury
            JsonElement elInvoiceAccepted = jsonElement.getAsJsonObject().get("invoiceAccepted");
            contentInvoiceAccepted = new KsefContentInvoiceAccepted();
            contentInvoiceAccepted.setInvoiceAccepted(jsonDeserializationContext.deserialize(elInvoiceAccepted, InvoiceAcceptedModel.class));

            return contentInvoiceAccepted;
        }
        else if (jsonElement.getAsJsonObject().get("invoiceStatus") != null) {
            // Otrzymano status faktury
            JsonElement elInvoiceStatus = jsonElement.getAsJsonObject().get("invoiceStatus");
            contentInvoiceStatus = new KsefContentInvoiceStatus();
            // Uses the same InvoiceStatusModel class that ArrayListOtherTypeAdapter picks for
            // arrays under an invoices path.
            contentInvoiceStatus.setInvoiceStatus(jsonDeserializationContext.deserialize(elInvoiceStatus, InvoiceStatusModel.class));

            return contentInvoiceStatus;
        }
        else if (jsonElement.getAsJsonObject().get("sessionStatus") != null) {
            // Otrzymano status sesji
            JsonElement elSessionStatus = jsonElement.getAsJsonObject().get("sessionStatus");
            contentSessionStatus = new KsefContentSessionStatus();
            contentSessionStatus.setSessionStatus(jsonDeserializationContext.deserialize(elSessionStatus, SessionStatusModel.class));

            return contentSessionStatus;
        }
        else if (jsonElement.getAsJsonObject().get("invoiceXML") != null) {
            // Otrzymano fakturę w formacie XML
            JsonElement elInvoiceXML = jsonElement.getAsJsonObject().get("invoiceXML");
            KsefContentGetInvoice contentGetInvoice = new KsefContentGetInvoice();
            // A string value is unwrapped with getAsString; any other value keeps its JSON form.
            contentGetInvoice.setInvoiceXML(elInvoiceXML.isJsonPrimitive() ? elInvoiceXML.getAsString() : elInvoiceXML.toString());

            return contentGetInvoice;
        }
        else if (jsonElement.getAsJsonObject().get("upoXML") != null) {
            // Otrzymano UPO faktury
            JsonElement elUpoXML = jsonElement.getAsJsonObject().get("upoXML");
            // As with invoiceXML, no model class is involved, and the UPO text is passed on
            // without being parsed.
            KsefContentGetUPO contentGetUPO = new KsefContentGetUPO();
            // Same as invoiceXML: a string value is stored as the raw string.
            contentGetUPO.setUpoXML(elUpoXML.isJsonPrimitive() ? elUpoXML.getAsString() : elUpoXML.toString());

            return contentGetUPO;
        }
        else if (jsonElement.getAsJsonObject().get("invoicesStatusSession") != null) {
            // Otrzymano statusy faktur w sesji
            JsonElement elInvoicesStatusSession = jsonElement.getAsJsonObject().get("invoicesStatusSession");
            contentInvoicesStatus = new KsefContentInvoicesStatus();
            // This is the last key tested; an object with none of the nine keys falls through to
            // null.
            contentInvoicesStatus.setInvoicesStatusSession(jsonDeserializationContext.deserialize(elInvoicesStatusSession, InvoiceStatusSessionModel.class));

            return contentInvoicesStatus;
        }
        else return null;
    }

}
