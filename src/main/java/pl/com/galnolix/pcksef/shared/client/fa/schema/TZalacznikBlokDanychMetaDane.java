/*
 * Gson-mapped pair of two strings stored under the keys ZKlucz and ZWartosc; the setters assign
 * values as given, and either field left null is omitted by Gson's defaults.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TZalacznikBlokDanychMetaDane {

    @SerializedName("ZKlucz")
    protected String zKlucz;
    @SerializedName("ZWartosc")
    protected String zWartosc;

    public String getZKlucz() {
        return zKlucz;
    }

    public String getZWartosc() {
        return zWartosc;
    }

    public void setZKlucz(String value) {
        this.zKlucz = value;
    }

    public void setZWartosc(String value) {
        this.zWartosc = value;
    }

}
