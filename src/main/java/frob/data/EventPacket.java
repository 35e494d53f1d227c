/*
 * Type M1 event notification carrying an event, a message and extra attributes at indices 2, 3 and
 * 4. New packets get a generated token and are filled through the event and message setters before
 * encoding.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class EventPacket extends TerminalPacket {
    private String event = "";
    private String message = "";

    private String extraAttributes = "";

    /**
     * Call the setters before the first getValues; once the list holds values it is not rebuilt.
     */
    public EventPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.M1);
    }

    public EventPacket(List<String> values) {
        super(values);

        event = readValue(2);
        message = readValue(3);
        extraAttributes = readValue(4);
    }

    /**
     * Extra attributes are written last even though only decoding can set them, so a fresh packet
     * ends with an empty string.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(event);
        addValue(message);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getMessage() {
        return message;
    }

    public String getEvent() {
        return event;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "TFROBDataM1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getZdarzenie()="
                + getEvent() + ", getKomunikat()=" + getMessage() + ", getDodatkoweAtrybuty()=" + getExtraAttributes()
                + "]";
    }
}
