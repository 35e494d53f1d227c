/*
 * Models a DA message identifying a graphic by id, with extra attributes. A new instance has a
 * generated token and both fields empty, while a parsed one takes graphicId from index 2 and
 * extraAttributes from index 3. buildValues writes them back in that order after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataDA extends TerminalPacket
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

    public FrobDataDA()
    {
        super(TerminalProtocol.generateToken(), MessageType.DA);
        graphicId = "";
        extraAttributes = "";
    }

    public FrobDataDA(List<String> list)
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
        return "TFROBDataDA [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getIdGrafiki()="
                + getGraphicId() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
