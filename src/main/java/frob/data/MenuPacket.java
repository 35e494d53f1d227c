/*
 * Type K5 menu packet laid out as timeout, title, options ended by an empty value, default option
 * and extra attributes. Because the option count varies, the default option and extra attributes
 * have no fixed index and are read relative to the terminator.
 */
package frob.data;

import app.terminal4.EcrMessage;
import app.terminal4.TerminalProtocol;
import java.util.ArrayList;
import java.util.List;

public class MenuPacket extends TerminalPacket {
    private String timeout = "";
    private String title = "";
    /**
     * getOptions returns this live list, so fill it before encoding.
     */
    private List<String> options = new ArrayList<>();
    private String defaultOption = "";

    private String extraAttributes = "";

    public MenuPacket() {
        super(TerminalProtocol.generateToken(), EcrMessage.MessageType.K5);
    }

    public MenuPacket(List<String> values) {
        super(values);

        timeout = readValue(2);
        title = readValue(3);

        // Example: token, K5, 30, T, a, b, c, an empty string at 7, then 2 and x gives options a,
        // b and c. Reading index 7 leaves iDx at 8, so defaultOption is 2 and extraAttributes is
        // x.
        int iDx = 4;
        String option;

        // options run until the first empty value
        for (; ; ) {
            option = readValue(iDx++);

            if (option.isEmpty()) {
                break;
            }
            else {
                options.add(option);
            }
        }

        // iDx already points past the terminator, so these two reads take the next two positions.
        defaultOption = readValue(iDx++);
        extraAttributes = readValue(iDx);
    }

    @Override
    protected void buildValues() {
        writeHeader();

        addValue(timeout);
        addValue(title);

        for (String option : options) {
            addValue(option);
        }

        // Empty marker that ends the options for the decoder; an empty option in the list would be
        // taken as this marker.
        addValue("");

        addValue(defaultOption);
        addValue(extraAttributes);
    }

    public String getExtraAttributes() {
        return extraAttributes;
    }

    public String getDefaultOption() {
        return defaultOption;
    }

    public List<String> getOptions() {
        return options;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "TFROBDataK5 [getTokenPakietu()=" + getToken() + ", getTypPakietu()=" + getType() + ", getTimeout()="
                + getTimeout() + ", getTytul()=" + getTitle() + ", getOpcje()=" + getOptions()
                + ", getNumerDomyslnejOpcji()=" + getDefaultOption() + ", getDodatkoweAtrybuty()="
                + getExtraAttributes() + "]";
    }
}
