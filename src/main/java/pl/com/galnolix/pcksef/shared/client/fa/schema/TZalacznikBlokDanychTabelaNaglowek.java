/*
 * Gson-mapped wrapper whose only content is the list Kol, created empty on the first getter call
 * for callers to fill.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanychTabelaNaglowek {

    @SerializedName("Kol")
    protected ArrayList kol;

    public ArrayList getKol() {
        if (kol == null) {
            kol = new ArrayList();
        }
        return this.kol;
    }

}
