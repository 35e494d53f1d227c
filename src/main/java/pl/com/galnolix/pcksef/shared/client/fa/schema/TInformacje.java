/*
 * Wraps a single string that Gson maps to the JSON key StopkaFaktury; it is null until set and
 * stored without length or content checks.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TInformacje {

    @SerializedName(value = "StopkaFaktury")
    protected String stopkaFaktury;

    public TInformacje() {
    }
    
    public String getStopkaFaktury() {
        return stopkaFaktury;
    }

    public void setStopkaFaktury(String value) {
        this.stopkaFaktury = value;
    }

}
