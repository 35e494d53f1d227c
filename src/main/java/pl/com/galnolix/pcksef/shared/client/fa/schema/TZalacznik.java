/*
 * Gson-mapped wrapper around one list under the key BlokDanych, created empty by the getter on
 * first call; callers add entries to the list it returns.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznik {

    @SerializedName("BlokDanych")
    protected ArrayList blokDanych;

    public ArrayList getBlokDanych() {
        if (blokDanych == null) {
            blokDanych = new ArrayList();
        }
        return this.blokDanych;
    }

}
