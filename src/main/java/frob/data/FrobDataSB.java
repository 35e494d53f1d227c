/*
 * Models an SB message with a result code, a message text and extra attributes. All three are set
 * only by the constructors: empty under a generated token for a new packet, or taken from indices
 * 2, 3 and 4 of a parsed list. buildValues writes them in that order after the header. Unlike
 * FrobDataI1, nothing here interprets the code or cleans the message.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataSB extends TerminalPacket
{

    private String resultCode;
    private String message;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getMessage()
    {
        return message;
    }
    public String getResultCode()
    {
        return resultCode;
    }

    public FrobDataSB()
    {
        super(TerminalProtocol.generateToken(), MessageType.SB);
        resultCode = "";
        message = "";
        extraAttributes = "";
    }

    public FrobDataSB(List<String> list)
    {
        super(list);
        resultCode = readValue(2);
        message = readValue(3);
        extraAttributes = readValue(4);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(resultCode);
        addValue(message);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataSB [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getRezultatKodBledu()="
                + getResultCode() + ", getKomunikat()=" + getMessage() + ", getDodatkoweAtrybuty()=" + getExtraAttributes()
                + "]";
    }
}
