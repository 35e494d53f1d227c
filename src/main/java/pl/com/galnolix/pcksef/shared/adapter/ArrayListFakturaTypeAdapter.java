/*
 * Deserialises JSON arrays inside an invoice document into Java lists whose element class is
 * picked from the reader's path. read records the path and parses the whole array into a tree. It
 * then walks an ordered chain of substring tests to choose an element class and hands each element
 * to deserializeArrayList, which converts elements one at a time through the shared Utils helper.
 * Paths matching no rule yield an empty list, and writing is not supported.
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
import pl.com.galnolix.pcksef.shared.client.fa.schema.TAdres;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TDaneFaKorygowanej;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TDaneKontaktowe;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TDaneKontaktowePU;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFaWiersz;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFakturaPodmiot3;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TFakturaZaliczkowa;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TInformacje;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TKluczWartosc;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TNowySrodekTransportu;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TObciazenia;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TOdliczenia;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TPodmiot2K;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TRachunekBankowy;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TRejestry;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TTerminPlatnosci;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TTransport;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TUmowy;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZalacznikBlokDanychMetaDane;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZalacznikBlokDanychTabelaMetaDane;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZalacznikBlokDanychTabelaNaglowekKol;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZalacznikBlokDanychTabelaWiersz;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZaliczkaCzesciowa;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZamowienia;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZamowienieWiersz;
import pl.com.galnolix.pcksef.shared.client.fa.schema.TZaplataCzesciowa;
import pl.com.galnolix.pcksef.shared.client.request.BatchInvoiceData;

/**
 * Adapter JSON dla list; typ elementów wybierany na podstawie ścieżki w dokumencie
 */

public class ArrayListFakturaTypeAdapter extends TypeAdapter<List>{


    /**
     * Builds a new ArrayList by turning each array item back into its JSON text and converting it
     * separately with Utils.convertJsonStringToObject, which also receives ArrayList.class and a
     * new adapter of this class. getAsJsonArray throws IllegalStateException if the element is not
     * an array, for example a single object or a JSON null.
     */
    private ArrayList deserializeArrayList(Class type, JsonElement element) {

        ArrayList list = new ArrayList();

        JsonArray jsonObjects = element.getAsJsonArray();
        for (JsonElement json : jsonObjects) {

            list.add(Utils.convertJsonStringToObject(type, json.toString(), ArrayList.class, new ArrayListFakturaTypeAdapter()));
        }
        return list;
    }

    /**
     * Konwersja JSON z listą obiektów na klasę listy Java
     */
    @Override
    public List read(JsonReader jsonReader) {
        Class type = null;
        // The path must be taken before parsing, because parseReader consumes the whole array and
        // moves the reader past it. For a top-level invoice field it looks like
        // $.Faktura.Fa.FaWiersz, which is why the tests below use contains rather than equality.
        String sPath = jsonReader.getPath();

        // The array is consumed here even when no rule matches, so the surrounding read stays in
        // step with the input.
        JsonElement element = JsonParser.parseReader(jsonReader);

        ArrayList list = new ArrayList();

        // Tests run top to bottom and the first substring found in the path decides the class. A
        // longer path also contains its shorter prefixes, so a new rule for a nested path must sit
        // above any rule whose pattern it contains. Example: $.Faktura.Fa.FaWiersz fails the WZ,
        // Podmiot3 and DaneKontaktowe tests and then matches Faktura.Fa.FaWiersz, so each item
        // becomes a TFaWiersz.
        if (sPath.contains("Faktura.Fa.WZ")) {
            type = String.class;
        } else if (sPath.contains("Faktura.Podmiot3")) {
            type = TFakturaPodmiot3.class;
        } else if (sPath.contains("Faktura.Podmiot1.DaneKontaktowe")||sPath.contains("Faktura.Podmiot2.DaneKontaktowe")||sPath.contains("Faktura.Podmiot3.DaneKontaktowe")
            ||(sPath.contains("DaneKontaktowe") && !sPath.contains("Faktura.PodmiotUpowazniony.DaneKontaktowe"))) { // podmioty mają pełny opis Faktura.Podmiot2.DaneKontaktowe;Faktura.Podmiot3.DaneKontaktowe po Faktura.Podmiot3.DaneKontaktowe nie rozpoznawane
            // Besides the three named subjects, any other path containing DaneKontaktowe that
            // reaches this test lands here, except the PodmiotUpowazniony one, which is left for
            // the TDaneKontaktowePU rule further down.
            type = TDaneKontaktowe.class;
        } else if (sPath.contains("Faktura.Fa.FaWiersz")) {
            type = TFaWiersz.class;
        } else if (sPath.contains("Faktura.Fa.Platnosc.RachunekBankowy")) {
            type = TRachunekBankowy.class;
        } else if (sPath.contains("Faktura.Stopka.Rejestry")) {
            type = TRejestry.class;
        } else if (sPath.contains("Faktura.Fa.Platnosc.ZaplataCzesciowa")) {
            type = TZaplataCzesciowa.class;
        } else if (sPath.contains("Faktura.Fa.Platnosc.TerminPlatnosci")) {
            type = TTerminPlatnosci.class;
        } else if (sPath.contains("Faktura.Fa.DaneFaKorygowanej")) {
            type = TDaneFaKorygowanej.class;
        } else if (sPath.contains("Faktura.Fa.Podmiot2K")) {
            type = TPodmiot2K.class;
        } else if (sPath.contains("Faktura.Fa.ZaliczkaCzesciowa")) {
            type = TZaliczkaCzesciowa.class;
        } else if (sPath.contains("Faktura.Fa.DodatkowyOpis")) {
            type = TKluczWartosc.class;
        }// elementy sekwencji
        else if (sPath.contains("Faktura.Fa.FakturaZaliczkowa")) {
            type = TFakturaZaliczkowa.class;
        }  else if (sPath.contains("Faktura.Fa.Adnotacje.NoweSrodkiTransportu.NowySrodekTransportu")) {
            type = TNowySrodekTransportu.class;
        }
        else if (sPath.contains("Faktura.Fa.Rozliczenie.Obciazenia")) {
            type = TObciazenia.class;
        }
        else if (sPath.contains("Faktura.Fa.Rozliczenie.Odliczenia")) {
            type = TOdliczenia.class;
        }
        else if (sPath.contains("Faktura.Fa.WarunkiTransakcji.Umowy")) {
            type = TUmowy.class;
        }
        else if (sPath.contains("Faktura.Fa.WarunkiTransakcji.Zamowienia")) {
            type = TZamowienia.class;
        }
        else if (sPath.contains("Faktura.Fa.WarunkiTransakcji.Transport")) {
            type = TTransport.class;
        }
        else if (sPath.contains("Faktura.Fa.WarunkiTransakcji.NrPartiiTowaru")) {
            // Plain string arrays are converted straight away with String.class and returned,
            // bypassing the shared call at the end.
            list = deserializeArrayList(String.class, element);
            return list;
        }
        else if (sPath.contains("Faktura.Fa.WarunkiTransakcji.Transport.WysylkaPrzez")) {
            type = TAdres.class;
        }
        else if (sPath.contains("Faktura.Fa.Zamowienie.ZamowienieWiersz")) {
            type = TZamowienieWiersz.class;
        }  else if (sPath.contains("Faktura.PodmiotUpowazniony.DaneKontaktowe")) {
            type = TDaneKontaktowePU.class;
        } else if (sPath.contains("Faktura.Stopka.Informacje")) {
            type = TInformacje.class;
        }else if (sPath.contains("Faktura.Zalacznik.BlokDanych.MetaDane")) {
            type = TZalacznikBlokDanychMetaDane.class;
        }
        else if (sPath.contains("Faktura.Zalacznik.BlokDanych.Tekst.Akapit")) {
            list = deserializeArrayList(String.class, element);
            return list;
        }
        else if (sPath.contains("Faktura.Zalacznik.BlokDanych.Tabela.TMetaDane")) {
            type = TZalacznikBlokDanychTabelaMetaDane.class;
        }
        else if (sPath.contains("Faktura.Zalacznik.BlokDanych.Tabela.TNaglowek.Kol")) {
            type = TZalacznikBlokDanychTabelaNaglowekKol.class;
        }
        else if (sPath.contains("Faktura.Zalacznik.BlokDanych.Tabela.Wiersz")) {
            type = TZalacznikBlokDanychTabelaWiersz.class;
        }
        else if (sPath.contains("Faktura.Zalacznik.BlokDanych.Tabela.Wiersz.WKom") || sPath.contains("Faktura.Zalacznik.BlokDanych.Tabela.Suma.SKom")) {
            list = deserializeArrayList(String.class, element);
            return list;
        }
        else if (sPath.contains("invoices")) {
            type = BatchInvoiceData.class;
        } else {
            // Unrecognised paths give an empty list, and the parsed array content is dropped.
            return list;
        }
        // Every branch that sets a class reaches this single conversion, and type is never null
        // here because the else branch returns first.
        return deserializeArrayList(type, element);
    }

    @Override
    public void write(JsonWriter jsonWriter, List objects) {

        // brak konwersji w drugą stronę
    }

}
