/*
 * Wraps a D4 message whose payload is a single extra-attributes string. It is empty under a
 * generated token when created here, read from list index 2 when parsed, and written after the
 * header by buildValues.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD4 extends TerminalPacket
{

    private String extraAttributes;

    public FrobDataD4()
    {
        super(TerminalProtocol.generateToken(), MessageType.D4);
        extraAttributes = "";
    }

    public FrobDataD4(List<String> list)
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

    public String getExtraAttributes()
    {
        return extraAttributes;
    }

    @Override
    public String toString()
    {
        // The labels in this text, such as getTokenPakietu(), are not the Java getter names, so
        // search log output by label rather than by method name.
        return "TFROBDataD4 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
