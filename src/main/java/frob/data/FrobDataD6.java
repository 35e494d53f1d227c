/*
 * Models a D6 message carrying a portion of print data plus extra attributes. A packet made here
 * gets a generated token and two empty fields, while one parsed from a list takes them from
 * indices 2 and 3. buildValues writes them in that order after the header. Only the constructors
 * assign either field.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD6 extends TerminalPacket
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

    public FrobDataD6()
    {
        super(TerminalProtocol.generateToken(), MessageType.D6);
        printDataPortion = "";
        extraAttributes = "";
    }

    public FrobDataD6(List<String> list)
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
        return "TFROBDataD6 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getPorcjaDanychDoDruku()=" + getPrintDataPortion() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
