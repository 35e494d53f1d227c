/*
 * Terminal packet carrying one extra-attributes string beyond the inherited header: the
 * constructor takes it from readValue(2) after the superclass has consumed the list, and
 * buildValues writes it right after the header.
 */
package frob.data;

import java.util.List;

public class PacketData extends TerminalPacket {

    private String extraAttributes = "";

    public PacketData(List<String> from) {
        super(from);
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
        return "TFROBDataK2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
