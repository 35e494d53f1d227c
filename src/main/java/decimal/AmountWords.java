/*
 * Spells a money amount in words. toText rounds it half-up to two places, turns it into a count of
 * hundredths, pads that to 17 digits and cuts it into five three-digit groups plus two cent
 * digits. Each non-zero group is spelled by intToWords and followed by its scale word. The last
 * group is spelled even when it is zero, and the cents are appended as a number over 100.
 */
package decimal;

class AmountWords {

	/**
	 * Prefixes zeros until value reaches qt characters, e.g. ("42", 5) gives "00042"; a value
	 * already qt long or longer comes back unchanged.
	 */
	private String padLeft(String value, int qt) {
		String ret = "";

		for (int i = 0; i < qt - value.length(); i++)
			ret += "0";
		ret += value;

		return ret;
	}

	private class Words {
		String text;

		public Words(String text, int qt) {
			this.text = text; 
		}
	}

	/**
	 * Spells one three-digit group (0 to 999) by hundreds, then tens, then ones, each word
	 * followed by a space; zero and below give "zero".
	 */
	Words intToWords(int amount) {
		int units = 0;
		String ret = "";

		if (amount <= 0)
			return new Words("zero", 0);

		if (amount == 1)
			return new Words("one", 1);

		switch (amount / 100) {
		case 0:
			ret += "";
			break;
		case 1:
			ret += "one hundred ";
			break;
		case 2:
			ret += "two hundred ";
			break;
		case 3:
			ret += "three hundred ";
			break;
		case 4:
			ret += "four hundred ";
			break;
		case 5:
			ret += "five hundred ";
			break;
		case 6:
			ret += "six hundred ";
			break;
		case 7:
			ret += "seven hundred ";
			break;
		case 8:
			ret += "eight hundred ";
			break;
		case 9:
			ret += "nine hundred ";
			break;
		}

		switch ((amount % 100) / 10) {
		case 0:
			break;

		// Ten to nineteen are single words, so the ones digit is spelled here and the method
		// returns before the ones switch, e.g. 215 gives "two hundred fifteen".
		case 1:

			switch (amount % 10) {
			case 0:
				ret += "ten";
				break;
			case 1:
				ret += "eleven";
				break;
			case 2:
				ret += "twelve";
				break;
			case 3:
				ret += "thirteen";
				break;
			case 4:
				ret += "fourteen";
				break;
			case 5:
				ret += "fifteen";
				break;
			case 6:
				ret += "sixteen";
				break;
			case 7:
				ret += "seventeen";
				break;
			case 8:
				ret += "eighteen";
				break;
			case 9:
				ret += "nineteen";
				break;
			}

			return new Words(ret, units);

		case 2:
			ret += "twenty ";
			break;
		case 3:
			ret += "thirty ";
			break;
		case 4:
			ret += "fourty ";
			break;
		case 5:
			ret += "fifty ";
			break;
		case 6:
			ret += "sixty ";
			break;
		case 7:
			ret += "seventy ";
			break;
		case 8:
			ret += "eighty ";
			break;
		case 9:
			ret += "ninety ";
			break;
		}

		switch (amount % 10) {
		case 0:
			break;
		case 1:
			ret += "one";
			break;
		case 2:
			units = 2;
			ret += "two";
			break;
		case 3:
			units = 2;
			ret += "three";
			break;
		case 4:
			units = 2;
			ret += "four";
			break;
		case 5:
			ret += "five";
			break;
		case 6:
			ret += "six";
			break;
		case 7:
			ret += "seven";
			break;
		case 8:
			ret += "eight";
			break;
		case 9:
			ret += "nine";
			break;
		}
		// Trim drops the space left when the group ends on a hundreds or tens word, e.g. 70 gives
		// "seventy".
		return new Words(ret.trim(), units);
	}

	String toPolishWords(Decimal value) {
		Decimal amount = value.roundHalfUp(2);
		boolean isMinus = false;
		if (amount.compareTo2(Amounts.ZERO) < 0) { // jezeli kwota jest ujemna
			isMinus = true;
			amount = amount.negate();
		}

		// Example: 1234.5 becomes 123450 hundredths, padded to "00000000000123450", so the
		// thousands group is 1, the units group 234 and the cents 50.
		String amountStr = padLeft(amount.movePoint(2).toInteger().toString(), 17);
		String pl = "";
		if (isMinus)
			pl += "minus ";

		int trilion = new Integer(amountStr.substring(0, 3));
		if (trilion > 0) {
			pl = pl + intToWords(trilion).text;
			pl = pl + " trilion ";
		}

		int bilion = new Integer(amountStr.substring(3, 6));
		if (bilion > 0) {
			pl = pl + intToWords(bilion).text;
			pl = pl + " bilion ";
		}

		int milion = new Integer(amountStr.substring(6, 9));
		if (milion > 0) {
			pl = pl + intToWords(milion).text;
			pl = pl + " milion ";
		}

		int tys = new Integer(amountStr.substring(9, 12));
		if (tys > 0) {
			pl = pl + intToWords(tys).text;
			pl = pl + " thousand ";
		}

		int jed = new Integer(amountStr.substring(12, 15));
		// The units group is appended even when it is 0, so 0.50 reads "zero zł. 50/100 gr.".
		pl = pl + intToWords(jed).text;

		pl = pl + " zł. ";
		// Parsing the two cent digits as an int drops a leading zero, so 5 hundredths print as
		// 5/100.
		pl = pl + new Integer(amountStr.substring(15, 17)).intValue();

		pl = pl + "/100";
		pl = pl + " ";
		pl = pl + "gr.";

		return pl;
	}
	
	public String toText(Decimal value) {
		return toPolishWords(value);
	}

}
