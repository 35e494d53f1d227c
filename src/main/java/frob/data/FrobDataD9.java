/*
 * Models a D9 message with a graphic id, a packet index, graphic data and extra attributes. New
 * packets get a generated token and empty fields, while parsed ones take the four values from
 * indices 2 to 5. buildValues writes them back in that same order after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD9 extends TerminalPacket
{

    private String graphicId;
    private String packetIndex;
    private String graphicData;
    private String extraAttributes;

    public String getGraphicData()
    {
        return graphicData;
    }
    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getGraphicId()
    {
        return graphicId;
    }
    public String getPacketIndex()
    {
        return packetIndex;
    }

    public FrobDataD9()
    {
        super(TerminalProtocol.generateToken(), MessageType.D9);
        graphicId = "";
        packetIndex = "";
        graphicData = "";
        extraAttributes = "";
    }

    public FrobDataD9(List<String> list)
    {
        super(list);
        graphicId = readValue(2);
        // packetIndex stays a string; nothing in this class parses, checks or orders it.
        packetIndex = readValue(3);
        graphicData = readValue(4);
        extraAttributes = readValue(5);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(graphicId);
        addValue(packetIndex);
        addValue(graphicData);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataD9 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getIdGrafiki()="
                + getGraphicId() + ", getIndeksPakietu()=" + getPacketIndex() + ", getDaneGrafiki()=" + getGraphicData()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
