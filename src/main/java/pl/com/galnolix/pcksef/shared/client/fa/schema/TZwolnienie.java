package pl.com.galnolix.pcksef.shared.client.fa.schema;

import mapping.ElementName;

/**
 * Exemption fields: two Byte flags and three text references. Nothing here stops both flags being
 * set at once or requires a text field to go with a flag.
 */
public class TZwolnienie {

    @ElementName("P_19")
    protected Byte p_19;
    @ElementName("P_19A")
    protected String p_19A;
    @ElementName("P_19B")
    protected String p_19B;
    @ElementName("P_19C")
    protected String p_19C;
    @ElementName("P_19N")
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
