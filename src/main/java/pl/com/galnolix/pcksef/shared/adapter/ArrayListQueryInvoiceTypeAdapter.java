/*
 * Deserialises arrays in invoice-query JSON into lists by running ordered substring tests on the
 * reader path to pick the element class, then converting each item through the shared Utils
 * helper. Unmatched paths give an empty list, and writing emits nothing.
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
import pl.com.galnolix.pcksef.shared.ksef.model.query.InvoiceHeader;
import pl.com.galnolix.pcksef.shared.ksef.model.query.SubjectsOther;
import pl.com.galnolix.pcksef.shared.ksef.model.query.ThirdSubject;

/**
 * Adapter JSON dla list; typ elementów wybierany na podstawie ścieżki w dokumencie
 */

public class ArrayListQueryInvoiceTypeAdapter extends TypeAdapter<List>{


    /**
     * Each item is converted from its own JSON text, with ArrayList.class and a new adapter of
     * this class passed along.
     */
    private ArrayList deserializeArrayList(Class type, JsonElement element) {

        ArrayList list = new ArrayList();

        JsonArray jsonObjects = element.getAsJsonArray();
        for (JsonElement json : jsonObjects) {

            list.add(Utils.convertJsonStringToObject(type, json.toString(), ArrayList.class, new ArrayListQueryInvoiceTypeAdapter()));
        }
        return list;
    }

    /**
     * Konwersja JSON z listą obiektów na klasę listy Java
     */
    @Override
    public List read(JsonReader jsonReader) {
        // This initial InvoiceHeader value is always replaced or bypassed, since every branch
        // either sets type or returns.
        Class type = InvoiceHeader.class;
        String sPath = jsonReader.getPath();

        JsonElement element = JsonParser.parseReader(jsonReader);

        ArrayList list = new ArrayList();

        if (sPath.contains("invoiceHeaderList")) {
            type = InvoiceHeader.class;
        } else if (sPath.contains("subjectsOtherList")) {
            type = SubjectsOther.class;
        }  else if (sPath.contains("invoiceCriteria.queryCriteria.currencyCodes") || sPath.contains("invoiceCriteria.queryCriteria.invoiceTypes") ||
                    sPath.contains("queryCriteria.currencyCodes") || sPath.contains("queryCriteria.invoiceTypes")) {// List<String>
            // Currency codes and invoice types are string arrays and are returned directly. The
            // shorter queryCriteria patterns also match paths that are not nested under
            // invoiceCriteria.
            return deserializeArrayList(String.class, element);
        }
        else if (sPath.contains("invoices")) {
            type = InvoiceHeader.class;
        }
        else if (sPath.contains("thirdSubjects")) {
            type = ThirdSubject.class;
        }
        else {
            return list;
        }
        return deserializeArrayList(type, element);
    }

    /**
     * Writes nothing; this adapter is only used for reading.
     */
    @Override
    public void write(JsonWriter jsonWriter, List objects) {

    }

}
