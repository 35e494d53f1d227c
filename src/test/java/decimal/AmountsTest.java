/*
 * Checks the invoice amount-in-words text: whole złoty spelled out in Polish words, then the
 * grosze as a fraction over 100. Round millions and thousands are spelled as a single word, and a
 * negative amount starts with the word "minus".
 */
package decimal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The amount in words that invoices print ("słownie").
 */
public class AmountsTest {

    @Test
    public void amountIsWrittenInPolishWordsWithGrosze() {
        assertEquals("dwa miliony trzysta czterdzieści pięć tysięcy sześćset siedemdziesiąt osiem zł. 90/100 gr.",
                Amounts.toPolishWords(Amounts.parse("2345678.90")));
        assertEquals("dwadzieścia dwa zł. 5/100 gr.", Amounts.toPolishWords(Amounts.parse("22.05")));
    }

    @Test
    public void roundThousandsHaveNoTrailingZeroWord() {
        assertEquals("milion zł. 0/100 gr.", Amounts.toPolishWords(Amounts.fromInt(1000000)));
        assertEquals("tysiąc zł. 50/100 gr.", Amounts.toPolishWords(Amounts.parse("1000.50")));
        assertEquals("zero zł. 99/100 gr.", Amounts.toPolishWords(Amounts.parse("0.99")));
    }

    @Test
    public void amountAboveTheIntRangeOfGroszeIsWrittenInFull() {
        // 100000000 zł is 10000000000 grosze, above the int maximum of 2147483647, so this amount
        // checks that the words stay right past that range.
        assertEquals("sto milionów zł. 0/100 gr.", Amounts.toPolishWords(Amounts.fromInt(100000000)));
    }

    @Test
    public void negativeAmountIsRoundedAndPrefixedWithMinus() {
        // -5.105 has a half grosz that rounds up in magnitude to 5.11, and the sign is written as
        // the word "minus".
        assertEquals("minus pięć zł. 11/100 gr.", Amounts.toPolishWords(Amounts.parse("-5.105")));
    }
}
