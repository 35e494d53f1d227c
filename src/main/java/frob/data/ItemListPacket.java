/*
 * Type K6 list packet: a timeout and title, then a variable-length run of items ended by an empty
 * value, then extra attributes. Decoding and encoding both rely on that empty-string terminator to
 * find where the items stop.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.ArrayList;
import java.util.List;

public class ItemListPacket extends TerminalPacket {
    private String timeout = "";
    private String title = "";
    /**
     * Mutable, and getItems returns this very list, so callers add items to it before the first
     * getValues call.
     */
    private List<String> items = new ArrayList<>();

    private String extraAttributes = "";

    public ItemListPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.K6);
    }

    public ItemListPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        title = readValue(3);

        // Example: token, K6, 30, T, a, b, an empty string at 6, then x reads items a and b, stops
        // at index 6, and takes x from index 7 as extra attributes. A list with no empty
        // terminator stops at its end, because readValue returns an empty string past it.
        int iDx = 4;
        String item;

        // items run until the first empty value
        for (; ; ) {
            item = readValue(iDx++);

            if (item.isEmpty()) {
                break;
            }
            else {
                items.add(item);
            }
        }

        extraAttributes = readValue(iDx);
    }

    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(title);

        for (String item : items) {
            addValue(item);
        }

        // Terminator the list constructor needs to end the items. An empty item added to the list
        // would be read as this marker on decoding and cut the run short.
        addValue("");

        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public List<String> getItems() {
        return items;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "TFROBDataK6 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getTytul()=" + getTitle() + ", getPozycje()=" + getItems()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
