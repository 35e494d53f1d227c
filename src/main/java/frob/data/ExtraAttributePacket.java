/*
 * Type A1 packet whose only payload is a single extra-attributes string at index 2, after the
 * token and type.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class ExtraAttributePacket extends TerminalPacket {
    private String extraAttributes = "";

    /**
     * Nothing can set the payload here, so encoding yields the token, A1 and one empty string.
     */
    public ExtraAttributePacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.A1);
    }

    /**
     * A two-value list decodes with an empty payload.
     */
    public ExtraAttributePacket(List<String> values) {
        super(values);

        extraAttributes = readValue(2);
    }

    @Override
    protected void buildValues() {
        writeHeader();

        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    @Override
    public String toString() {
        return "TFROBDataA1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
