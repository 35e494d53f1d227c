/*
 * Models a K1 message whose payload is a single extra-attributes string. It is created empty under
 * a fresh generated token or read from list index 2, and buildValues writes it after the header;
 * the class keeps no other state.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataK1 extends TerminalPacket
{

    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }

    public FrobDataK1()
    {
        super(TerminalProtocol.generateToken(), MessageType.K1);
        extraAttributes = "";
    }

    public FrobDataK1(List<String> list)
    {
        super(list);
        extraAttributes = readValue(2);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataK1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
