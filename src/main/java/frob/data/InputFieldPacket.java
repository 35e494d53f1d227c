/*
 * Type K7 input-field request with ten string fields, from timeout through value and extra
 * attributes, held at indices 2 to 11. The list constructor and buildValues share that exact
 * order, so a decoded packet re-encodes to the same positions. Only getters are offered, so a
 * packet made with the no-argument constructor encodes its header and ten empty strings.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class InputFieldPacket extends TerminalPacket {
    private String timeout = "";
    private String valueType = "";
    /**
     * Sizes and flags such as maxLength, emptyValue and masking stay strings; nothing here
     * converts or checks them.
     */
    private String maxLength = "";
    private String emptyValue = "";
    private String masking = "";
    private String keyboard = "";
    private String barcodeReader = "";
    private String title = "";
    private String value = "";

    private String extraAttributes = "";

    /**
     * Gets a generated token; getValues builds the list on the first call while it is empty.
     */
    public InputFieldPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.K7);
    }

    /**
     * Each field is read at a fixed index. For example, an eight-value list fills timeout through
     * keyboard and leaves barcodeReader, title, value and extraAttributes empty.
     */
    public InputFieldPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        valueType = readValue(3);
        maxLength = readValue(4);
        emptyValue = readValue(5);
        masking = readValue(6);
        keyboard = readValue(7);
        barcodeReader = readValue(8);
        title = readValue(9);
        value = readValue(10);
        extraAttributes = readValue(11);
    }

    /**
     * Writes twelve values; reordering these lines breaks the match with the indices the list
     * constructor reads.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(valueType);
        addValue(maxLength);
        addValue(emptyValue);
        addValue(masking);
        addValue(keyboard);
        addValue(barcodeReader);
        addValue(title);
        addValue(value);
        addValue(extraAttributes);
    }

    public String getBarcodeReader() {
        return barcodeReader;
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getKeyboard() {
        return keyboard;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public String getMasking() {
        return masking;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getValueType() {
        return valueType;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getEmptyValue() {
        return emptyValue;
    }

    @Override
    public String toString() {
        return "TFROBDataK7 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getTypWartosci()=" + getValueType() + ", getMaksymalnyRozmiar()=" + getMaxLength()
                + ", getWartoscPusta()=" + getEmptyValue() + ", getMaskowanie()=" + getMasking() + ", getKlawiatura()="
                + getKeyboard() + ", getCzytnikKodowKreskowych()=" + getBarcodeReader() + ", getTytul()=" + getTitle()
                + ", getWartosc()=" + getValue() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
