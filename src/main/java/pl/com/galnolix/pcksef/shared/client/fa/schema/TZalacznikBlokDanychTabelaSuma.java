/*
 * Gson-mapped wrapper around the single list SKom, created empty on the first getter call and then
 * filled by callers.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanychTabelaSuma {

    @SerializedName("SKom")
    protected ArrayList sKom;

    public ArrayList getSKom() {
        if (sKom == null) {
            sKom = new ArrayList();
        }
        return this.sKom;
    }

}
