/*
 * Deserialises JSON arrays found in service responses into Java lists. The element class comes
 * from the reader path through an ordered chain of substring tests, or from the array's own text
 * when no path rule fits. read parses the array, selects a class and delegates to
 * deserializeArrayList, which converts each item separately via the shared Utils helper. Unmatched
 * arrays become empty lists.
 */
package pl.com.galnolix.pcksef.shared.adapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.pcksef.shared.Utils;
import pl.com.galnolix.pcksef.shared.client.request.BatchInvoiceData;
import pl.com.galnolix.pcksef.shared.ksef.model.context.session.CredentialsRole;
import pl.com.galnolix.pcksef.shared.ksef.model.context.session.InvoiceStatus;
import pl.com.galnolix.pcksef.shared.ksef.model.context.session.PublicKeyCertificate;
import pl.com.galnolix.pcksef.shared.ksef.model.error.ExceptionDetail;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.batch.BatchInitModel;
import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusModel;
import pl.com.galnolix.pcksef.shared.ksef.model.query.InvoiceHeader;
import pl.com.galnolix.pcksef.shared.ksef.model.query.ThirdSubject;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMassageException;
import pl.com.galnolix.pcksef.shared.server.model.response.ResponseMessageInvoice;

/**
 * Adapter JSON dla list; typ elementów wybierany na podstawie ścieżki w dokumencie
 */

public class ArrayListOtherTypeAdapter extends TypeAdapter<List>{


    /**
     * Items are converted one by one from their JSON text, with ArrayList.class and a new instance
     * of this adapter also handed to the helper. A non-array element makes getAsJsonArray throw
     * IllegalStateException.
     */
    private ArrayList deserializeArrayList(Class type, JsonElement element) {

        ArrayList list = new ArrayList();

        JsonArray jsonObjects = element.getAsJsonArray();
        for (JsonElement json : jsonObjects) {

            list.add(Utils.convertJsonStringToObject(type, json.toString(), ArrayList.class, new ArrayListOtherTypeAdapter()));
        }
        return list;
    }

    /**
     * Konwersja JSON z listą obiektów na klasę listy Java
     */
    @Override
    public List read(JsonReader jsonReader) {
        Class type = String.class;
        ArrayList list = new ArrayList();
        // Read before parsing, because parseReader consumes the array and advances the path.
        String sPath = jsonReader.getPath();

        JsonElement element = JsonParser.parseReader(jsonReader);

        // The first match wins. The broad invoices test catches any path containing that word that
        // was not caught above it, so path rules containing invoices need to come before it.
        if (sPath.contains("exceptionDetailList")) {
            type = ExceptionDetail.class;
        }
        else if (sPath.contains("details")) {
            type = String.class;
        }
        else if (sPath.contains("credentialsRoleList")) {
            type = CredentialsRole.class;
        }
        else if (sPath.contains("content.exceptions")) {// ResponseMassage.content.response.content
            type = ResponseMassageException.class;
        }
        else if (sPath.contains("content.queryInvoices.invoices")) {
            type = InvoiceHeader.class;
        }
        else if (sPath.contains("content.queryInvoices.invoices.thirdSubjects")) {
            type = ThirdSubject.class;
        }
        else if (sPath.contains("invoices")) {
            type = InvoiceStatusModel.class;
        }
        else if (sPath.contains("content.invoiceElements")) {
            type = ResponseMessageInvoice.class;
        }
        else if (sPath.contains("invoiceList")) {
            type = BatchInvoiceData.class;
        }
        else if (sPath.contains("invoiceStatusList")) {
            type = InvoiceStatus.class;
        }
        else if (sPath.contains("packagePartSignatureList")) {
            type = BatchInitModel.PackagePartSignature.class;
        }
        else if (sPath.contains("headerEntryList")) {
            type = BatchInitModel.HeaderEntry.class;
        }
        else if (sPath.contains("usage")){// usage bez index tzn.że  nie tablica tylko List<>,Lista typów : Offline, Offsetting, Token
            type = String.class;
        }
        else if (element.toString().contains("certificate")&&element.toString().contains("validFrom")&&element.toString().contains("validTo")&&element.toString().contains("usage")){
            type = PublicKeyCertificate.class;
        }else {
            // Anything else yields an empty list, while the array is still consumed.
            return list;
        }
        return deserializeArrayList(type, element);
    }

    @Override
    public void write(JsonWriter jsonWriter, List objects) {

        // brak konwersji w drugą stronę
    }

}
