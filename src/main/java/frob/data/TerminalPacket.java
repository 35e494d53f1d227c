/*
 * Base for every packet: an ordered list of strings whose index 0 is a token and index 1 a message
 * type name, with payload fields after them. Subclasses decode by calling readValue at fixed
 * indices. They encode through buildValues, which starts with writeHeader and appends with
 * addValue.
 */
package frob.data;

import app.terminal4.EcrMessage;
import java.util.ArrayList;
import java.util.List;

public abstract class TerminalPacket {
    private String token;
    private EcrMessage.MessageType type;
    private List<String> values;

    public TerminalPacket(String token, EcrMessage.MessageType type) {
        this.token = token;
        this.type = type;
        this.values = new ArrayList<>();
    }

    /**
     * Keeps the given list itself as the backing values. A type name that matches no MessageType
     * constant, including an empty or missing one, makes valueOf throw IllegalArgumentException.
     */
    public TerminalPacket(List<String> packetValues) {
        this.values = packetValues == null ? new ArrayList<>() : packetValues;
        this.token = readValue(0);
        this.type = EcrMessage.MessageType.valueOf(readValue(1));
    }

    protected void addValue(String value) {
        values.add(value);
    }

    /**
     * Clears first so the header lands at indices 0 and 1 whatever the list held.
     */
    protected void writeHeader() {
        values.clear();
        values.add(token);
        values.add(type.toString());
    }

    protected abstract void buildValues();

    /**
     * Returns an empty string for any index the list lacks, so decoders need no bounds checks.
     */
    protected String readValue(int index) {
        String value = "";

        try {
            value = values.get(index);
        }
        catch (Exception e) {
        }

        return value;
    }

    /**
     * Builds only while the list is empty, and returns the backing list itself, so changes made by
     * the caller go into the packet.
     */
    public List<String> getValues() {
        if (values.size() == 0) {
            buildValues();
        }

        return values;
    }

    public String getToken() {
        return token;
    }

    public EcrMessage.MessageType getType() {
        return type;
    }
}
