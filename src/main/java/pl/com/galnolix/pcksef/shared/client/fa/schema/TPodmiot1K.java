package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Groups address, identification data and the tax prefix. Each may be null until set.
 */
public class TPodmiot1K {

    @c_2("Adres")
    protected TAdres adres;
    @c_2("DaneIdentyfikacyjne")
    protected TPodmiot1 daneIdentyfikacyjne;
    @c_2("PrefiksPodatnika")
    protected TKodyKrajowUE prefiksPodatnika;

    public TAdres getAdres() {
        return adres;
    }

    public TPodmiot1 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    public TKodyKrajowUE getPrefiksPodatnika() {
        return prefiksPodatnika;
    }

    public void setAdres(TAdres value) {
        this.adres = value;
    }

    public void setDaneIdentyfikacyjne(TPodmiot1 value) {
        this.daneIdentyfikacyjne = value;
    }

    public void setPrefiksPodatnika(TKodyKrajowUE value) {
        this.prefiksPodatnika = value;
    }

}
