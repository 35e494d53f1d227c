/*
 * Models a D3 message with two payload fields, a print-cancel command and extra attributes. Both
 * are fixed at construction: empty strings under a generated token for the no-arg form, or list
 * indices 2 and 3 for the parsing form. buildValues emits them in that same order after the
 * header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataD3 extends TerminalPacket
{

    private String printCancelCommand;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getPrintCancelCommand()
    {
        return printCancelCommand;
    }

    public FrobDataD3()
    {
        super(TerminalProtocol.generateToken(), MessageType.D3);
        printCancelCommand = "";
        extraAttributes = "";
    }

    public FrobDataD3(List<String> list)
    {
        super(list);
        // The read order here (2, then 3) is kept in step with the addValue order in buildValues,
        // so a packet read from a list and rebuilt lays its fields out the same way.
        printCancelCommand = readValue(2);
        extraAttributes = readValue(3);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(printCancelCommand);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataD3 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType()
                + ", getPolecenieAnulowaniaWydruku()=" + getPrintCancelCommand() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
