/*
 * Gson-mapped wrapper around the single list WKom; the getter creates it on first use, so callers
 * can add to it directly.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanychTabelaWiersz {

    @SerializedName("WKom")
    protected ArrayList wKom;

    public ArrayList getWKom() {
        if (wKom == null) {
            wKom = new ArrayList();
        }
        return this.wKom;
    }

}
