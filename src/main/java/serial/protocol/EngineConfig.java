/*
 * Plain settings read by SerialPortEngine: role CLIENT makes it open the port itself, using
 * portName and deviceId in its connection loop.
 */
package serial.protocol;

public class EngineConfig {
    public EngineConfig.InterfaceType transport;
    public EngineConfig.ConnectionRole role;
    public String portName;
    public String deviceId;

    public static enum InterfaceType {
        RS232,
        ETHERNET,
        UNKNOWN;

        private InterfaceType() {
        }
    }

    public static enum ConnectionRole {
        SERVER,
        CLIENT,
        UNKNOWN;

        private ConnectionRole() {
        }
    }
}
