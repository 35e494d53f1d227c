/*
 * Carries a D1 message whose only payload is an extra-attributes string. The no-arg constructor
 * builds one with a token from TerminalProtocol.generateToken() and an empty payload, the list
 * constructor reads it from index 2, and buildValues writes the header followed by that string.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD1 extends TerminalPacket
{

    private String extraAttributes;

    public FrobDataD1()
    {
        super(TerminalProtocol.generateToken(), MessageType.D1);
        extraAttributes = "";
    }

    public FrobDataD1(List<String> list)
    {
        super(list);
        // Index 2 is the first field after the header, and buildValues writes it back in that same
        // position.
        extraAttributes = readValue(2);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(extraAttributes);
    }

    public String getExtraAttributes()
    {
        return extraAttributes;
    }

    @Override
    public String toString()
    {
        return "TFROBDataD1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
