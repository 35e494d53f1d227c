/*
 * Holds one invoice as a tree of Gson-mapped objects: each field is written under the key in its
 * SerializedName annotation, and nested parts are separate T-prefixed classes that ObjectFactory
 * can create. Callers fill it through setters, except podmiot3, whose list is filled through its
 * getter.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Root invoice object. Each field maps to the child element named in its SerializedName annotation.
 * Fields that were never set stay null.
 */
@SuppressWarnings({ "all" })
public class Faktura {
    @SerializedName("Naglowek")
    protected TNaglowek naglowek;

    @SerializedName("Podmiot1")
    protected TFakturaPodmiot1 podmiot1;

    @SerializedName("Podmiot2")
    protected TFakturaPodmiot2 podmiot2;

    // Raw ArrayList, so the element type is not checked; there is no setter, so the field is set
    // only by Gson's reflective deserialization or by lazy creation in getPodmiot3.
    @SerializedName("Podmiot3")
    @SuppressWarnings("all")
    protected ArrayList podmiot3;

    @SerializedName("PodmiotUpowazniony")
    protected TPodmiotUpowazniony podmiotUpowazniony;

    @SerializedName("Fa")
    protected TFa fa;

    @SerializedName("Stopka")
    protected TStopka stopka;

    @SerializedName("Zalacznik")
    protected TZalacznik zalacznik;

    // Leaves every field null.
    public Faktura() {
        super();
    }

    public TFa getFa() {
        return fa;
    }

    public TNaglowek getNaglowek() {
        return naglowek;
    }

    public TFakturaPodmiot1 getPodmiot1() {
        return podmiot1;
    }

    public TFakturaPodmiot2 getPodmiot2() {
        return podmiot2;
    }

    @SuppressWarnings({ "all" })
    public ArrayList getPodmiot3() {
        // The list is created on the first read and stored, so later calls return the same list
        // and items added to it stay in the invoice.
        if (podmiot3 == null) {
            podmiot3 = new ArrayList();
        }
        return podmiot3;
    }

    public TPodmiotUpowazniony getPodmiotUpowazniony() {
        return podmiotUpowazniony;
    }

    public TStopka getStopka() {
        return stopka;
    }

    public TZalacznik getZalacznik() {
        return zalacznik;
    }

    public void setFa(TFa value) {
        this.fa = value;
    }

    public void setNaglowek(TNaglowek value) {
        this.naglowek = value;
    }

    public void setPodmiot1(TFakturaPodmiot1 value) {
        this.podmiot1 = value;
    }

    public void setPodmiot2(TFakturaPodmiot2 value) {
        this.podmiot2 = value;
    }

    public void setPodmiotUpowazniony(TPodmiotUpowazniony value) {
        this.podmiotUpowazniony = value;
    }

    public void setStopka(TStopka value) {
        this.stopka = value;
    }

    public void setZalacznik(TZalacznik value) {
        this.zalacznik = value;
    }
}
