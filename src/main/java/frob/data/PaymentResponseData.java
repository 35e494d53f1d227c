/*
 * Models the S2 payment result message: a result code, card token, agent, EFT id, transaction id,
 * amount paid, cashback amount, payment form, message text and extra attributes, all held as
 * strings. The list constructor reads these ten fields from indices 2 to 11, and buildValues
 * writes them back in the same order after the header. The no-arg constructor generates a token
 * and leaves every field empty, and with no setters the contents come only from a parsed list.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import java.util.List;

/**
 * The class name does not follow the FrobData pattern, but toString labels it TFROBDataS2, so log
 * output shows it under that name.
 */
public class PaymentResponseData extends TerminalPacket
{

    private String resultCode;
    private String cardToken;
    private String agent;
    private String eftId;
    private String transactionId;
    /**
     * Amounts are kept exactly as the strings arrive; this class does no parsing, scaling or
     * currency conversion on them.
     */
    private String amountPaid;
    private String cashbackAmount;
    private String paymentForm;
    private String message;
    private String extraAttributes;

    /**
     * The 2 is only part of the name: this getter returns the agent field, which toString reports
     * under the getAgent() label.
     */
    public String getAgent2()
    {
        return agent;
    }

    public String getExtraAttributes()
    {
        return extraAttributes;
    }
    public String getPaymentForm()
    {
        return paymentForm;
    }
    public String getEftId()
    {
        return eftId;
    }
    public String getTransactionId()
    {
        return transactionId;
    }
    public String getMessage()
    {
        return message;
    }
    public String getCashbackAmount()
    {
        return cashbackAmount;
    }
    public String getAmountPaid()
    {
        return amountPaid;
    }
    public String getResultCode()
    {
        return resultCode;
    }
    public String getCardToken()
    {
        return cardToken;
    }

    public PaymentResponseData()
    {
        super(TerminalProtocol.generateToken(), MessageType.S2);
        resultCode = "";
        cardToken = "";
        agent = "";
        eftId = "";
        transactionId = "";
        amountPaid = "";
        cashbackAmount = "";
        paymentForm = "";
        message = "";
        extraAttributes = "";
    }

    public PaymentResponseData(List<String> list)
    {
        super(list);
        // Index 2 holds resultCode and index 11 holds extraAttributes. Adding a field before the
        // end shifts every later index here and the matching addValue position in buildValues.
        resultCode = readValue(2);
        cardToken = readValue(3);
        agent = readValue(4);
        eftId = readValue(5);
        transactionId = readValue(6);
        amountPaid = readValue(7);
        cashbackAmount = readValue(8);
        paymentForm = readValue(9);
        message = readValue(10);
        extraAttributes = readValue(11);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(resultCode);
        addValue(cardToken);
        addValue(agent);
        addValue(eftId);
        addValue(transactionId);
        addValue(amountPaid);
        addValue(cashbackAmount);
        addValue(paymentForm);
        addValue(message);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataS2 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getRezultatKodBledu()="
                + getResultCode() + ", getTokenKartyPlatniczej()=" + getCardToken() + ", getAgent()=" + getAgent2()
                + ", getIdentyfikatorEFT()=" + getEftId() + ", getIdentyfikatorTransakcji()=" + getTransactionId()
                + ", getKwotaZaplacona()=" + getAmountPaid() + ", getKwotaCashbackDoWyplaty()=" + getCashbackAmount()
                + ", getFormaPlatnosci()=" + getPaymentForm() + ", getKomunikat()=" + getMessage() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
