/*
 * Models a D7 message naming a graphic by id, followed by extra attributes. The no-arg constructor
 * produces a packet with a generated token and empty fields, and the list constructor takes
 * graphicId from index 2 and extraAttributes from index 3. buildValues emits them in that same
 * order after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD7 extends TerminalPacket
{

    private String graphicId;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getGraphicId()
    {
        return graphicId;
    }

    public FrobDataD7()
    {
        super(TerminalProtocol.generateToken(), MessageType.D7);
        graphicId = "";
        extraAttributes = "";
    }

    public FrobDataD7(List<String> list)
    {
        super(list);
        graphicId = readValue(2);
        extraAttributes = readValue(3);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(graphicId);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataD7 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getIdGrafiki()="
                + getGraphicId() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
