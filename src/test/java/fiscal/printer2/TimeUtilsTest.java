package fiscal.printer2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import datetime.CalendarDate;
import datetime.DateUtils;

import org.junit.Test;

/**
 * The line splitting that receipts and printer drivers lay their long texts out with: by words,
 * each line filled to the column count, or by characters.
 */
public class TimeUtilsTest {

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
    public void aShiftThatEndsAsItBeginsHasNoReceiptsPerHour() {
        CalendarDate start = DateUtils.fromMillis(1706700000000L);

        assertEquals("0.00", TimeUtils.formatRateDuration(3, start, start));
    }
}
