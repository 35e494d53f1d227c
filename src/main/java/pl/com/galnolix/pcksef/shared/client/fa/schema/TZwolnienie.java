/*
 * Gson-mapped holder of two boxed Byte fields, P_19 and P_19N, and three strings, P_19A, P_19B and
 * P_19C, each with a plain getter and setter. Nothing here ties the fields together: any mix of
 * them may be set at once, and fields left null are omitted by Gson's default settings.
 */
package pl.com.galnolix.pcksef.shared.client.fa.schema;

import com.google.gson.annotations.SerializedName;

public class TZwolnienie {

    @SerializedName("P_19")
    protected Byte p_19;
    @SerializedName("P_19A")
    protected String p_19A;
    @SerializedName("P_19B")
    protected String p_19B;
    @SerializedName("P_19C")
    protected String p_19C;
    @SerializedName("P_19N")
    protected Byte p_19N;

    public Byte getP_19() {
        return p_19;
    }

    public String getP_19A() {
        return p_19A;
    }

    public String getP_19B() {
        return p_19B;
    }

    public String getP_19C() {
        return p_19C;
    }

    public Byte getP_19N() {
        return p_19N;
    }

    public void setP_19(Byte value) {
        this.p_19 = value;
    }

    public void setP_19A(String value) {
        this.p_19A = value;
    }

    public void setP_19B(String value) {
        this.p_19B = value;
    }

    public void setP_19C(String value) {
        this.p_19C = value;
    }

    public void setP_19N(Byte value) {
        this.p_19N = value;
    }

}
