/*
 * Models an I1 message carrying a state code, a message text and extra attributes, and can turn
 * them into a status line. Fields come from list indices 2 to 4 when parsed, or start empty under
 * a generated token when created here, and buildValues writes them back in that order.
 * getStateDescription returns the cleaned message text when it is non-empty; otherwise it maps the
 * state number to a fixed Polish phrase.
 */
package frob.data;

import app.terminal4.EcrMessage.MessageType;
import app.terminal4.TerminalProtocol;
import fiscal.text.StringUtils;
import java.util.List;

public class FrobDataI1 extends TerminalPacket
{

    private String state;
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
    // Terminal message if present, otherwise a description of the state code
    public String getStateDescription() {
        // 20 - Oczekiwanie na dane karty platniczej
        int stateNumber = StringUtils.parseInt(state, -1);
        // This default covers any number without a case below, including -1, the value passed to
        // StringUtils.parseInt alongside the state.
        String stateDescription = "Przetwarzanie";
        // Codes are matched exactly, not by range: 100, 101 and 102 each have their own text,
        // while a value such as 95 or 105 keeps the default.
        switch(stateNumber) {
        case 20:
            stateDescription = "Oczekiwanie na dane karty płatniczej";
            break;
        case 30:
            stateDescription = "Sprawdzanie zgodności numeru karty"; // Sprawdzanie zgodnosci numeru karty
            break;
        case 40:
            stateDescription = "Oczekiwanie na identyfikator sprzedawcy";
            break;
        case 50:
            stateDescription = "Weryfikacja hasła Szefa"; // Weryfikacja hasla Szefa
            break;
        case 60:
            stateDescription = "Oczekiwanie na wprowadzenie kwoty transakcji";
            break;
        case 65:
            stateDescription = "Oczekiwanie na wprowadzenie kwoty cashback";
            break;
        case 70:
            stateDescription = "Oczekiwanie na poprzednią kwotę transakcji";
            break;
        case 80:
            stateDescription = "Oczekiwanie na poprzedni kod autoryzacji";
            break;
        case 90:
            stateDescription = "Oczekiwanie na wprowadzenie kodu PIN";
            break;
        case 100:
            stateDescription = "Łączenie z hostem autoryzacyjnym";
            break;
        case 101:
            stateDescription = "Łączenie z hostem autoryzacyjnym – próba 2";
            break;
        case 102:
            stateDescription = "Łączenie z hostem autoryzacyjnym – próba 3"; // Laczenie z hostem autoryzacyjnym – proba 3
            break;
        case 110:
            stateDescription = "Autoryzacja głosowa";
            break;
        case 120:
            stateDescription = "Sprawdzanie podpisu klienta";
            break;
        case 130:
            stateDescription = "Sprawdzanie tożsamości klienta";// Sprawdzanie tozsamosci klienta
            break;
        case 140:
            stateDescription = "Drukowanie potwierdzenia (pozytywna autoryzacja)";
            break;
        case 150:
            stateDescription = "Drukowanie potwierdzenia (odmowa lub błąd)"; // Drukowanie potwierdzenia (odmowa lub blad)
            break;
        case 155:
            stateDescription = "Drukowanie kopii potwierdzenia";
            break;
        case 180:
            stateDescription = "Unieważnienie bieżącej transakcji";
            break;
        case 190:
            stateDescription = "Drukowanie potwierdzenia unieważnienia"; // Drukowanie potwierdzenia uniewaznienia
            break;
        }
        // The switch always runs, and the choice between message and phrase is made only here. A
        // non-empty message is returned with every 0x1F control character removed; since the regex
        // is that single literal character, "A" + 0x1F + "B" becomes "AB". An empty message yields
        // the phrase instead, for example the case 90 text for state "90".
        return message.length() > 0 ? message.replaceAll("\u001f", "") : stateDescription;
    }
    public String getState()
    {
        return state;
    }

    public FrobDataI1()
    {
        super(TerminalProtocol.generateToken(), MessageType.I1);
        state = "";
        message = "";
        extraAttributes = "";
    }

    public FrobDataI1(List<String> list)
    {
        super(list);
        // state stays a string and is converted to a number only inside getStateDescription, so a
        // non-numeric value is kept here and written back unchanged by buildValues.
        state = readValue(2);
        message = readValue(3);
        extraAttributes = readValue(4);
    }

    @Override
    protected void buildValues()
    {
        writeHeader();
        addValue(state);
        addValue(message);
        addValue(extraAttributes);
    }

    @Override
    public String toString()
    {
        return "TFROBDataI1 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getStan()="
                + getState() + ", getKomunikat()=" + getMessage() + ", getDodatkoweAtrybuty()=" + getExtraAttributes()
                + "]";
    }
}
