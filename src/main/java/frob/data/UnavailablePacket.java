/*
 * Decoded packet with an unavailable time, a message and extra attributes at indices 2 to 4, all
 * kept as strings.
 */
package frob.data;

import java.util.List;

public class UnavailablePacket extends TerminalPacket {
    private String unavailableTime = "";
    private String message = "";

    private String extraAttributes = "";

    /**
     * The message type comes from index 1 of the list. Missing payload indices read as empty
     * strings, so a three-value list sets only unavailableTime.
     */
    public UnavailablePacket(List<String> values) {
        super(values);

        unavailableTime = readValue(2);
        message = readValue(3);
        extraAttributes = readValue(4);
    }

    /**
     * Mirrors the constructor's index order, so encoding and then decoding returns the same
     * fields.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(unavailableTime);
        addValue(message);
        addValue(extraAttributes);
    }

    public String getUnavailableTime() {
        return unavailableTime;
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "TFROBDataL1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getCzasNiedostepnosci()=" + getUnavailableTime() + ", getKomunikat()=" + getMessage()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
