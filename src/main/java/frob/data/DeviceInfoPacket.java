/*
 * Device description packet of type B1. It is either created fresh with a generated token and
 * filled through setters, or decoded from a value list. Decoding reads version, manufacturer,
 * type, device id and extra attributes from indices 2 to 6. Encoding writes only the first four.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class DeviceInfoPacket extends TerminalPacket {
    private String version = "";
    private String manufacturer = "";
    private String type = "";
    private String deviceId = "";

    /**
     * Filled only by decoding: no setter exists and buildValues does not write it.
     */
    private String extraAttributes = "";

    /**
     * Fields start empty, so set them before the first getValues call. Values are built only while
     * the list is empty, and later setter calls do not reach the returned list.
     */
    public DeviceInfoPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.B1);
    }

    public DeviceInfoPacket(List<String> values) {
        super(values);

        version = readValue(2);
        manufacturer = readValue(3);
        type = readValue(4);
        deviceId = readValue(5);
        extraAttributes = readValue(6);
    }

    /**
     * Produces six values: token, message type, version, manufacturer, device type and device id,
     * in that order.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(version);
        addValue(manufacturer);
        addValue(type);
        addValue(deviceId);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Named getDeviceType because the inherited no-argument getType already returns the
     * MessageType, and Java cannot overload by return type alone.
     */
    public String getDeviceType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setDeviceType(String type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "TFROBDataB1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getWersjaProtokolu()=" + getVersion() + ", getProducent()=" + getManufacturer() + ", getTyp()="
                + getDeviceType() + ", getIdentyfikatorUrzadzenia()=" + getDeviceId() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
