/*
 * Gson-mapped node with two lists, MetaDane and Tabela, plus the single fields Tekst and
 * ZNaglowek. The lists have no setters, so callers add to what the getters return. A list that is
 * never fetched stays null and, under Gson's default settings, is dropped from the output, whereas
 * a fetched but empty list is written as an empty array.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanych {

    @SerializedName("MetaDane")
    protected ArrayList metaDane;
    @SerializedName("Tabela")
    protected ArrayList tabela;
    @SerializedName("Tekst")
    protected TZalacznikBlokDanychTekst tekst;
    @SerializedName("ZNaglowek")
    protected String zNaglowek;

    public ArrayList getMetaDane() {
        if (metaDane == null) {
            metaDane = new ArrayList();
        }
        return this.metaDane;
    }

    public ArrayList getTabela() {
        if (tabela == null) {
            tabela = new ArrayList();
        }
        return this.tabela;
    }

    public TZalacznikBlokDanychTekst getTekst() {
        return tekst;
    }

    public String getZNaglowek() {
        return zNaglowek;
    }

    public void setTekst(TZalacznikBlokDanychTekst value) {
        this.tekst = value;
    }

    public void setZNaglowek(String value) {
        this.zNaglowek = value;
    }

}
