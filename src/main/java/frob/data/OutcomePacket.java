/*
 * Type B4 packet holding a result and extra attributes at indices 2 and 3.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class OutcomePacket extends TerminalPacket {
    private String result = "";

    private String extraAttributes = "";

    /**
     * There are no setters, so encoding this instance gives the token, B4 and two empty strings.
     */
    public OutcomePacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.B4);
    }

    public OutcomePacket(List<String> values) {
        super(values);

        result = readValue(2);
        extraAttributes = readValue(3);
    }

    /**
     * The order matches the list constructor, so decoding a built list restores both fields.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(result);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "TFROBDataB4 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getWynik()="
                + getResult() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
