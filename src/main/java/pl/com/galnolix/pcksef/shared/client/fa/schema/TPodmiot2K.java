package pl.com.galnolix.pcksef.shared.client.fa.schema;

import b2.c_2;

/**
 * Wraps TPodmiot2 with an address and IDNabywcy. None of these fields are required by this class.
 */
public class TPodmiot2K {

    @c_2("Adres")
    protected TAdres adres;
    @c_2("DaneIdentyfikacyjne")
    protected TPodmiot2 daneIdentyfikacyjne;
    @c_2("IDNabywcy")
    protected String idNabywcy;

    public TAdres getAdres() {
        return adres;
    }

    public TPodmiot2 getDaneIdentyfikacyjne() {
        return daneIdentyfikacyjne;
    }

    public String getIDNabywcy() {
        return idNabywcy;
    }

    public void setAdres(TAdres value) {
        this.adres = value;
    }

    public void setDaneIdentyfikacyjne(TPodmiot2 value) {
        this.daneIdentyfikacyjne = value;
    }

    public void setIDNabywcy(String value) {
        this.idNabywcy = value;
    }

}
