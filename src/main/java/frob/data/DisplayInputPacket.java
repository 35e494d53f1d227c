/*
 * Type K3 display request holding a timeout, end keys, display text and extra attributes at
 * indices 2 to 5. Encoding uses the same order. All four fields are plain strings and are not
 * validated.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class DisplayInputPacket extends TerminalPacket {
    private String timeout = "";
    private String endKeys = "";
    private String displayText = "";

    private String extraAttributes = "";

    /**
     * There are no setters, so a packet made here encodes its header followed by four empty
     * strings.
     */
    public DisplayInputPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.K3);
    }

    /**
     * A list with fewer than six values leaves the trailing fields as empty strings instead of
     * failing.
     */
    public DisplayInputPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        endKeys = readValue(3);
        displayText = readValue(4);
        extraAttributes = readValue(5);
    }

    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(endKeys);
        addValue(displayText);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getEndKeys() {
        return endKeys;
    }

    @Override
    public String toString() {
        return "TFROBDataK3 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getZakonczeniePrzezKlawisze()=" + getEndKeys() + ", getTekstDoWyswietlenia()="
                + getDisplayText() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
