/*
 * Builds, once and in the constructor, the binary receipt frame sent to a terminal, and keeps it
 * for getData. Fields go in a fixed order: start byte 0x02, amount and tax as five-byte
 * little-endian integers, the date as one byte per digit, three position numbers in two bytes
 * each, and the cashier id fitted to 12 characters. addChecksum then completes the frame with an
 * XOR byte.
 */
package app.terminal3;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

public class ReceiptPacket {

	private final byte[] data;

	public ReceiptPacket(Decimal amount, Decimal tax, CalendarDate date, int posnumMam,
			int posnumProd1, int posnumProd2, String cashierId) {

		byte[] bv1 = {0x02};
		// Amount and tax are scaled by Amounts.HUNDRED and truncated by intValue before encoding.
		byte[] kwota = toPaddedBytes(amount.multiply(Amounts.HUNDRED).intValue(), 5);
		byte[] vat = toPaddedBytes(tax.multiply(Amounts.HUNDRED).intValue(), 5);
		byte[] supdate = toDigits(date.format2(""));
		// Position numbers are first folded into 16 bits so they fit in two bytes.
		byte[] posnumMamBytes = toPaddedBytes(wrapTo16Bits(posnumMam), 2);
		byte[] posnumProd1Bytes = toPaddedBytes(wrapTo16Bits(posnumProd1), 2);
		byte[] posnumProd2Bytes = toPaddedBytes(wrapTo16Bits(posnumProd2), 2);
		byte[] cashierIdBytes = StringUtils.toBytes(fitToLength(cashierId, 12));

		byte[] packet = StringUtils.concat(bv1, kwota, vat, supdate, posnumMamBytes, posnumProd1Bytes, 
				posnumProd2Bytes, cashierIdBytes);

		data = addChecksum(packet);
	}

	private byte xorChecksum(byte[] packet) {
		// XOR of every byte: an empty array gives 0, and {0x01, 0x03} gives 0x02.
		byte res = 0;
		for (byte b : packet) {
			res ^= b;
		}
		return res;
	}

	private int wrapTo16Bits(int posnum) {
		// Values up to 0xFFFF pass unchanged. Larger ones are reduced modulo 0xFFFF, with 0 mapped
		// to 0xFFFF so a large value never folds to 0: 65536 gives 1 and 131070 gives 65535.
		if (posnum > 0xFFFF) {
			posnum %= 0xFFFF;
			if (posnum == 0) {
				posnum = 0xFFFF;
			}
		}
		return posnum;
	}

	// The last byte carries the XOR of all bytes between the first and the last one.
	private byte[] addChecksum(byte[] packetWithoutChecksum) {
		byte[] packet = StringUtils.toBytes(String.format("", StringUtils.bytesToString(packetWithoutChecksum)));
		// The checksum overwrites the final byte of the formatted frame instead of being appended.
		packet[packet.length - 1] = this.xorChecksum(StringUtils.subArray(packet, 1, packet.length - 2));
		return packet;
	}

	private byte[] toDigits(String input) {
		byte[] ret = new byte[input.length()];
		for (int i = 0; i < input.length(); i++) {
			// Subtracting 0x30 turns each digit character into its numeric value, so '7' becomes
			// 7; other characters give values outside 0 to 9.
			ret[i] = (byte) (input.charAt(i) - 0x30);
		}
		return ret;
	}

	// Encodes the value little-endian into a fixed-size array.
	private byte[] toPaddedBytes(int value, int desiredSize) {
		String encodedValue = Integer.toHexString(value);
		if (encodedValue.length() % 2 == 1) {
			encodedValue = "" + encodedValue;
		}
		byte[] encodedValueBytes = StringUtils.hexToBytes(encodedValue);
		byte[] ret = new byte[desiredSize];

		// Bytes are copied in reverse into the low end of ret, and the rest stay zero. More source
		// bytes than desiredSize would run past ret and throw ArrayIndexOutOfBoundsException.
		int index = 0;
		for (int i = encodedValueBytes.length - 1; i >= 0; i--) {
			ret[index] = encodedValueBytes[i];
			index++;
		}

		return ret;
	}

	private String fitToLength(String input, int size) {
		// Overlong ids keep their last size characters and short ones are padded on the right with
		// spaces: with size 12, a 14-character id loses its first two characters.
		if (input.length() > size) {
			input = input.substring(input.length() - size, input.length());
		}
		if (input.length() < size) {
			while (input.length() < size) {
				input = input + " ";
			}
		}
		return input;
	}

	/**
	 * Returns the internal array itself, so changes by a caller alter this packet.
	 */
	public byte[] getData() {
		return data;
	}

}
