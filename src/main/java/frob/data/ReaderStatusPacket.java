/*
 * Status packet decoded from a value list, with timeout, nfcReader, ccrReader, mcrReader, monitor,
 * tagEmvNfc and extra attributes at indices 2 to 8. It has only the list constructor, so its
 * message type comes from index 1 of the received list rather than a fixed constant.
 */
package frob.data;

import java.util.List;

public class ReaderStatusPacket extends TerminalPacket {
    private String timeout = "";
    private String nfcReader = "";
    private String ccrReader = "";
    private String mcrReader = "";
    private String monitor = "";
    private String tagEmvNfc = "";

    private String extraAttributes = "";

    /**
     * A list shorter than nine values leaves the later fields empty. For example, six values fill
     * timeout through mcrReader only.
     */
    public ReaderStatusPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        nfcReader = readValue(3);
        ccrReader = readValue(4);
        mcrReader = readValue(5);
        monitor = readValue(6);
        tagEmvNfc = readValue(7);
        extraAttributes = readValue(8);
    }

    /**
     * Writes nine values in constructor order; getValues calls this only when the list it holds is
     * empty.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(nfcReader);
        addValue(ccrReader);
        addValue(mcrReader);
        addValue(monitor);
        addValue(tagEmvNfc);
        addValue(extraAttributes);
    }

    public String getCcrReader() {
        return ccrReader;
    }

    public String getMcrReader() {
        return mcrReader;
    }

    public String getNfcReader() {
        return nfcReader;
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getMonitor() {
        return monitor;
    }

    public String getTagEmvNfc() {
        return tagEmvNfc;
    }

    public String getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "TFROBDataK8 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getCzytnikNFC()=" + getNfcReader() + ", getCzytnikCCR()=" + getCcrReader()
                + ", getCzytnikMCR()=" + getMcrReader() + ", getMonit()=" + getMonitor() + ", getTagEMVNFC()="
                + getTagEmvNfc() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
