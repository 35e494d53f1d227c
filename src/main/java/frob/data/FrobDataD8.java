/*
 * Models a D8 message carrying a result, a graphic hash and extra attributes. The String
 * constructor takes the token from the caller and starts all three fields empty. setResult and
 * setGraphicHash fill the payload before buildValues writes result, hash and attributes after the
 * header, and the list constructor reads the same three values from indices 2 to 4.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import java.util.List;

public class FrobDataD8 extends TerminalPacket
{

    private String result;
    private String graphicHash;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getGraphicHash()
    {
        return graphicHash;
    }
    public String getResult()
    {
        return result;
    }

    /**
     * extraAttributes has no setter, so a packet built through this constructor always writes it
     * as an empty string.
     */
    public FrobDataD8(String s)
    {
        super(s, MessageType.D8);
        result = "";
        graphicHash = "";
        extraAttributes = "";
    }

    public FrobDataD8(List<String> list)
    {
        super(list);
        result = readValue(2);
        graphicHash = readValue(3);
        extraAttributes = readValue(4);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(result);
        addValue(graphicHash);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataD8 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getWynik()="
                + getResult() + ", getSkrotGrafiki()=" + getGraphicHash() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }

    public void setGraphicHash(String graphicHash)
    {
        this.graphicHash = graphicHash;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
