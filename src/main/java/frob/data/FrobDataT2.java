/*
 * Models a T2 message holding a protocol version, producer, type and device id, plus extra
 * attributes. The String constructor takes the token from the caller and starts all five fields
 * empty, so the setters can fill the first four; extraAttributes has no setter. The list
 * constructor reads the fields from indices 2 to 6, and buildValues writes all five in that same
 * order after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import java.util.List;

public class FrobDataT2 extends TerminalPacket
{
    private String protocolVersion;
    private String producer;
    /**
     * This field is distinct from the packet type returned by the inherited getType(). toString
     * reports this field under the getTyp() label and getType() under getTypPakietu().
     */
    private String type4;
    private String deviceId;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getProducer()
    {
        return producer;
    }

    public String getType4()
    {
        return type4;
    }

    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    public FrobDataT2(String s)
    {
        super(s, MessageType.T2);
        protocolVersion = "";
        producer = "";
        type4 = "";
        deviceId = "";
        extraAttributes = "";
    }

    public FrobDataT2(List<String> list)
    {
        super(list);
        protocolVersion = readValue(2);
        producer = readValue(3);
        type4 = readValue(4);
        deviceId = readValue(5);
        extraAttributes = readValue(6);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(protocolVersion);
        addValue(producer);
        addValue(type4);
        addValue(deviceId);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataT2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getWersjaProtokolu()="
                + getProtocolVersion() + ", getProducent()=" + getProducer() + ", getTyp()=" + getType4()
                + ", getIdentyfikatorUrzadzenia()=" + getDeviceId() + ", getDodatkoweAtrybuty()=" + getExtraAttributes()
                + "]";
    }

    public void setProtocolVersion(String protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public void setProducer(String producer)
    {
        this.producer = producer;
    }

    /**
     * Despite its name, this method writes type4, not the packet type. getType() is unchanged
     * afterwards, and getType4() returns the new value.
     */
    public void setType(String type)
    {
        this.type4 = type;
    }
}
