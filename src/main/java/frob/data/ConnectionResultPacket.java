/*
 * Holds a connection result decoded from a value list: connection id at index 2, error code at 3
 * and received data at 4, after the token and type.
 */
package frob.data;

import java.util.List;

public class ConnectionResultPacket extends TerminalPacket {
    private String connectionId = "";
    private String errorCode = "";
    private String receivedData = "";

    /**
     * Missing indices read as empty strings, so a two-value list leaves all three fields empty.
     */
    public ConnectionResultPacket(List<String> values) {
        super(values);

        connectionId = readValue(2);
        errorCode = readValue(3);
        receivedData = readValue(4);
    }

    /**
     * Mirrors the constructor's index order, so a rebuilt list decodes back to the same fields.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(connectionId);
        addValue(errorCode);
        addValue(receivedData);
    }

    public String getReceivedData() {
        return receivedData;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "TFROBDataC2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getIdentyfikatorPolaczenia()=" + getConnectionId() + ", getRezultatKodBledu()="
                + getErrorCode() + ", getDaneOdebrane()=" + getReceivedData() + "]";
    }
}
