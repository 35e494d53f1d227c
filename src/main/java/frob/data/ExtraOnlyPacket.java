/*
 * Same layout as the A1 packet but typed P1: token, type, then one extra-attributes value at index
 * 2.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class ExtraOnlyPacket extends TerminalPacket {
    private String extraAttributes = "";

    /**
     * Encoding a packet created here produces three values, the last one empty.
     */
    public ExtraOnlyPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.P1);
    }

    /**
     * Values beyond index 2 are ignored, and a missing index 2 reads as an empty string.
     */
    public ExtraOnlyPacket(List<String> values) {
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
        return "TFROBDataP1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
