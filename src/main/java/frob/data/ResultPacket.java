/*
 * Type A2 result packet carrying a result, a message and extra attributes at indices 2 to 4. It is
 * decoded from a received list or encoded in the same order.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class ResultPacket extends TerminalPacket {
    private String result = "";
    private String message = "";

    private String extraAttributes = "";

    /**
     * No setters exist, so this instance encodes its generated token, A2 and three empty strings.
     */
    public ResultPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.A2);
    }

    /**
     * Missing trailing indices read as empty strings rather than throwing.
     */
    public ResultPacket(List<String> values) {
        super(values);

        result = readValue(2);
        message = readValue(3);
        extraAttributes = readValue(4);
    }

    @Override
    protected void buildValues() {
        writeHeader();

        addValue(result);
        addValue(message);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "TFROBDataA2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getWynik()="
                + getResult() + ", getKomunikat()=" + getMessage() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
