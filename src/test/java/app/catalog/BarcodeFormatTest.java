/*
 * Checks BarcodeFormat against a scale format with prefix "2", a five-digit number, a one-digit
 * PLU group and weight to the thousandth. Item ids and values must be split out correctly, with
 * and without a price verifier digit. Codes of a different prefix, a non-digit number or a wrong
 * length must be refused.
 */
package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Scale barcodes: a 13-digit code is split by its format into prefix, PLU group, item number,
 * optional price verifier and the weight or value digits.
 */
public class BarcodeFormatTest {

    private static BarcodeFormat scaleFormat() {
        BarcodeFormat format = new BarcodeFormat();
        format.setPrefix("2");
        format.setNumberLength(BarcodeFormat.NumberLength.FIVE);
        format.setPluGroup(BarcodeFormat.PluGroup.ONE_DIGIT);
        format.setWeighedPrecision(BarcodeFormat.WeighedPrecision.THOUSANDTH);
        return format;
    }

    @Test
    public void weighedCodeGivesItemNumberAndWeight() throws Exception {
        BarcodeFormat format = scaleFormat();
        // 2 | 9 (PLU group) 1234 | 001250 | 8 (check digit)
        String code = "2912340012508";

        assertTrue(format.isValid(code));
        // The PLU group digit 9 is dropped from the number field "91234", which leaves the item id
        // "1234".
        assertEquals("1234", format.extractItemId(code));
        // The six value digits 001250, read with three decimals, give 1.250.
        assertEquals(0, format.toDecimal(code).toBigDecimal().compareTo(new BigDecimal("1.250")));
    }

    @Test
    public void priceVerifierDigitIsSkippedBeforeTheValue() throws Exception {
        BarcodeFormat format = scaleFormat();
        format.setPriceVerifier(true);
        format.setWeighedPrecision(BarcodeFormat.WeighedPrecision.HUNDREDTH);
        // 2 | 91234 | 7 (verifier) | 01999 | 3
        String code = "2912347019993";

        // The verifier takes one digit from the value field, so 01999 has five digits and, read to
        // the hundredth, gives 19.99.
        assertEquals(0, format.toDecimal(code).toBigDecimal().compareTo(new BigDecimal("19.99")));
    }

    @Test
    public void codeOfPrefixAndNumberOnlyIsPaddedToFullLength() throws Exception {
        BarcodeFormat format = scaleFormat();

        // A code of only prefix and number is padded: it is valid, keeps item id "1234" and has a
        // zero value.
        assertTrue(format.isValid("291234"));
        assertEquals("1234", format.extractItemId("291234"));
        assertTrue(format.toDecimal("291234").isZero());
    }

    @Test
    public void otherPrefixOrNonDigitNumberDoesNotMatch() {
        BarcodeFormat format = scaleFormat();

        // A code with prefix 3, a letter in the number, or 12 digits is refused. The 12-digit case
        // shows that padding applies only to the short prefix-and-number form.
        assertFalse(format.isValid("3912340012508"));
        assertFalse(format.isValid("29A2340012508"));
        assertFalse(format.isValid("291234001250"));
    }
}
