/*
 * Spells a money amount in Polish words. It rounds half-up to grosze, drops the sign and writes it
 * as a leading "minus", then turns the amount into a whole number of grosze. That number is
 * left-padded to 17 digits and cut into five three-digit groups plus two grosze digits. wordsFor
 * spells each group and reports a plural form, and formatFull uses that form to pick the matching
 * scale noun. The grosze are not spelled; they are written as digits over 100.
 */
package decimal;

class PolishAmountWriter {

    /**
     * Pairs a group's words with a plural marker read by formatFull. Form 2 picks the nominative
     * plural noun such as "tysiące", any other value picks the genitive plural such as "tysięcy",
     * and 1 is returned only for exactly one.
     */
    private class Phrase {
        String text;
        int form;

        public Phrase(String text, int form) {
            this.text = text;
            this.form = form;
        }

    }

    /**
     * Adds zeros in front until the length is reached, so padLeft("5", 3) gives "005"; a value
     * already that long or longer comes back unchanged.
     */
    private String padLeft(String value, int length) {
        String padding = "";
        for (int i = 0; i < length - value.length(); i++)
            padding += "0";
        return padding + value;
    }

    /**
     * Spells one group of 0 to 999 by joining a hundreds word, a tens word and a units word, then
     * trimming. Input of zero or below gives "zero", and exactly 1 gives "jeden" with form 1.
     * Other results carry form 2 only when the units digit is 2, 3 or 4 outside the teens; for
     * example 234 gives "dwieście trzydzieści cztery" with form 2.
     */
    Phrase wordsFor(int input) {

        String units = "jeden";
        String tens = "";
        String hundreds;
        int pluralCase = 0;

        if (input <= 0) {
            return new Phrase("zero", 0);
        }
        if (input == 1) {
            return new Phrase("jeden", 1);
        }

        // The groups that formatFull passes keep this quotient between 0 and 9; a larger one falls
        // to the default and gets no hundreds word.
        int hundredsDigit = input / 100;

        switch (hundredsDigit) {
            case 0:
                hundreds = "";
                break;
            case 1:
                hundreds = "sto ";
                break;
            case 2:
                hundreds = "dwieście ";
                break;
            case 3:
                hundreds = "trzysta ";
                break;
            case 4:
                hundreds = "czterysta ";
                break;
            case 5:
                hundreds = "pięćset ";
                break;
            case 6:
                hundreds = "sześćset ";
                break;
            case 7:
                hundreds = "siedemset ";
                break;
            case 8:
                hundreds = "osiemset ";
                break;
            case 9:
                hundreds = "dziewięćset ";
                break;
            default:
                hundreds = "";
        }

        int twoDigits = input % 100;
        int tensDigit = twoDigits / 10;

        switch (tensDigit) {
            // Teens return here with form 0, so twelve thousand reads "dwanaście tysięcy"; the
            // hundreds word still comes first, as in 315 giving "trzysta piętnaście".
            case 1:
                switch (twoDigits % 10) {
                    case 0:
                        tens = "dziesięć";
                        break;
                    case 1:
                        tens = "jedenaście";
                        break;
                    case 2:
                        tens = "dwanaście";
                        break;
                    case 3:
                        tens = "trzynaście";
                        break;
                    case 4:
                        tens = "czternaście";
                        break;
                    case 5:
                        tens = "piętnaście";
                        break;
                    case 6:
                        tens = "szesnaście";
                        break;
                    case 7:
                        tens = "siedemnaście";
                        break;
                    case 8:
                        tens = "osiemnaście";
                        break;
                    case 9:
                        tens = "dziewiętnaście";
                        break;
                }
                return new Phrase((hundreds + tens), pluralCase);

            case 2:
                tens = "dwadzieścia ";
                break;
            case 3:
                tens = "trzydzieści ";
                break;
            case 4:
                tens = "czterdzieści ";
                break;
            case 5:
                tens = "pięćdziesiąt ";
                break;
            case 6:
                tens = "sześćdziesiąt ";
                break;
            case 7:
                tens = "siedemdziesiąt ";
                break;
            case 8:
                tens = "osiemdziesiąt ";
                break;
            case 9:
                tens = "dziewięćdziesiąt ";
                break;
        }

        // A units digit of 0 leaves the units word empty, and the trailing spaces on the tens and
        // hundreds words are then removed by the final trim, so 230 gives "dwieście trzydzieści".
        // A units digit of 1 keeps form 0, so 21 thousand reads "dwadzieścia jeden tysięcy".
        int unitsDigit = input % 10;

        switch (unitsDigit) {

            case 0:
                units = "";
                break;
            case 1:
                units = "jeden";
                break;
            case 2:
                units = "dwa";
                pluralCase = 2;
                break;
            case 3:
                units = "trzy";
                pluralCase = 2;
                break;
            case 4:
                units = "cztery";
                pluralCase = 2;
                break;
            case 5:
                units = "pięć";
                break;
            case 6:
                units = "sześć";
                break;
            case 7:
                units = "siedem";
                break;
            case 8:
                units = "osiem";
                break;
            case 9:
                units = "dziewięć";
                break;
        }

        return new Phrase((hundreds + tens + units).trim(), pluralCase);
    }

    /**
     * Worked example: 1234.5 rounds to 1234.50, becomes 123450 grosze and pads to
     * "00000000000123450". The groups are 0, 0, 0, 1 and 234, with 50 grosze, giving "tysiąc
     * dwieście trzydzieści cztery zł. 50/100 gr.".
     */
    String formatFull(Decimal input) {
        Decimal amountRounded = input.roundHalfUp(2);
        boolean isNegative = amountRounded.compareTo(Amounts.ZERO) < 0;
        if (isNegative) {
            amountRounded = amountRounded.negate();
        }

        // amount in grosze, padded to 15 integer digits plus 2 fractional digits
        String digits = String.valueOf(amountRounded.movePoint(2).longValue());
        digits = padLeft(digits, 17);

        String result = "";
        if (isNegative) {
            result += "minus ";
        }
        // Each scale group follows the same rule. Zero adds nothing, exactly 1 adds only the
        // singular noun, form 2 adds the nominative plural, and anything else adds the genitive
        // plural; for example 3 million gives "trzy miliony " and 5 million gives "pięć milionów
        // ".
        int trilionsPart = new Integer(digits.substring(0, 3)).intValue();
        if (trilionsPart == 1) {
            result += "bilion ";
        } else if (trilionsPart > 1) {
            Phrase phrase = wordsFor(trilionsPart);
            result += phrase.text;
            if (phrase.form == 2) {
                result += " biliony ";
            } else {
                result += " bilionów ";
            }
        }

        int billionsPart = new Integer(digits.substring(3, 6)).intValue();
        if (billionsPart == 1) {
            result += "miliard ";
        } else if (billionsPart > 1) {
            Phrase phrase = wordsFor(billionsPart);
            result += phrase.text;
            if (phrase.form == 2) {
                result += " miliardy ";
            } else {
                result += " miliardów ";
            }
        }

        int millionsPart = new Integer(digits.substring(6, 9)).intValue();
        if (millionsPart == 1) {
            result += "milion ";
        } else if (millionsPart > 1) {
            Phrase phrase = wordsFor(millionsPart);
            result += phrase.text;
            if (phrase.form == 2) {
                result += " miliony ";
            } else {
                result += " milionów ";
            }
        }

        int thousandsPart = new Integer(digits.substring(9, 12)).intValue();
        if (thousandsPart == 1) {
            result += "tysiąc ";
        } else if (thousandsPart > 1) {
            Phrase phrase = wordsFor(thousandsPart);
            result += phrase.text;
            if (phrase.form == 2) {
                result += " tysiące ";
            } else {
                result += " tysięcy ";
            }
        }

        int integerPart = new Integer(digits.substring(12, 15)).intValue();

        // "zero" only stands alone: 1000 is "tysiąc zł.", not "tysiąc zero zł.".
        if (integerPart > 0 || trilionsPart + billionsPart + millionsPart + thousandsPart == 0) {
            Phrase phrase = wordsFor(integerPart);
            result += phrase.text;
        } else {
            result = result.trim();
        }

        // The text before this point has no trailing space, so the currency marker is separated by
        // exactly one space.
        result += " zł. ";

        // The grosze are appended as a plain int, so 5 grosze prints as "5/100" rather than
        // "05/100", and a whole amount ends with "0/100 gr.".
        int decimalPart = new Integer(digits.substring(15, 17)).intValue();
        result += decimalPart;

        result += "/100";

        result += " ";
        result += "gr.";

        return result;
    }

    /**
     * Called by Amounts.toPolishWords and passes the value straight to formatFull.
     */
    public String format(Decimal value) {
        return formatFull(value);
    }
}
