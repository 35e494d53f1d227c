/*
 * Gson-mapped node holding a string Opis, the single objects Suma and TNaglowek, and two lists,
 * TMetaDane and Wiersz. The single objects are replaced through setters. The lists can be reached
 * only through getters, which create an empty list on the first call and then keep returning that
 * same instance, so anything added through one reference is seen by every later caller. The Java
 * field names differ from the keys in case, so renaming a field must keep its annotation string or
 * the JSON key changes.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanychTabela {

    @SerializedName("Opis")
    protected String opis;
    @SerializedName("Suma")
    protected TZalacznikBlokDanychTabelaSuma suma;
    @SerializedName("TMetaDane")
    protected ArrayList tMetaDane;
    @SerializedName("TNaglowek")
    protected TZalacznikBlokDanychTabelaNaglowek tNaglowek;
    @SerializedName("Wiersz")
    protected ArrayList wiersz;

    public String getOpis() {
        return opis;
    }

    public TZalacznikBlokDanychTabelaSuma getSuma() {
        return suma;
    }

    public ArrayList getTMetaDane() {
        if (tMetaDane == null) {
            tMetaDane = new ArrayList();
        }
        return this.tMetaDane;
    }

    public TZalacznikBlokDanychTabelaNaglowek getTNaglowek() {
        return tNaglowek;
    }

    public ArrayList getWiersz() {
        if (wiersz == null) {
            wiersz = new ArrayList();
        }
        return this.wiersz;
    }

    public void setOpis(String value) {
        this.opis = value;
    }

    public void setSuma(TZalacznikBlokDanychTabelaSuma value) {
        this.suma = value;
    }

    public void setTNaglowek(TZalacznikBlokDanychTabelaNaglowek value) {
        this.tNaglowek = value;
    }

}
