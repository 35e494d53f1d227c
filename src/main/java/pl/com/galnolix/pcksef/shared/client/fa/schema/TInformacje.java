package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Wraps the single StopkaFaktury text; null means the value was never set.
 */
public class TInformacje {

    @c_2(value = "StopkaFaktury")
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
