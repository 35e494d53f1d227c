/*
 * Plain Gson-mapped holder of a calendar value and a string, read and written under the JSON keys
 * DataUmowy and NrUmowy; both start null and the setters store values exactly as given.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TUmowy {

    @SerializedName("DataUmowy")
    protected XMLGregorianCalendar dataUmowy;
    @SerializedName("NrUmowy")
    protected String nrUmowy;

    public XMLGregorianCalendar getDataUmowy() {
        return dataUmowy;
    }

    public String getNrUmowy() {
        return nrUmowy;
    }

    public void setDataUmowy(XMLGregorianCalendar value) {
        this.dataUmowy = value;
    }

    public void setNrUmowy(String value) {
        this.nrUmowy = value;
    }

}
