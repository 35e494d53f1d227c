/*
 * Models an SA message carrying an operation type and extra attributes. The no-arg constructor
 * generates a token and leaves both fields empty, and setOperationType is then the only way to
 * fill the payload. The list constructor reads operationType from index 2 and extraAttributes from
 * index 3, matching the order in which buildValues writes them after the header.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class FrobDataSA extends TerminalPacket
{

    private String operationType;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getOperationType()
    {
        return operationType;
    }

    public FrobDataSA()
    {
        super(TerminalProtocol.generateToken(), MessageType.SA);
        operationType = "";
        extraAttributes = "";
    }

    public FrobDataSA(List<String> list)
    {
        super(list);
        operationType = readValue(2);
        extraAttributes = readValue(3);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(operationType);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataSA [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTypOperacji()="
                + getOperationType() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }

    /**
     * Stores the value as given; it is not checked against any set of operation codes here.
     */
    public void setOperationType(String operationType)
    {
        this.operationType = operationType;
    }
}
