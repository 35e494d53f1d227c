/*
 * Gson-mapped wrapper around the list Akapit, created empty by the getter on the first call and
 * then shared with every caller.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TZalacznikBlokDanychTekst {

    @SerializedName("Akapit")
    protected ArrayList akapit;

    public ArrayList getAkapit() {
        if (akapit == null) {
            akapit = new ArrayList();
        }
        return this.akapit;
    }

}
