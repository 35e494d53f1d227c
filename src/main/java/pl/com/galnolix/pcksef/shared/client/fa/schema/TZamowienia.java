/*
 * Gson-mapped holder of a calendar value and a string under the keys DataZamowienia and
 * NrZamowienia; both start null, the setters store values as given, and nothing here checks format
 * or emptiness.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TZamowienia {

    @SerializedName("DataZamowienia")
    protected XMLGregorianCalendar dataZamowienia;
    @SerializedName("NrZamowienia")
    protected String nrZamowienia;

    public XMLGregorianCalendar getDataZamowienia() {
        return dataZamowienia;
    }

    public String getNrZamowienia() {
        return nrZamowienia;
    }

    public void setDataZamowienia(XMLGregorianCalendar value) {
        this.dataZamowienia = value;
    }

    public void setNrZamowienia(String value) {
        this.nrZamowienia = value;
    }

}
