package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Invoice body. Each field maps to the element named in its SerializedName annotation. List fields
 * start out null and are created on first access through their getters, so those getters never
 * return null. All lists are raw ArrayLists, so the compiler does not check element types.
 */
public class TFa {

    @SerializedName("Adnotacje")
    protected TAdnotacje adnotacje;
    @SerializedName("DaneFaKorygowanej")
    protected ArrayList daneFaKorygowanej;
    @SerializedName("DodatkowyOpis")
    protected ArrayList dodatkowyOpis;
    @SerializedName("FaWiersz")
    protected ArrayList faWiersz;
    @SerializedName("FakturaZaliczkowa")
    protected ArrayList fakturaZaliczkowa;
    /**
     * fp, tp and zwrotAkcyzy are boxed Bytes, so null is a distinct state from any numeric value.
     */
    @SerializedName("FP")
    protected Byte fp;
    @SerializedName("KodWaluty")
    protected TKodWaluty kodWaluty;
    /**
     * Exchange rates are BigDecimal, so values keep their exact decimal digits, with no double
     * rounding.
     */
    @SerializedName("KursWalutyZ")
    protected BigDecimal kursWalutyZ;
    @SerializedName("KursWalutyZK")
    protected BigDecimal kursWalutyZK;
    @SerializedName("NrFaKorygowany")
    protected String nrFaKorygowany;
    @SerializedName("OkresFa")
    protected TOkresFa okresFa;
    @SerializedName("OkresFaKorygowanej")
    protected String okresFaKorygowanej;
    /**
     * Dates are held as XMLGregorianCalendar, which is mutable; the getters hand out the stored
     * instance.
     */
    @SerializedName("P_1")
    protected XMLGregorianCalendar p_1;
    /**
     * The P_13_x and P_14_x amounts are independent fields, and the class never computes totals
     * between them or p_15.
     */
    @SerializedName("P_13_1")
    protected BigDecimal p_13_1;
    @SerializedName("P_13_10")
    protected BigDecimal p_13_10;
    @SerializedName("P_13_11")
    protected BigDecimal p_13_11;
    @SerializedName("P_13_2")
    protected BigDecimal p_13_2;
    @SerializedName("P_13_3")
    protected BigDecimal p_13_3;
    @SerializedName("P_13_4")
    protected BigDecimal p_13_4;
    @SerializedName("P_13_5")
    protected BigDecimal p_13_5;
    @SerializedName("P_13_6_1")
    protected BigDecimal p_13_6_1;
    @SerializedName("P_13_6_2")
    protected BigDecimal p_13_6_2;
    @SerializedName("P_13_6_3")
    protected BigDecimal p_13_6_3;
    @SerializedName("P_13_7")
    protected BigDecimal p_13_7;
    @SerializedName("P_13_8")
    protected BigDecimal p_13_8;
    @SerializedName("P_13_9")
    protected BigDecimal p_13_9;
    @SerializedName("P_14_1")
    protected BigDecimal p_14_1;
    @SerializedName("P_14_1W")
    protected BigDecimal p_14_1W;
    @SerializedName("P_14_2")
    protected BigDecimal p_14_2;
    @SerializedName("P_14_2W")
    protected BigDecimal p_14_2W;
    @SerializedName("P_14_3")
    protected BigDecimal p_14_3;
    @SerializedName("P_14_3W")
    protected BigDecimal p_14_3W;
    @SerializedName("P_14_4")
    protected BigDecimal p_14_4;
    @SerializedName("P_14_4W")
    protected BigDecimal p_14_4W;
    @SerializedName("P_14_5")
    protected BigDecimal p_14_5;
    @SerializedName("P_15")
    protected BigDecimal p_15;
    @SerializedName("P_15ZK")
    protected BigDecimal p_15ZK;
    @SerializedName("P_1M")
    protected String p_1M;
    @SerializedName("P_2")
    protected String p_2;
    @SerializedName("P_6")
    protected XMLGregorianCalendar p_6;
    @SerializedName("Platnosc")
    protected TPlatnosc platnosc;
    @SerializedName("Podmiot1K")
    protected TPodmiot1K podmiot1K;
    @SerializedName("Podmiot2K")
    protected ArrayList podmiot2K;
    @SerializedName("PrzyczynaKorekty")
    protected String przyczynaKorekty;
    @SerializedName("RodzajFaktury")
    protected TRodzajFaktury rodzajFaktury;
    @SerializedName("Rozliczenie")
    protected TRozliczenie rozliczenie;
    @SerializedName("TP")
    protected Byte tp;
    /**
     * Held as BigInteger, not Byte like the flag-style fields, so size is not limited to a byte.
     */
    @SerializedName("TypKorekty")
    protected BigInteger typKorekty;
    @SerializedName("WarunkiTransakcji")
    protected TWarunkiTransakcji warunkiTransakcji;
    @SerializedName("WZ")
    protected ArrayList wz;
    @SerializedName("ZaliczkaCzesciowa")
    protected ArrayList zaliczkaCzesciowa;
    @SerializedName("Zamowienie")
    protected TZamowienie zamowienie;
    @SerializedName("ZwrotAkcyzy")
    protected Byte zwrotAkcyzy;

    /**
     * Gets the value of the adnotacje property.
     *
     * @return
     *     possible object is
     *     {@link TAdnotacje }
     *
     */
    public TAdnotacje getAdnotacje() {
        return adnotacje;
    }

    /**
     * Gets the value of the daneFaKorygowanej property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the daneFaKorygowanej property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDaneFaKorygowanej().add(newItem);
     * </pre>
     *
     */
    public ArrayList getDaneFaKorygowanej() {
        // Lazy creation means that calling the getter alone changes the object: afterwards the
        // field is an empty list, not null.
        if (daneFaKorygowanej == null) {
            daneFaKorygowanej = new ArrayList();
        }
        // Returns the live list, not a copy; changes made through it change this object.
        return daneFaKorygowanej;
    }

    /**
     * Gets the value of the dodatkowyOpis property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the dodatkowyOpis property.
     *
     */
    public ArrayList getDodatkowyOpis() {
        // Same lazy creation as daneFaKorygowanej, with no setter, so the list can only be changed
        // in place.
        if (dodatkowyOpis == null) {
            dodatkowyOpis = new ArrayList();
        }
        return dodatkowyOpis;
    }

    /**
     * Gets the value of the fp property.
     *
     * @return
     *     possible object is
     *     {@link Byte }
     *
     */
    public Byte getFP() {
        // May return null, since fp has no default.
        return fp;
    }

    /**
     * Gets the value of the faWiersz property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the faWiersz property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFaWiersz().add(newItem);
     * </pre>
     *
     */
    public ArrayList getFaWiersz() {
        // Invoice lines are added through this getter; raw list, so any object type is accepted.
        if (faWiersz == null) {
            faWiersz = new ArrayList();
        }
        return faWiersz;
    }

    /**
     * Gets the value of the fakturaZaliczkowa property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the fakturaZaliczkowa property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFakturaZaliczkowa().add(newItem);
     * </pre>
     *
     */
    public ArrayList getFakturaZaliczkowa() {
        // Created empty on first call.
        if (fakturaZaliczkowa == null) {
            fakturaZaliczkowa = new ArrayList();
        }
        return fakturaZaliczkowa;
    }

    /**
     * Gets the value of the kodWaluty property.
     *
     * @return
     *     possible object is
     *     {@link TKodWaluty }
     *
     */
    public TKodWaluty getKodWaluty() {
        return kodWaluty;
    }

    /**
     * Gets the value of the kursWalutyZ property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getKursWalutyZ() {
        return kursWalutyZ;
    }

    /**
     * Gets the value of the kursWalutyZK property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getKursWalutyZK() {
        return kursWalutyZK;
    }

    /**
     * Gets the value of the nrFaKorygowany property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNrFaKorygowany() {
        return nrFaKorygowany;
    }

    /**
     * Gets the value of the okresFa property.
     *
     * @return
     *     possible object is
     *     {@link TOkresFa }
     *
     */
    public TOkresFa getOkresFa() {
        return okresFa;
    }

    /**
     * Gets the value of the okresFaKorygowanej property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOkresFaKorygowanej() {
        return okresFaKorygowanej;
    }

    /**
     * Gets the value of the p_1 property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getP_1() {
        return p_1;
    }

    /**
     * Gets the value of the p_13_1 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_1() {
        return p_13_1;
    }

    /**
     * Gets the value of the p_13_10 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_10() {
        return p_13_10;
    }

    /**
     * Gets the value of the p_13_11 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_11() {
        return p_13_11;
    }

    /**
     * Gets the value of the p_13_2 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_2() {
        return p_13_2;
    }

    /**
     * Gets the value of the p_13_3 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_3() {
        return p_13_3;
    }

    /**
     * Gets the value of the p_13_4 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_4() {
        return p_13_4;
    }

    /**
     * Gets the value of the p_13_5 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_5() {
        return p_13_5;
    }

    /**
     * Gets the value of the p_13_6_1 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_6_1() {
        return p_13_6_1;
    }

    /**
     * Gets the value of the p_13_6_2 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_6_2() {
        return p_13_6_2;
    }

    /**
     * Gets the value of the p_13_6_3 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_6_3() {
        return p_13_6_3;
    }

    /**
     * Gets the value of the p_13_7 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_7() {
        return p_13_7;
    }

    /**
     * Gets the value of the p_13_8 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_8() {
        return p_13_8;
    }

    /**
     * Gets the value of the p_13_9 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_13_9() {
        return p_13_9;
    }

    /**
     * Gets the value of the p_14_1 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_1() {
        return p_14_1;
    }

    /**
     * Gets the value of the p_14_1W property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_1W() {
        return p_14_1W;
    }

    /**
     * Gets the value of the p_14_2 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_2() {
        return p_14_2;
    }

    /**
     * Gets the value of the p_14_2W property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_2W() {
        return p_14_2W;
    }

    /**
     * Gets the value of the p_14_3 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_3() {
        return p_14_3;
    }

    /**
     * Gets the value of the p_14_3W property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_3W() {
        return p_14_3W;
    }

    /**
     * Gets the value of the p_14_4 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_4() {
        return p_14_4;
    }

    /**
     * Gets the value of the p_14_4W property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_4W() {
        return p_14_4W;
    }

    /**
     * Gets the value of the p_14_5 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_14_5() {
        return p_14_5;
    }

    /**
     * Gets the value of the p_15 property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_15() {
        return p_15;
    }

    /**
     * Gets the value of the p_15ZK property.
     *
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *
     */
    public BigDecimal getP_15ZK() {
        return p_15ZK;
    }

    /**
     * Gets the value of the p_1M property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getP_1M() {
        return p_1M;
    }

    /**
     * Gets the value of the p_2 property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getP_2() {
        return p_2;
    }

    /**
     * Gets the value of the p_6 property.
     *
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getP_6() {
        return p_6;
    }

    /**
     * Gets the value of the platnosc property.
     *
     * @return
     *     possible object is
     *     {@link TPlatnosc }
     *
     */
    public TPlatnosc getPlatnosc() {
        return platnosc;
    }

    /**
     * Gets the value of the podmiot1K property.
     *
     * @return
     *     possible object is
     *     {@link TPodmiot1K }
     *
     */
    public TPodmiot1K getPodmiot1K() {
        return podmiot1K;
    }

    /**
     * Gets the value of the podmiot2K property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the podmiot2K property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPodmiot2K().add(newItem);
     * </pre>
     *
     */
    public ArrayList getPodmiot2K() {
        // Created empty on first call; the caller mutates the returned list directly.
        if (podmiot2K == null) {
            podmiot2K = new ArrayList();
        }
        return podmiot2K;
    }

    /**
     * Gets the value of the przyczynaKorekty property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPrzyczynaKorekty() {
        return przyczynaKorekty;
    }

    /**
     * Gets the value of the rodzajFaktury property.
     *
     * @return
     *     possible object is
     *     {@link TRodzajFaktury }
     *
     */
    public TRodzajFaktury getRodzajFaktury() {
        return rodzajFaktury;
    }

    /**
     * Gets the value of the rozliczenie property.
     *
     * @return
     *     possible object is
     *     {@link TRozliczenie }
     *
     */
    public TRozliczenie getRozliczenie() {
        return rozliczenie;
    }

    /**
     * Gets the value of the tp property.
     *
     * @return
     *     possible object is
     *     {@link Byte }
     *
     */
    public Byte getTP() {
        // May return null; unboxing it without a check throws NullPointerException.
        return tp;
    }

    /**
     * Gets the value of the typKorekty property.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getTypKorekty() {
        return typKorekty;
    }

    /**
     * Gets the value of the wz property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the wz property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWZ().add(newItem);
     * </pre>
     *
     */
    public ArrayList getWZ() {
        // Created empty on first call; there is no setter for this list.
        if (wz == null) {
            wz = new ArrayList();
        }
        return wz;
    }

    /**
     * Gets the value of the warunkiTransakcji property.
     *
     * @return
     *     possible object is
     *     {@link TWarunkiTransakcji }
     *
     */
    public TWarunkiTransakcji getWarunkiTransakcji() {
        return warunkiTransakcji;
    }

    /**
     * Gets the value of the zaliczkaCzesciowa property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside this object.
     * This is why there is not a <CODE>set</CODE> method for the zaliczkaCzesciowa property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getZaliczkaCzesciowa().add(newItem);
     * </pre>
     *
     */
    public ArrayList getZaliczkaCzesciowa() {
        // Created empty on first call.
        if (zaliczkaCzesciowa == null) {
            zaliczkaCzesciowa = new ArrayList();
        }
        return zaliczkaCzesciowa;
    }

    /**
     * Gets the value of the zamowienie property.
     *
     * @return
     *     possible object is
     *     {@link TZamowienie }
     *
     */
    public TZamowienie getZamowienie() {
        return zamowienie;
    }

    /**
     * Gets the value of the zwrotAkcyzy property.
     *
     * @return
     *     possible object is
     *     {@link Byte }
     *
     */
    public Byte getZwrotAkcyzy() {
        return zwrotAkcyzy;
    }

    /**
     * Sets the value of the adnotacje property.
     *
     * @param value
     *     allowed object is
     *     {@link TAdnotacje }
     *
     */
    public void setAdnotacje(TAdnotacje value) {
        this.adnotacje = value;
    }

    /**
     * Sets the value of the fp property.
     *
     * @param value
     *     allowed object is
     *     {@link Byte }
     *
     */
    public void setFP(Byte value) {
        // Any Byte value or null is accepted, with no range check.
        this.fp = value;
    }

    /**
     * Sets the value of the kodWaluty property.
     *
     * @param value
     *     allowed object is
     *     {@link TKodWaluty }
     *
     */
    public void setKodWaluty(TKodWaluty value) {
        this.kodWaluty = value;
    }

    /**
     * Sets the value of the kursWalutyZ property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setKursWalutyZ(BigDecimal value) {
        // Stored as given; no scale or sign is enforced.
        this.kursWalutyZ = value;
    }

    /**
     * Sets the value of the kursWalutyZK property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setKursWalutyZK(BigDecimal value) {
        this.kursWalutyZK = value;
    }

    /**
     * Sets the value of the nrFaKorygowany property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNrFaKorygowany(String value) {
        this.nrFaKorygowany = value;
    }

    /**
     * Sets the value of the okresFa property.
     *
     * @param value
     *     allowed object is
     *     {@link TOkresFa }
     *
     */
    public void setOkresFa(TOkresFa value) {
        this.okresFa = value;
    }

    /**
     * Sets the value of the okresFaKorygowanej property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOkresFaKorygowanej(String value) {
        this.okresFaKorygowanej = value;
    }

    /**
     * Sets the value of the p_1 property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setP_1(XMLGregorianCalendar value) {
        // Stores the caller's calendar instance, so later changes to that instance are seen here.
        this.p_1 = value;
    }

    /**
     * Sets the value of the p_13_1 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_1(BigDecimal value) {
        this.p_13_1 = value;
    }

    /**
     * Sets the value of the p_13_10 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_10(BigDecimal value) {
        this.p_13_10 = value;
    }

    /**
     * Sets the value of the p_13_11 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_11(BigDecimal value) {
        this.p_13_11 = value;
    }

    /**
     * Sets the value of the p_13_2 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_2(BigDecimal value) {
        this.p_13_2 = value;
    }

    /**
     * Sets the value of the p_13_3 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_3(BigDecimal value) {
        this.p_13_3 = value;
    }

    /**
     * Sets the value of the p_13_4 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_4(BigDecimal value) {
        this.p_13_4 = value;
    }

    /**
     * Sets the value of the p_13_5 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_5(BigDecimal value) {
        this.p_13_5 = value;
    }

    /**
     * Sets the value of the p_13_6_1 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_6_1(BigDecimal value) {
        this.p_13_6_1 = value;
    }

    /**
     * Sets the value of the p_13_6_2 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_6_2(BigDecimal value) {
        this.p_13_6_2 = value;
    }

    /**
     * Sets the value of the p_13_6_3 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_6_3(BigDecimal value) {
        this.p_13_6_3 = value;
    }

    /**
     * Sets the value of the p_13_7 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_7(BigDecimal value) {
        this.p_13_7 = value;
    }

    /**
     * Sets the value of the p_13_8 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_8(BigDecimal value) {
        this.p_13_8 = value;
    }

    /**
     * Sets the value of the p_13_9 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_13_9(BigDecimal value) {
        this.p_13_9 = value;
    }

    /**
     * Sets the value of the p_14_1 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_1(BigDecimal value) {
        this.p_14_1 = value;
    }

    /**
     * Sets the value of the p_14_1W property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_1W(BigDecimal value) {
        this.p_14_1W = value;
    }

    /**
     * Sets the value of the p_14_2 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_2(BigDecimal value) {
        this.p_14_2 = value;
    }

    /**
     * Sets the value of the p_14_2W property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_2W(BigDecimal value) {
        this.p_14_2W = value;
    }

    /**
     * Sets the value of the p_14_3 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_3(BigDecimal value) {
        this.p_14_3 = value;
    }

    /**
     * Sets the value of the p_14_3W property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_3W(BigDecimal value) {
        this.p_14_3W = value;
    }

    /**
     * Sets the value of the p_14_4 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_4(BigDecimal value) {
        this.p_14_4 = value;
    }

    /**
     * Sets the value of the p_14_4W property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_4W(BigDecimal value) {
        this.p_14_4W = value;
    }

    /**
     * Sets the value of the p_14_5 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_14_5(BigDecimal value) {
        this.p_14_5 = value;
    }

    /**
     * Sets the value of the p_15 property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_15(BigDecimal value) {
        // Set independently; not compared with the P_13_x or P_14_x amounts.
        this.p_15 = value;
    }

    /**
     * Sets the value of the p_15ZK property.
     *
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *
     */
    public void setP_15ZK(BigDecimal value) {
        this.p_15ZK = value;
    }

    /**
     * Sets the value of the p_1M property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setP_1M(String value) {
        this.p_1M = value;
    }

    /**
     * Sets the value of the p_2 property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setP_2(String value) {
        this.p_2 = value;
    }

    /**
     * Sets the value of the p_6 property.
     *
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *
     */
    public void setP_6(XMLGregorianCalendar value) {
        this.p_6 = value;
    }

    /**
     * Sets the value of the platnosc property.
     *
     * @param value
     *     allowed object is
     *     {@link TPlatnosc }
     *
     */
    public void setPlatnosc(TPlatnosc value) {
        this.platnosc = value;
    }

    /**
     * Sets the value of the podmiot1K property.
     *
     * @param value
     *     allowed object is
     *     {@link TPodmiot1K }
     *
     */
    public void setPodmiot1K(TPodmiot1K value) {
        this.podmiot1K = value;
    }

    /**
     * Sets the value of the przyczynaKorekty property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setPrzyczynaKorekty(String value) {
        this.przyczynaKorekty = value;
    }

    /**
     * Sets the value of the rodzajFaktury property.
     *
     * @param value
     *     allowed object is
     *     {@link TRodzajFaktury }
     *
     */
    public void setRodzajFaktury(TRodzajFaktury value) {
        this.rodzajFaktury = value;
    }

    /**
     * Sets the value of the rozliczenie property.
     *
     * @param value
     *     allowed object is
     *     {@link TRozliczenie }
     *
     */
    public void setRozliczenie(TRozliczenie value) {
        this.rozliczenie = value;
    }

    /**
     * Sets the value of the tp property.
     *
     * @param value
     *     allowed object is
     *     {@link Byte }
     *
     */
    public void setTP(Byte value) {
        // Any Byte value or null is accepted, with no range check.
        this.tp = value;
    }

    /**
     * Sets the value of the typKorekty property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setTypKorekty(BigInteger value) {
        // Any BigInteger or null is accepted; there is no range check.
        this.typKorekty = value;
    }

    /**
     * Sets the value of the warunkiTransakcji property.
     *
     * @param value
     *     allowed object is
     *     {@link TWarunkiTransakcji }
     *
     */
    public void setWarunkiTransakcji(TWarunkiTransakcji value) {
        this.warunkiTransakcji = value;
    }

    /**
     * Sets the value of the zamowienie property.
     *
     * @param value
     *     allowed object is
     *     {@link TZamowienie }
     *
     */
    public void setZamowienie(TZamowienie value) {
        this.zamowienie = value;
    }

    /**
     * Sets the value of the zwrotAkcyzy property.
     *
     * @param value
     *     allowed object is
     *     {@link Byte }
     *
     */
    public void setZwrotAkcyzy(Byte value) {
        // Accepts null, which clears the value.
        this.zwrotAkcyzy = value;
    }

}
