/*
 * Holds two XMLGregorianCalendar values under the Gson keys P_6_Od and P_6_Do.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import javax.xml.datatype.XMLGregorianCalendar;

public class TOkresFa {

    /**
     * The two dates are set independently; nothing checks their order or that both are present,
     * and each setter keeps the caller's calendar object rather than a copy.
     */
    @SerializedName(value = "P_6_Do")
    protected XMLGregorianCalendar p_6_Do;

    @SerializedName(value = "P_6_Od")
    protected XMLGregorianCalendar p_6_Od;
    
    public TOkresFa() {
    }

    public XMLGregorianCalendar getP_6_Do() {
        return p_6_Do;
    }

    public XMLGregorianCalendar getP_6_Od() {
        return p_6_Od;
    }

    public void setP_6_Do(XMLGregorianCalendar value) {
        this.p_6_Do = value;
    }

    public void setP_6_Od(XMLGregorianCalendar value) {
        this.p_6_Od = value;
    }

}
