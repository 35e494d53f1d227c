/*
 * Models a D2 message holding one extra-attributes string after the header. A new packet gets a
 * generated token and an empty string, while a parsed one takes the string from list index 2,
 * which buildValues writes back right after writeHeader.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD2 extends TerminalPacket
{

    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }

    public FrobDataD2()
    {
        super(TerminalProtocol.generateToken(), MessageType.D2);
        extraAttributes = "";
    }

    public FrobDataD2(List<String> list)
    {
        super(list);
        // Indices 0 and 1 are not read here; they are left to super(list).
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
        return "TFROBDataD2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
