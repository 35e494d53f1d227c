package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import java.util.ArrayList;

import org.junit.Test;

/**
 * Customer card lookup: a scanned card number is matched to the stored card format by its length
 * and prefix; the format then gives the discount level and the expiry written in the number.
 */
public class CardFormatListTest {

    private static MapStruct format(int id, String prefix, int codeLength, int discountPos, int datePos, int yearLength) {
        MapStruct row = new MapStruct();
        row.putInteger("CustomerCardFormatId", id);
        row.putString("ExternalId", String.valueOf(id));
        row.putBoolean("IsActive", true);
        row.putInteger("CodeLength", codeLength);
        row.putInteger("PrefixLength", prefix.length());
        row.putInteger("PrefixPosition", 1);
        row.putInteger("YearLength", yearLength);
        row.putInteger("DatePosition", datePos);
        row.putInteger("CustomerCodeLength", 6);
        row.putInteger("CustomerCodePosition", 4);
        row.putInteger("DiscountIdPosition", discountPos);
        row.putString("Prefix", prefix);
        row.putBoolean("IsExpireDate", yearLength > 0);
        row.putBoolean("IsMonth", false);
        row.putBoolean("IsControlDigit", false);
        row.putBoolean("IsAutoRecognize", true);
        row.putString("Name", "Karta " + prefix);
        return row;
    }

    private static CardFormatList formats() throws Exception {
        ArrayList<Struct> rows = new ArrayList<>();
        rows.add(format(1, "990", 13, 4, 0, 0));
        rows.add(format(2, "991", 13, 0, 10, 4));
        rows.add(format(3, "991", 10, 0, 0, 0));
        return new CardFormatList(RecordUtils.wrapList(rows));
    }

    @Test
    public void cardNumberFindsFormatByPrefixAndLength() throws Exception {
        CardFormatList list = formats();

        assertEquals(1, list.findByCardNumber("9902123456000").getId());
        assertEquals(2, list.findByCardNumber("9911234563012").getId());
        assertEquals(3, list.findByCardNumber("9911234567").getId());
        assertNull(list.findByCardNumber("9921234567890"));
        assertNull(list.findByCardNumber("990212345600"));
    }

    @Test
    public void discountLevelComesFromItsPositionOrFromTheCustomer() throws Exception {
        CardFormatList list = formats();

        // digit 2 at position 4 is discount level 3 (levels count from 1)
        assertEquals(3, list.findByCardNumber("9902123456000").getDiscount("9902123456000", "0"));
        // a format without a discount position takes the customer's discount code
        assertEquals(5, list.findByCardNumber("9911234567").getDiscount("9911234567", "4"));
    }

    @Test
    public void expiryYearAndMonthInTheNumberEndTheMonth() throws Exception {
        CustomerCardFormat format = formats().findByCardNumber("9911234563012");

        // yymm "3012": valid through December 2030; "2001": expired at the end of January 2020
        assertFalse(format.isDateExpired("9911234563012"));
        assertTrue(format.isDateExpired("9911234562001"));
    }
}
