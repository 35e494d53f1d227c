/*
 * Packet with only a generated token and a message type chosen by the caller.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;

public class BasicPacket extends TerminalPacket {
    public BasicPacket(EcrMessage.MessageType type) {
        super(TerminalProtocol.generateToken(), type);
    }

    /**
     * Adds no values, so getValues returns an empty list and calls this again on every call.
     */
    @Override
    protected void buildValues() {
    }

    @Override
    public String toString() {
        return "TFROBData [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + "]";
    }
}
