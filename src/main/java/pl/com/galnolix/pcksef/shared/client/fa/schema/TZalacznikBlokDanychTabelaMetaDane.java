/*
 * Gson-mapped pair of two strings stored under the keys TKlucz and TWartosc; the setters assign
 * values as given, and either field left null is omitted by Gson's defaults.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TZalacznikBlokDanychTabelaMetaDane {

    @SerializedName("TKlucz")
    protected String tKlucz;
    @SerializedName("TWartosc")
    protected String tWartosc;

    public String getTKlucz() {
        return tKlucz;
    }

    public String getTWartosc() {
        return tWartosc;
    }

    public void setTKlucz(String value) {
        this.tKlucz = value;
    }

    public void setTWartosc(String value) {
        this.tWartosc = value;
    }

}
