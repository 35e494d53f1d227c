/*
 * Type D0 printer status packet with result, printer status, remaining lines and extra attributes.
 * Unlike most packets here, the outgoing constructor takes its token from the caller instead of
 * generating one. Setters fill the three status fields before encoding.
 */
package frob.data;

import app.terminal4.EcrMessage;
import java.util.List;

public class PrinterStatusPacket extends TerminalPacket {
    private String result = "";
    private String printerStatus = "";
    private String linesRemaining = "";

    private String extraAttributes = "";

    /**
     * The given token is written as value 0 when getValues builds the list.
     */
    public PrinterStatusPacket(String token) {
        super(token, EcrMessage.MessageType.D0);
    }

    public PrinterStatusPacket(List<String> values) {
        super(values);

        result = readValue(2);
        printerStatus = readValue(3);
        linesRemaining = readValue(4);
        extraAttributes = readValue(5);
    }

    /**
     * Writes five values; extraAttributes is decoded from index 5 but is not written here.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(result);
        addValue(printerStatus);
        addValue(linesRemaining);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getLinesRemaining() {
        return linesRemaining;
    }

    public String getPrinterStatus() {
        return printerStatus;
    }

    public String getResult() {
        return result;
    }

    public void setLinesRemaining(String linesRemaining) {
        this.linesRemaining = linesRemaining;
    }

    public void setPrinterStatus(String printerStatus) {
        this.printerStatus = printerStatus;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Lists the token and type after the payload fields, whereas the other packets put them first.
     */
    @Override
    public String toString() {
        return "TFROBDataD0 [getWynik()=" + getResult() + ", getStatusWydruku()=" + getPrinterStatus()
                + ", getIloscWolnychLiniiWBuforzeWydruku()=" + getLinesRemaining()
                + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + ", getTokenPakietu()=" + getToken()
                + ", getTypPakietu()=" + getType() + "]";
    }
}
