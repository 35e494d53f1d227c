/*
 * Models a T5 message carrying a protocol version and extra attributes, built only through the
 * no-arg constructor with a generated token. Both fields are assigned only in that constructor, so
 * buildValues writes two empty strings after the header for every instance.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;

public class FrobDataT5 extends TerminalPacket
{

    private String protocolVersion;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    public FrobDataT5()
    {
        super(TerminalProtocol.generateToken(), MessageType.T5);
        protocolVersion = "";
        extraAttributes = "";
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(protocolVersion);
        addValue(extraAttributes);
    }

    /**
     * Like FrobDataT4, this also embeds getValues(), getClass(), hashCode() and the inherited
     * toString() alongside the fields.
     */
    @Override
    public String toString()
    {
        return "TFROBDataT5 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getFields()="
                + getValues() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + ", getWersjaProtokolu()=" + getProtocolVersion() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
