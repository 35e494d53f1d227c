/*
 * Type B3 packet carrying an encrypted working key, a kcv value and extra attributes at indices 2
 * to 4. An outgoing instance gets a generated token and is filled through the two setters before
 * encoding. A received one is decoded from a list.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class WorkingKeyPacket extends TerminalPacket {
    private String encryptedWorkingKey = "";
    private String kcv = "";

    private String extraAttributes = "";

    /**
     * Set the key and kcv before the first getValues, since the list is built only once while
     * empty.
     */
    public WorkingKeyPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.B3);
    }

    public WorkingKeyPacket(List<String> values) {
        super(values);

        encryptedWorkingKey = readValue(2);
        kcv = readValue(3);
        extraAttributes = readValue(4);
    }

    /**
     * Extra attributes cannot be set on an outgoing packet, so they encode as an empty string.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(encryptedWorkingKey);
        addValue(kcv);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getKcv() {
        return kcv;
    }

    public String getEncryptedWorkingKey() {
        return encryptedWorkingKey;
    }

    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    public void setEncryptedWorkingKey(String encryptedWorkingKey) {
        this.encryptedWorkingKey = encryptedWorkingKey;
    }

    @Override
    public String toString() {
        return "TFROBDataB3 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getZaszyfrowanyKluczRoboczy()=" + getEncryptedWorkingKey() + ", getKCV()=" + getKcv()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
