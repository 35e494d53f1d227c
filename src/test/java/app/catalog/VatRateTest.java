/*
 * rateOf builds the row the VatRate(Struct) constructor reads. The tests check the value scaled
 * from hundredths, the conversions in both directions, and the marker amounts -1 and -3. The
 * markers are passed straight to the amount constructor, unscaled.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.db.result.MapStruct;
import decimal.Amounts;
import java.math.BigDecimal;

import org.junit.Test;

/**
 * VAT rates as the database stores them (Value in hundredths of a percent, with markers for the
 * zero-rated and exempt rates) and the gross/net conversion of prices.
 */
public class VatRateTest {

    private static VatRate rateOf(int storedValue) {
        MapStruct row = new MapStruct();
        row.putInteger("VatRateId", 1);
        row.putDecimal("Value", new BigDecimal(storedValue));
        row.putString("ExternalId", "1");
        row.putBoolean("IsActive", true);
        return new VatRate(row);
    }

    @Test
    public void storedValueIsReadAsHundredthsOfPercent() {
        // 2300 / 100 = 23, while getValueCents returns the stored 2300 unchanged.
        VatRate rate = rateOf(2300);

        assertEquals(0, rate.getValue().toBigDecimal().compareTo(new BigDecimal("23")));
        assertEquals(2300, rate.getValueCents());
    }

    @Test
    public void grossAndNetPricesConvertBothWays() {
        VatRate rate = rateOf(2300);

        // 100 × 1.23 = 123.00, and 9.99 × 1.23 = 12.2877, which must come back as exactly 12.29,
        // so grossFromNet rounds to two places.
        assertEquals(0, rate.grossFromNet(Amounts.parse("100")).toBigDecimal().compareTo(new BigDecimal("123.00")));
        // netFromGross is rounded half-up here before the comparison, so its own result may carry
        // more places.
        assertEquals(0, rate.netFromGross(Amounts.parse("123")).roundHalfUp(2).toBigDecimal().compareTo(new BigDecimal("100.00")));
        assertEquals(0, rate.grossFromNet(Amounts.parse("9.99")).toBigDecimal().compareTo(new BigDecimal("12.29")));
    }

    @Test
    public void netFromGrossIsTheInverseForAFractionalRate() {
        // 550 is 5.5%: 105.50 / 1.055 = 100.00.
        VatRate rate = rateOf(550);

        assertEquals(0, rate.netFromGross(Amounts.parse("105.50")).roundHalfUp(2).toBigDecimal().compareTo(new BigDecimal("100.00")));
    }

    @Test
    public void markerValuesMeanZeroRatedAndExempt() {
        VatRate zeroRated = new VatRate(Amounts.fromInt(-1));
        VatRate exempt = new VatRate(Amounts.fromInt(-3));

        assertTrue(zeroRated.isZeroRate());
        assertFalse(zeroRated.isExempt());
        assertTrue(zeroRated.getValue().isZero());
        assertTrue(exempt.isExempt());
        assertFalse(exempt.isZeroRate());
        // For the exempt rate, the gross from 10 net is still 10.00, with nothing added.
        assertEquals(0, exempt.grossFromNet(Amounts.parse("10")).toBigDecimal().compareTo(new BigDecimal("10.00")));
    }
}
