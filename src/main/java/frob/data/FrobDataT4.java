/*
 * Models a T4 message holding a list of supported protocol versions plus extra attributes, with no
 * constructor that reads from a list. The caller supplies the token, setSupportedProtocolVersions
 * fills the only settable field, and buildValues writes the versions and then the attributes after
 * the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;

public class FrobDataT4 extends TerminalPacket
{

    private String supportedProtocolVersions;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getSupportedProtocolVersions()
    {
        return supportedProtocolVersions;
    }

    public FrobDataT4(String s)
    {
        super(s, MessageType.T4);
        supportedProtocolVersions = "";
        extraAttributes = "";
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(supportedProtocolVersions);
        addValue(extraAttributes);
    }

    /**
     * Besides the two fields, this text includes getValues(), getClass(), hashCode() and the
     * inherited toString(), so its output is longer than that of packets which list only their
     * fields.
     */
    @Override
    public String toString()
    {
        return "TFROBDataT4 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getFields()="
                + getValues() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + ", getListaObslugiwanychWersjiProtokolu()=" + getSupportedProtocolVersions()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }

    public void setSupportedProtocolVersions(String supportedProtocolVersions)
    {
        this.supportedProtocolVersions = supportedProtocolVersions;
    }
}
