/*
 * Holds the D5 message as 23 string fields plus the inherited token and type. The String
 * constructor takes a caller-supplied token and starts every field empty, after which the setters
 * fill them; the list constructor instead reads them from indices 2 to 24. buildValues writes the
 * header and then the 23 values in the same order the list constructor reads them, so both paths
 * yield the same layout. toString reports every field through the getters.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import java.util.List;

/**
 * Every field is a String and none is parsed or range-checked here, so counts, pixel sizes and
 * yes/no flags travel exactly as given, empty strings included.
 */
public class FrobDataD5 extends TerminalPacket
{
    /*
     * Długość wiersza w trybie normalnym (liczba znaków)
     */
    private String cpl;
    /*
     * Długość wiersza w trybie szeroki 2x (liczba znaków)
     */
    private String cpl2x;
    /*
     * Długość wiersza w trybie szeroki 4x (liczba znaków)
     */
    private String cpl4x;
    /*
     * Uproszczona informacja o szerokości pisma dla drukarki
     */
    private String cplN;
    /*
     * Czy drukarka obsługuje wysokość pisma 2x
     */
    private String h2;
    /*
     * Czy drukarka obsługuje wysokość pisma 4x
     */
    private String h4;
    /*
     * Czy drukarka obsługuje wydruk w negatywie
     */
    private String negatyw;
    /*
     * Długość kodu kreskowego
     */
    private String dlugoscKoduKreskowego;
    /*
     * Długość kodu QR
     */
    private String dlugoscKoduQR;
    /*
     * Liczba grafik dostępnych w terminalu
     */
    private String iloscGrafik;
    /*
     * Szerokość grafiki w pikselach
     */
    private String szerokoscGrafiki;
    /*
     * Wysokość grafiki w pikselach
     */
    private String wysokoscGrafiki;
    /*
     * Współczynnik proporcji pikseli
     */
    private String wspolczynnikProporcji;
    /*
     * Wielkość bufora wydruku
     */
    private String wielkoscBuforaWydruku;
    /**
     * dlc and dcpl sit between wielkoscBuforaWydruku and opisyKlawiszy in the field order, at list
     * indices 16 and 17.
     */
    private String dlc;
    private String dcpl;
    /*
     * Dane o funkcji przypisanej do klawiszy.
     */
    private String opisyKlawiszy;
    /*
     * Topologia wewnętrznej komunikacji
     */
    private String topologiaEFT;
    /*
     * Czy czytnik zbliżeniowy jest obecny
     */
    private String czytnikNFC;
    /*
     * Czy czytnik chipowy jest obecny
     */
    private String czytnikCCR;
    /*
     * Czy czytnik magnetyczny jest obecny
     */
    private String czytnikMCR;
    /*
     * Czy czytnik kodów kreskowych jest obecny
     */
    private String czytnikKodowKreskowych;
    /**
     * This is the last field, read from index 24 and written last by buildValues.
     */
    private String dodatkoweAtrybuty;

    /**
     * The argument fills the constructor slot that other packets fill with
     * TerminalProtocol.generateToken(), so the caller chooses the token. All 23 fields start as
     * empty strings, so a packet built before any setter call writes 23 empty values rather than
     * nulls.
     */
    public FrobDataD5(String s)
    {
        super(s, MessageType.D5);
        cpl = "";
        cpl2x = "";
        cpl4x = "";
        cplN = "";
        h2 = "";
        h4 = "";
        negatyw = "";
        dlugoscKoduKreskowego = "";
        dlugoscKoduQR = "";
        iloscGrafik = "";
        szerokoscGrafiki = "";
        wysokoscGrafiki = "";
        wspolczynnikProporcji = "";
        wielkoscBuforaWydruku = "";
        dlc = "";
        dcpl = "";
        opisyKlawiszy = "";
        topologiaEFT = "";
        czytnikNFC = "";
        czytnikCCR = "";
        czytnikMCR = "";
        czytnikKodowKreskowych = "";
        dodatkoweAtrybuty = "";
    }

    /**
     * Indices run consecutively from 2, for example cpl at 2, cpl2x at 3, wysokoscGrafiki at 13,
     * dlc at 16 and dodatkoweAtrybuty at 24, which gives 23 fields. Indices 0 and 1 are not read
     * here.
     */
    public FrobDataD5(List<String> list)
    {
        super(list);
        cpl = readValue(2);
        cpl2x = readValue(3);
        cpl4x = readValue(4);
        cplN = readValue(5);
        h2 = readValue(6);
        h4 = readValue(7);
        negatyw = readValue(8);
        dlugoscKoduKreskowego = readValue(9);
        dlugoscKoduQR = readValue(10);
        iloscGrafik = readValue(11);
        szerokoscGrafiki = readValue(12);
        wysokoscGrafiki = readValue(13);
        wspolczynnikProporcji = readValue(14);
        wielkoscBuforaWydruku = readValue(15);
        dlc = readValue(16);
        dcpl = readValue(17);
        opisyKlawiszy = readValue(18);
        topologiaEFT = readValue(19);
        czytnikNFC = readValue(20);
        czytnikCCR = readValue(21);
        czytnikMCR = readValue(22);
        czytnikKodowKreskowych = readValue(23);
        dodatkoweAtrybuty = readValue(24);
    }

    /**
     * Getters whose names end in 2 are plain field reads, and the 2 is only part of the name. For
     * example, getH22 returns h2 and getH42 returns h4.
     */
    public String getTopologiaEFT2()
    {
        return topologiaEFT;
    }
    public String getWielkoscBuforaWydruku2()
    {
        return wielkoscBuforaWydruku;
    }
    public String getWspolczynnikProporcji2()
    {
        return wspolczynnikProporcji;
    }
    public String getWysokoscGrafiki2()
    {
        return wysokoscGrafiki;
    }
    /**
     * Each setter stores its value as given, null included, with no validation. Every one of the
     * 23 fields has a matching setter.
     */
    public void setCpl(String cpl)
    {
        this.cpl = cpl;
    }
    public void setCpl2x(String cpl2x)
    {
        this.cpl2x = cpl2x;
    }
    public void setCpl4x(String cpl4x)
    {
        this.cpl4x = cpl4x;
    }
    public void setCplN(String cplN)
    {
        this.cplN = cplN;
    }
    public void setCzytnikCCR(String czytnikCCR)
    {
        this.czytnikCCR = czytnikCCR;
    }
    public void setCzytnikKodowKreskowych(String czytnikKodowKreskowych)
    {
        this.czytnikKodowKreskowych = czytnikKodowKreskowych;
    }
    public void setCzytnikMCR(String czytnikMCR)
    {
        this.czytnikMCR = czytnikMCR;
    }
    public void setCzytnikNFC(String czytnikNFC)
    {
        this.czytnikNFC = czytnikNFC;
    }
    public void setDcpl(String dcpl)
    {
        this.dcpl = dcpl;
    }
    public void setDlc(String dlc)
    {
        this.dlc = dlc;
    }
    public void setDlugoscKoduKreskowego(String dlugoscKoduKreskowego)
    {
        this.dlugoscKoduKreskowego = dlugoscKoduKreskowego;
    }
    public void setDlugoscKoduQR(String dlugoscKoduQR)
    {
        this.dlugoscKoduQR = dlugoscKoduQR;
    }
    public void setDodatkoweAtrybuty(String dodatkoweAtrybuty)
    {
        this.dodatkoweAtrybuty = dodatkoweAtrybuty;
    }
    public void setH2(String h2)
    {
        this.h2 = h2;
    }
    public void setH4(String h4)
    {
        this.h4 = h4;
    }
    public void setIloscGrafik(String iloscGrafik)
    {
        this.iloscGrafik = iloscGrafik;
    }
    public void setNegatyw(String negatyw)
    {
        this.negatyw = negatyw;
    }
    public void setOpisyKlawiszy(String opisyKlawiszy)
    {
        this.opisyKlawiszy = opisyKlawiszy;
    }
    public void setSzerokoscGrafiki(String szerokoscGrafiki)
    {
        this.szerokoscGrafiki = szerokoscGrafiki;
    }
    public void setTopologiaEFT(String topologiaEFT)
    {
        this.topologiaEFT = topologiaEFT;
    }
    public void setWielkoscBuforaWydruku(String wielkoscBuforaWydruku)
    {
        this.wielkoscBuforaWydruku = wielkoscBuforaWydruku;
    }
    public void setWspolczynnikProporcji(String wspolczynnikProporcji)
    {
        this.wspolczynnikProporcji = wspolczynnikProporcji;
    }
    public void setWysokoscGrafiki(String wysokoscGrafiki)
    {
        this.wysokoscGrafiki = wysokoscGrafiki;
    }

    /**
     * This order is the field order and mirrors the readValue indices in the list constructor: the
     * n-th addValue after writeHeader corresponds to index n+1. For example, the 1st (cpl) maps to
     * 2 and the 23rd (dodatkoweAtrybuty) maps to 24. Inserting a field means shifting both places
     * together.
     */
    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(cpl);
        addValue(cpl2x);
        addValue(cpl4x);
        addValue(cplN);
        addValue(h2);
        addValue(h4);
        addValue(negatyw);
        addValue(dlugoscKoduKreskowego);
        addValue(dlugoscKoduQR);
        addValue(iloscGrafik);
        addValue(szerokoscGrafiki);
        addValue(wysokoscGrafiki);
        addValue(wspolczynnikProporcji);
        addValue(wielkoscBuforaWydruku);
        addValue(dlc);
        addValue(dcpl);
        addValue(opisyKlawiszy);
        addValue(topologiaEFT);
        addValue(czytnikNFC);
        addValue(czytnikCCR);
        addValue(czytnikMCR);
        addValue(czytnikKodowKreskowych);
        addValue(dodatkoweAtrybuty);
    }
    public String getH22()
    {
        return h2;
    }
    public String getH42()
    {
        return h4;
    }
    public String getIloscGrafik2()
    {
        return iloscGrafik;
    }
    public String getNegatyw2()
    {
        return negatyw;
    }
    public String getOpisyKlawiszy2()
    {
        return opisyKlawiszy;
    }
    public String getSzerokoscGrafiki2()
    {
        return szerokoscGrafiki;
    }
    public String getCpl()
    {
        return cpl;
    }
    public String getCpl2x()
    {
        return cpl2x;
    }
    public String getCpl4x()
    {
        return cpl4x;
    }
    public String getCplN()
    {
        return cplN;
    }
    public String getCzytnikCCR2()
    {
        return czytnikCCR;
    }
    public String getCzytnikKodowKreskowych2()
    {
        return czytnikKodowKreskowych;
    }
    public String getCzytnikMCR2()
    {
        return czytnikMCR;
    }
    public String getCzytnikNFC2()
    {
        return czytnikNFC;
    }
    public String getDcpl()
    {
        return dcpl;
    }
    public String getDlc()
    {
        return dlc;
    }
    public String getDlugoscKoduKreskowego2()
    {
        return dlugoscKoduKreskowego;
    }
    public String getDlugoscKoduQR2()
    {
        return dlugoscKoduQR;
    }
    public String getDodatkoweAtrybuty2()
    {
        return dodatkoweAtrybuty;
    }

    /**
     * The labels, such as getCPL() and getDLC(), differ from the Java getters (getCpl, getDlc).
     * All 23 fields are listed in field order after the token and type.
     */
    @Override
    public String toString()
    {
        return "TFROBDataD5 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getCPL()=" + getCpl()
                + ", getCPL2x()=" + getCpl2x() + ", getCPL4x()=" + getCpl4x() + ", getCPLN()=" + getCplN() + ", getH2()="
                + getH22() + ", getH4()=" + getH42() + ", getNegatyw()=" + getNegatyw2() + ", getDlugoscKoduKreskowego()="
                + getDlugoscKoduKreskowego2() + ", getDlugoscKoduQR()=" + getDlugoscKoduQR2() + ", getIloscGrafik()="
                + getIloscGrafik2() + ", getSzerokoscGrafiki()=" + getSzerokoscGrafiki2() + ", getWysokoscGrafiki()="
                + getWysokoscGrafiki2() + ", getWspolczynnikProporcji()=" + getWspolczynnikProporcji2()
                + ", getWielkoscBuforaWydruku()=" + getWielkoscBuforaWydruku2() + ", getDLC()=" + getDlc() + ", getDCPL()="
                + getDcpl() + ", getOpisyKlawiszy()=" + getOpisyKlawiszy2() + ", getTopologiaEFT()=" + getTopologiaEFT2()
                + ", getCzytnikNFC()=" + getCzytnikNFC2() + ", getCzytnikCCR()=" + getCzytnikCCR2() + ", getCzytnikMCR()="
                + getCzytnikMCR2() + ", getCzytnikKodowKreskowych()=" + getCzytnikKodowKreskowych2()
                + ", getDodatkoweAtrybuty()=" + getDodatkoweAtrybuty2() + "]";
    }
}
