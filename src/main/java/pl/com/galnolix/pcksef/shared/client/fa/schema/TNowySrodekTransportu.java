/*
 * Gson holder for a date under P_22A, fifteen string fields under the P_22B, P_22C and P_22D keys,
 * and a BigInteger under P_NrWierszaNST. Every accessor is a plain field read or write with no
 * validation, so any mix of set and null fields is accepted.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public class TNowySrodekTransportu {

    /**
     * The only date-typed field; the setter keeps the caller's XMLGregorianCalendar reference, so
     * changing that object afterwards changes the value held here.
     */
    @SerializedName(value = "P_22A")
    protected XMLGregorianCalendar p_22A;

    /**
     * P_22B through P_22BT are all free strings; none is trimmed, length-checked or tied to
     * another, so setting one never clears or alters the rest.
     */
    @SerializedName(value = "P_22B")
    protected String p_22B;

    @SerializedName(value = "P_22B1")
    protected String p_22B1;

    @SerializedName(value = "P_22B2")
    protected String p_22B2;

    @SerializedName(value = "P_22B3")
    protected String p_22B3;

    @SerializedName(value = "P_22B4")
    protected String p_22B4;

    @SerializedName(value = "P_22BK")
    protected String p_22BK;

    @SerializedName(value = "P_22BMD")
    protected String p_22BMD;

    @SerializedName(value = "P_22BMK")
    protected String p_22BMK;

    @SerializedName(value = "P_22BNR")
    protected String p_22BNR;

    @SerializedName(value = "P_22BRP")
    protected String p_22BRP;

    @SerializedName(value = "P_22BT")
    protected String p_22BT;

    /**
     * P_22C/P_22C1 and P_22D/P_22D1 follow the same pattern: independent strings, null until set,
     * and skipped by Gson's default output while still null.
     */
    @SerializedName(value = "P_22C")
    protected String p_22C;

    @SerializedName(value = "P_22C1")
    protected String p_22C1;

    @SerializedName(value = "P_22D")
    protected String p_22D;

    @SerializedName(value = "P_22D1")
    protected String p_22D1;

    /**
     * BigInteger allows any whole number, zero or negative, and nothing here checks its range.
     */
    @SerializedName(value = "P_NrWierszaNST")
    protected BigInteger p_NrWierszaNST;

    /**
     * The constructor sets nothing, so all seventeen fields start null.
     */
    public TNowySrodekTransportu() {
    }
    
    /**
     * Accessors for P_NrWierszaNST are spelled getPNrWierszaNST and setPNrWierszaNST, without the
     * underscore the other accessors keep, so search under that spelling.
     */
    public BigInteger getPNrWierszaNST() {
        return p_NrWierszaNST;
    }

    public XMLGregorianCalendar getP_22A() {
        return p_22A;
    }

    public String getP_22B() {
        return p_22B;
    }

    public String getP_22B1() {
        return p_22B1;
    }

    public String getP_22B2() {
        return p_22B2;
    }

    public String getP_22B3() {
        return p_22B3;
    }

    public String getP_22B4() {
        return p_22B4;
    }

    public String getP_22BK() {
        return p_22BK;
    }

    public String getP_22BMD() {
        return p_22BMD;
    }

    public String getP_22BMK() {
        return p_22BMK;
    }

    public String getP_22BNR() {
        return p_22BNR;
    }

    public String getP_22BRP() {
        return p_22BRP;
    }

    public String getP_22BT() {
        return p_22BT;
    }

    public String getP_22C() {
        return p_22C;
    }

    public String getP_22C1() {
        return p_22C1;
    }

    public String getP_22D() {
        return p_22D;
    }

    public String getP_22D1() {
        return p_22D1;
    }

    public void setPNrWierszaNST(BigInteger value) {
        this.p_NrWierszaNST = value;
    }

    public void setP_22A(XMLGregorianCalendar value) {
        this.p_22A = value;
    }

    public void setP_22B(String value) {
        this.p_22B = value;
    }

    public void setP_22B1(String value) {
        this.p_22B1 = value;
    }

    public void setP_22B2(String value) {
        this.p_22B2 = value;
    }

    public void setP_22B3(String value) {
        this.p_22B3 = value;
    }

    public void setP_22B4(String value) {
        this.p_22B4 = value;
    }

    public void setP_22BK(String value) {
        this.p_22BK = value;
    }

    public void setP_22BMD(String value) {
        this.p_22BMD = value;
    }

    public void setP_22BMK(String value) {
        this.p_22BMK = value;
    }

    public void setP_22BNR(String value) {
        this.p_22BNR = value;
    }

    public void setP_22BRP(String value) {
        this.p_22BRP = value;
    }

    public void setP_22BT(String value) {
        this.p_22BT = value;
    }

    public void setP_22C(String value) {
        this.p_22C = value;
    }

    public void setP_22C1(String value) {
        this.p_22C1 = value;
    }

    public void setP_22D(String value) {
        this.p_22D = value;
    }

    public void setP_22D1(String value) {
        this.p_22D1 = value;
    }

}
