/*
 * Gson-mapped pair of a TZalacznikBlokDanychTabelaNaglowekKolNKom object and a string Typ, under
 * the keys NKom and Typ; the object is held by reference, so later changes made to it show up
 * here.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TZalacznikBlokDanychTabelaNaglowekKol {

    @SerializedName("NKom")
    protected TZalacznikBlokDanychTabelaNaglowekKolNKom nKom;
    @SerializedName("Typ")
    protected String typ;

    public TZalacznikBlokDanychTabelaNaglowekKolNKom getNKom() {
        return nKom;
    }

    public String getTyp() {
        return typ;
    }

    public void setNKom(TZalacznikBlokDanychTabelaNaglowekKolNKom value) {
        this.nKom = value;
    }

    public void setTyp(String value) {
        this.typ = value;
    }

}
