/*
 * Mutable connection state shared between the engine's reading thread and its synchronized send
 * and reset methods; fields touched across threads are volatile, and the timestamps are
 * System.currentTimeMillis values compared against the engine's timeouts.
 */
package serial.protocol;

import ecr.protocol.EcrPacket;

public class EngineState {

    volatile ProtocolState connectionState;
    volatile OperatingMode mode;
    volatile boolean active;
    volatile boolean timeoutsHeld;
    volatile boolean pending;
    volatile boolean closing;
    EcrPacket.TransmissionOp source;
    EcrPacket.Command channel;
    EcrPacket.SubCommand encoding;
    String label;
    String statusText;
    String errorText;
    volatile long lastMessageTime;
    volatile long lastReadTime;
    volatile long ackStart;
    int retryCount;
    EcrPacket lastPacket;

    /**
     * MODE_OFF ends both engine loops; reset always returns the mode to MODE_LISTENING.
     */
    enum OperatingMode {
        MODE_OFF,
        MODE_LISTENING,
        MODE_CONNECTING;
    }

    enum ProtocolState {
        STATE_ERROR,
        STATE_IDLE,
        STATE_CONNECTED,
        STATE_DATA_HANDLE,
        STATE_PACKET_RECEIVED,
        STATE_PACKET_SENT,
        STATE_PACKET_ACCEPTED,
        STATE_PACKET_REJECTED,
        STATE_RESETTING,
        STATE_ECOPY;
    }
}
