/*
 * Carries six optional Byte values, one for each JSON key in the P_PMarzy family, each read and
 * written through plain accessors. Nothing checks whether any particular one is set or whether
 * they agree with each other.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TPMarzy {

    /**
     * Boxed Byte rather than byte, so an absent key leaves null instead of 0, and by default Gson
     * omits null fields when writing; set values are limited to the range -128 to 127.
     */
    @SerializedName("P_PMarzy")
    protected Byte p_pMarzy;
    @SerializedName("P_PMarzyN")
    protected Byte p_pMarzyN;
    @SerializedName("P_PMarzy_2")
    protected Byte p_pMarzy_2;
    @SerializedName("P_PMarzy_3_1")
    protected Byte p_pMarzy_3_1;
    @SerializedName("P_PMarzy_3_2")
    protected Byte p_pMarzy_3_2;
    @SerializedName("P_PMarzy_3_3")
    protected Byte p_pMarzy_3_3;

    /**
     * Accessor names drop the underscores of the JSON keys: getPPMarzy31 reads the field bound to
     * P_PMarzy_3_1, and getPPMarzyN reads the one bound to P_PMarzyN.
     */
    public Byte getPPMarzy() {
        return p_pMarzy;
    }

    public Byte getPPMarzy2() {
        return p_pMarzy_2;
    }

    public Byte getPPMarzy31() {
        return p_pMarzy_3_1;
    }

    public Byte getPPMarzy32() {
        return p_pMarzy_3_2;
    }

    public Byte getPPMarzy33() {
        return p_pMarzy_3_3;
    }

    public Byte getPPMarzyN() {
        return p_pMarzyN;
    }

    public void setPPMarzy(Byte value) {
        this.p_pMarzy = value;
    }

    public void setPPMarzy2(Byte value) {
        this.p_pMarzy_2 = value;
    }

    public void setPPMarzy31(Byte value) {
        this.p_pMarzy_3_1 = value;
    }

    public void setPPMarzy32(Byte value) {
        this.p_pMarzy_3_2 = value;
    }

    public void setPPMarzy33(Byte value) {
        this.p_pMarzy_3_3 = value;
    }

    public void setPPMarzyN(Byte value) {
        this.p_pMarzyN = value;
    }

}
