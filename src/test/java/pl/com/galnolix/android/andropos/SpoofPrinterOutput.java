package pl.com.galnolix.android.andropos;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.junit.rules.ExternalResource;

/**
 * What the app's own spoof printer (the settings' default fiscal printer) prints on System.out
 * while a test captures it; System.out is given back when the test ends.
 */
public class SpoofPrinterOutput extends ExternalResource {

    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Keeps what is printed from now on. */
    public void capture() throws UnsupportedEncodingException {
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    /** Gives System.out back; what was printed stays readable. */
    public void release() {
        System.setOut(console);
    }

    public String text() {
        try {
            return printed.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void after() {
        release();
    }
}
