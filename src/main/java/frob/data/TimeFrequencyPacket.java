/*
 * Packet decoded from a value list that carries a time, a frequency and extra attributes at
 * indices 2, 3 and 4; it has no fixed type and no setters.
 */
package frob.data;

import java.util.List;

public class TimeFrequencyPacket extends TerminalPacket {
    private String time = "";
    private String frequency = "";

    private String extraAttributes = "";

    /**
     * A four-value list fills time and frequency and leaves extra attributes empty.
     */
    public TimeFrequencyPacket(List<String> values) {
        super(values);

        time = readValue(2);
        frequency = readValue(3);
        extraAttributes = readValue(4);
    }

    /**
     * Writes the three fields back in the order the constructor reads them.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(time);
        addValue(frequency);
        addValue(extraAttributes);
    }

    public String getTime() {
        return time;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    @Override
    public String toString() {
        return "TFROBDataK9 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getCzas()="
                + getTime() + ", getCzestotliwosc()=" + getFrequency() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
