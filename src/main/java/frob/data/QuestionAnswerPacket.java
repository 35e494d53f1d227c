/*
 * Type K4 question packet carrying a timeout, question text, two answers and extra attributes at
 * indices 2 to 6. Decoding and encoding share that order. Only getters exist, so a packet created
 * with the no-argument constructor encodes five empty strings after its header.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.List;

public class QuestionAnswerPacket extends TerminalPacket {
    private String timeout = "";
    private String question = "";
    private String answer1 = "";
    private String answer2 = "";
    private String extraAttributes = "";

    public QuestionAnswerPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.K4);
    }

    /**
     * A five-value list, for example, fills timeout, question and answer1, leaving answer2 and
     * extraAttributes empty.
     */
    public QuestionAnswerPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        question = readValue(3);
        answer1 = readValue(4);
        answer2 = readValue(5);
        extraAttributes = readValue(6);
    }

    /**
     * Keep this order in step with the indices the constructor reads, or a re-encoded packet
     * decodes into the wrong fields.
     */
    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(question);
        addValue(answer1);
        addValue(answer2);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getAnswer1() {
        return answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public String getQuestion() {
        return question;
    }

    public String getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "TFROBDataK4 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getPytanie()=" + getQuestion() + ", getOdpowiedz1()=" + getAnswer1()
                + ", getOdpowiedz2()=" + getAnswer2() + ", getDodatkoweAtrybuty()=" + getExtraAttributes() + "]";
    }
}
