/*
 * Holds the form code enum and two strings whose getters return fixed defaults while the fields
 * are null; unlike its neighbours it carries no @SerializedName annotations.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

public class TNaglowekKodFormularza {

    protected String kodSystemowy;
    protected TKodFormularza value;
    protected String wersjaSchemy;

    public TNaglowekKodFormularza() {
    }
    
    public String getKodSystemowy() {
        // The default is only returned, never stored, so Gson, which reads the field itself,
        // writes nothing for an unset value.
        if (kodSystemowy == null) {
            return "FA (3)";
        } else {
            return kodSystemowy;
        }
    }

    public TKodFormularza getValue() {
        return value;
    }

    public String getWersjaSchemy() {
        if (wersjaSchemy == null) {
            return "1-0E";
        } else {
            return wersjaSchemy;
        }
    }

    public void setKodSystemowy(String value) {
        this.kodSystemowy = value;
    }

    public void setValue(TKodFormularza value) {
        this.value = value;
    }

    public void setWersjaSchemy(String value) {
        this.wersjaSchemy = value;
    }

}
