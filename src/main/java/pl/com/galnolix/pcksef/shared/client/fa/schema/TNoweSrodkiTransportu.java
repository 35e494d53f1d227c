/*
 * Gson maps a list and three nullable Byte values here; the list has no setter, so callers add
 * items to the list the getter returns.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TNoweSrodkiTransportu {

    /**
     * Declared as a raw ArrayList, so element types are not checked and readers must cast.
     */
    @SerializedName(value = "NowySrodekTransportu")
    protected ArrayList nowySrodekTransportu;

    @SerializedName(value = "P_22")
    protected Byte p_22;

    @SerializedName(value = "P_22N")
    protected Byte p_22N;

    @SerializedName(value = "P_42_5")
    protected Byte p_42_5;

    public TNoweSrodkiTransportu() {
    }

    /**
     * Created on first call and the same instance returned afterwards, including when Gson left
     * the field null because the key was absent.
     */
    public ArrayList getNowySrodekTransportu() {
        if (nowySrodekTransportu == null) {
            nowySrodekTransportu = new ArrayList<>();
        }
        return nowySrodekTransportu;
    }

    public Byte getP_22() {
        return p_22;
    }

    public Byte getP_22N() {
        return p_22N;
    }

    public Byte getP_42_5() {
        return p_42_5;
    }

    public void setP_22(Byte value) {
        this.p_22 = value;
    }

    public void setP_22N(Byte value) {
        this.p_22N = value;
    }

    public void setP_42_5(Byte value) {
        this.p_42_5 = value;
    }

}
