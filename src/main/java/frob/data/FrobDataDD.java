/*
 * Has the same two-field layout as FrobDataD6, a print-data portion followed by extra attributes.
 * It differs only in using MessageType.DD and in its toString label. Fields are empty under a
 * generated token, or read from list indices 2 and 3, and buildValues writes them back in that
 * order after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataDD extends TerminalPacket
{

    private String printDataPortion;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getPrintDataPortion()
    {
        return printDataPortion;
    }

    public FrobDataDD()
    {
        super(TerminalProtocol.generateToken(), MessageType.DD);
        printDataPortion = "";
        extraAttributes = "";
    }

    public FrobDataDD(List<String> list)
    {
        super(list);
        printDataPortion = readValue(2);
        extraAttributes = readValue(3);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(printDataPortion);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataDD [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getPorcjaDanychDoDruku()=" + getPrintDataPortion() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
