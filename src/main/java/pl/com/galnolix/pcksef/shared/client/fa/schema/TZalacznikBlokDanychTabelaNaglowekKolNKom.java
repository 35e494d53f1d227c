/*
 * Wraps one heading string, which Gson maps to the JSON key value; the setter stores it without
 * any check.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

/**
 * Column heading text of an attachment table.
 */
public class TZalacznikBlokDanychTabelaNaglowekKolNKom {

    @SerializedName("value")
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
