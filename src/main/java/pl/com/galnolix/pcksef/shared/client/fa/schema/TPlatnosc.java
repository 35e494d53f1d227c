/*
 * Gathers payment data under Gson-bound JSON keys: scalar values held as XMLGregorianCalendar,
 * BigInteger, String and Byte, a TSkonto object, and four raw ArrayList collections. Scalars have
 * plain getter and setter pairs. Each list has only a getter, which creates an empty ArrayList on
 * first call, so callers fill a list by adding to the returned instance. Nothing checks how the
 * fields relate, for example whether ZnacznikZaplatyCzesciowej agrees with the contents of
 * ZaplataCzesciowa.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.datatype.XMLGregorianCalendar;

public class TPlatnosc {

    @SerializedName("DataZaplaty")
    protected XMLGregorianCalendar dataZaplaty;
    /**
     * BigInteger holds the whole-number value of FormaPlatnosci with no size limit; null means the
     * key was absent.
     */
    @SerializedName("FormaPlatnosci")
    protected BigInteger formaPlatnosci;
    /**
     * Bound to the key IPKSeF; its accessors are getIPKSeF and setIPKSeF rather than names derived
     * from the field.
     */
    @SerializedName("IPKSeF")
    protected String ipkSeF;
    @SerializedName("LinkDoPlatnosci")
    protected String linkDoPlatnosci;
    @SerializedName("OpisPlatnosci")
    protected String opisPlatnosci;
    /**
     * This flag, like Zaplacono and ZnacznikZaplatyCzesciowej, is a boxed Byte, so null marks an
     * absent key rather than 0.
     */
    @SerializedName("PlatnoscInna")
    protected Byte platnoscInna;
    /**
     * Raw ArrayList declares no element type, so callers must cast each element they read, and any
     * object can be added.
     */
    @SerializedName("RachunekBankowy")
    protected ArrayList rachunekBankowy;
    @SerializedName("RachunekBankowyFaktora")
    protected ArrayList rachunekBankowyFaktora;
    @SerializedName("Skonto")
    protected TSkonto skonto;
    @SerializedName("TerminPlatnosci")
    protected ArrayList terminPlatnosci;
    @SerializedName("Zaplacono")
    protected Byte zaplacono;
    @SerializedName("ZaplataCzesciowa")
    protected ArrayList zaplataCzesciowa;
    @SerializedName("ZnacznikZaplatyCzesciowej")
    protected Byte znacznikZaplatyCzesciowej;

    public XMLGregorianCalendar getDataZaplaty() {
        return dataZaplaty;
    }

    public BigInteger getFormaPlatnosci() {
        return formaPlatnosci;
    }

    public String getIPKSeF() {
        return ipkSeF;
    }

    public String getLinkDoPlatnosci() {
        return linkDoPlatnosci;
    }

    public String getOpisPlatnosci() {
        return opisPlatnosci;
    }

    public Byte getPlatnoscInna() {
        return platnoscInna;
    }

    /**
     * Creates the list on first call, so this never returns null. Calling it on an object with no
     * RachunekBankowy turns the null field into an empty list, which Gson then writes as
     * "RachunekBankowy": [] instead of leaving the key out.
     */
    public ArrayList getRachunekBankowy() {
        if (rachunekBankowy == null) {
            rachunekBankowy = new ArrayList();
        }
        return rachunekBankowy;
    }

    public ArrayList getRachunekBankowyFaktora() {
        if (rachunekBankowyFaktora == null) {
            rachunekBankowyFaktora = new ArrayList();
        }
        return rachunekBankowyFaktora;
    }

    public TSkonto getSkonto() {
        return skonto;
    }

    public ArrayList getTerminPlatnosci() {
        if (terminPlatnosci == null) {
            terminPlatnosci = new ArrayList();
        }
        return terminPlatnosci;
    }

    public Byte getZaplacono() {
        return zaplacono;
    }

    public ArrayList getZaplataCzesciowa() {
        if (zaplataCzesciowa == null) {
            zaplataCzesciowa = new ArrayList();
        }
        return zaplataCzesciowa;
    }

    public Byte getZnacznikZaplatyCzesciowej() {
        return znacznikZaplatyCzesciowej;
    }

    public void setDataZaplaty(XMLGregorianCalendar value) {
        this.dataZaplaty = value;
    }

    public void setFormaPlatnosci(BigInteger value) {
        this.formaPlatnosci = value;
    }

    public void setIPKSeF(String value) {
        this.ipkSeF = value;
    }

    public void setLinkDoPlatnosci(String value) {
        this.linkDoPlatnosci = value;
    }

    public void setOpisPlatnosci(String value) {
        this.opisPlatnosci = value;
    }

    public void setPlatnoscInna(Byte value) {
        this.platnoscInna = value;
    }

    public void setSkonto(TSkonto value) {
        this.skonto = value;
    }

    public void setZaplacono(Byte value) {
        this.zaplacono = value;
    }

    public void setZnacznikZaplatyCzesciowej(Byte value) {
        this.znacznikZaplatyCzesciowej = value;
    }

}
