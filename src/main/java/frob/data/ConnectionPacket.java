/*
 * Decodes a received value list into eight connection fields: operation type, connection id,
 * timeout, the two sizes, data to send, address and port. It can also encode them back into the
 * same positions. Indices 0 and 1 hold the token and type, which TerminalPacket reads, so fields
 * start at index 2. Every field stays a string, with no parsing or range check here.
 */
package frob.data;

import java.util.List;

public class ConnectionPacket extends TerminalPacket {
    private String operationType = "";
    private String connectionId = "";
    private String timeout = "";
    private String expectedReceiveSize = "";
    private String maxReceiveBufferSize = "";
    private String dataToSend = "";
    private String address = "";
    private String port = "";

    /**
     * Any index missing from a short list reads as an empty string. For example, a five-value list
     * fills operationType, connectionId and timeout, and the remaining five fields stay empty.
     */
    public ConnectionPacket(List<String> values) {
        super(values);

        operationType = readValue(2);
        connectionId = readValue(3);
        timeout = readValue(4);
        expectedReceiveSize = readValue(5);
        maxReceiveBufferSize = readValue(6);
        dataToSend = readValue(7);
        address = readValue(8);
        port = readValue(9);
    }

    /**
     * Writes the fields at the same indices the constructor reads (2 to 9). getValues runs this
     * only while the value list is empty, so for a list-built packet it returns the source list
     * itself unless that list has since been emptied.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(operationType);
        addValue(connectionId);
        addValue(timeout);
        addValue(expectedReceiveSize);
        addValue(maxReceiveBufferSize);
        addValue(dataToSend);
        addValue(address);
        addValue(port);
    }

    public String getAddress() {
        return address;
    }

    public String getDataToSend() {
        return dataToSend;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getMaxReceiveBufferSize() {
        return maxReceiveBufferSize;
    }

    public String getPort() {
        return port;
    }

    public String getExpectedReceiveSize() {
        return expectedReceiveSize;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getOperationType() {
        return operationType;
    }

    @Override
    public String toString() {
        return "TFROBDataC1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
				+ ", getTypOperacji()=" + getOperationType() + ", getIdentyfikatorPolaczenia()=" + getConnectionId()
				+ ", getTimeout()=" + getTimeout() + ", getSpodziewanaWielkoscOdbieranychDanych()="
				+ getExpectedReceiveSize() + ", getMaksymalnaWielkoscBuforaOdbiorczego()=" + getMaxReceiveBufferSize()
				+ ", getDaneDoWyslania()=" + getDataToSend() + ", getAdres()=" + getAddress() + ", getPort()="
				+ getPort() + "]";
    }
}
