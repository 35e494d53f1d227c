package fiscal.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fiscal.printer2.TimeUtils;

import org.junit.Test;

/**
 * The text helpers that receipts and printer drivers lay their lines out with.
 */
public class StringUtilsTest {

    @Test
    public void splitTextWrapsAtWordsAndFillsTheColumns() {
        String[] lines = TimeUtils.splitText("Kawa mrożona z lodami", 10, true, true);

        assertArrayEquals(new String[] { "Kawa      ", "mrożona z ", "lodami    " }, lines);
    }

    @Test
    public void splitTextByCharactersCutsLongWords() {
        String[] lines = TimeUtils.splitText("KSEF-0123456789", 6, false, false);

        assertArrayEquals(new String[] { "KSEF-0", "123456", "789" }, lines);
    }

    @Test
    public void fieldIsPaddedToMinimumAndCutToMaximum() {
        assertEquals("Rabat:    ", StringUtils.padRight("Rabat:", 10, 10, ' '));
        assertEquals("Cappuccino", StringUtils.padRight("Cappuccino duże", 10, 10, ' '));
        assertEquals("--- X ----", StringUtils.center(" X ", 10, '-'));
    }

    @Test
    public void tokensSkipEmptyFieldsAndFallBackToTheDefault() {
        assertEquals("12", StringUtils.getToken("#X5;;12/7\r", 1, ";/\r", "?"));
        assertEquals("?", StringUtils.getToken("#X5;;12/7\r", 3, ";/\r", "?"));
    }

    @Test
    public void deviceCodePagesRoundTripPolishLetters() {
        String device = StringUtils.convert("Żółć", StringUtils.Encoding.UTF8, StringUtils.Encoding.WINDOWS);

        assertEquals("AF F3 B3 E6", StringUtils.formatBytes(StringUtils.toBytes(device)));
        assertEquals("Żółć", StringUtils.convert(device, StringUtils.Encoding.WINDOWS, StringUtils.Encoding.UTF8));
        assertEquals("Zolc", StringUtils.convert("Żółć", StringUtils.Encoding.UTF8, StringUtils.Encoding.ASCII));
    }
}
