/*
 * Type B2 packet with the device identity plus result, module and exponent fields. It is decoded
 * from, or encoded to, positions 2 to 9 in one shared order. Unlike the B1 packet it has no
 * setters, so a freshly constructed instance encodes eight empty strings after its header.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class DeviceModuleInfoPacket extends TerminalPacket {
    private String version = "";
    private String manufacturer = "";
    private String type = "";
    private String deviceId = "";
    private String result = "";
    private String module = "";
    private String exponent = "";

    private String extraAttributes = "";

    /**
     * Uses a newly generated token; values stay empty until getValues builds them.
     */
    public DeviceModuleInfoPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.B2);
    }

    /**
     * Reads indices 2 to 9. A seven-value list, for instance, fills version through result and
     * leaves module, exponent and extra attributes empty.
     */
    public DeviceModuleInfoPacket(List<String> values) {
        super(values);

        version = readValue(2);
        manufacturer = readValue(3);
        type = readValue(4);
        deviceId = readValue(5);
        result = readValue(6);
        module = readValue(7);
        exponent = readValue(8);
        extraAttributes = readValue(9);
    }

    /**
     * Writes ten values in total, ending with extra attributes, so the order matches the
     * constructor exactly.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(version);
        addValue(manufacturer);
        addValue(type);
        addValue(deviceId);
        addValue(result);
        addValue(module);
        addValue(exponent);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModule() {
        return module;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * getType already returns the message type, so this field needs a different getter name.
     */
    public String getDeviceType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public String getExponent() {
        return exponent;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "TFROBDataB2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getWersjaProtokolu()=" + getVersion() + ", getProducent()=" + getManufacturer() + ", getTyp()="
                + getDeviceType() + ", getIdentyfikatorUrzadzenia()=" + getDeviceId() + ", getWynik()=" + getResult()
                + ", getModul()=" + getModule() + ", getWykladnik()=" + getExponent() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
