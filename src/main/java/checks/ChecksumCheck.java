/*
 * Validates a ten-character digit string: the first nine digits are weighted 6,5,7,2,3,4,5,6,7,
 * summed, reduced modulo 11 and compared with the tenth digit.
 */
package checks;

import decimal.Amounts;
import decimal.Decimal;

public class ChecksumCheck {

	public static boolean isValid(String s) {
		// suma ważona cyfr 1-9 modulo 11 musi być równa cyfrze kontrolnej
		int sum = Integer.valueOf(String.valueOf(s.charAt(0))) * 6
				+ Integer.valueOf(String.valueOf(s.charAt(1))) * 5
				+ Integer.valueOf(String.valueOf(s.charAt(2))) * 7
				+ Integer.valueOf(String.valueOf(s.charAt(3))) * 2
				+ Integer.valueOf(String.valueOf(s.charAt(4))) * 3
				+ Integer.valueOf(String.valueOf(s.charAt(5))) * 4
				+ Integer.valueOf(String.valueOf(s.charAt(6))) * 5
				+ Integer.valueOf(String.valueOf(s.charAt(7))) * 6
				+ Integer.valueOf(String.valueOf(s.charAt(8))) * 7;
		// For a weighted sum of 134 the remainder is 2, so the tenth digit must be 2; a remainder
		// of 10 matches no single digit, so such strings are rejected.
		Decimal checksum = Amounts.fromInt(sum).divideAndRemainder(Amounts.parse("11"))[1];
		return Integer.valueOf(String.valueOf(s.charAt(9))) == checksum.intValue();
	}
	
}
