/*
 * Models a K0 message carrying a result, an output value and extra attributes. The String
 * constructor takes a caller-supplied token instead of generating one and starts all fields empty.
 * setResult and setOutputValue fill the payload before buildValues writes result, output value and
 * attributes after the header, and the list constructor reads the same three values from indices 2
 * to 4.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import java.util.List;

public class FrobDataK0 extends TerminalPacket
{

    private String result;
    private String outputValue;
    private String extraAttributes;

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getOutputValue()
    {
        return outputValue;
    }
    public String getResult()
    {
        return result;
    }

    public FrobDataK0(String s)
    {
        super(s, MessageType.K0);
        result = "";
        outputValue = "";
        extraAttributes = "";
    }

    public FrobDataK0(List<String> list)
    {
        super(list);
        result = readValue(2);
        outputValue = readValue(3);
        extraAttributes = readValue(4);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(result);
        addValue(outputValue);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataK0 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getWynik()="
                + getResult() + ", getWartoscWyjsciowa()=" + getOutputValue() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }

    /**
     * There is no setter for extraAttributes, so an instance made from a token always writes it
     * empty.
     */
    public void setOutputValue(String outputValue)
    {
        this.outputValue = outputValue;
    }

    public void setResult(String result)
    {
        this.result = result;
    }
}
