/*
 * Builds and reads tag-length-value blocks: a 4-byte tag, a 4-byte length read low byte first,
 * then the value bytes. A block is filled either by parse from a byte array at an offset or by one
 * of the init methods, then read through the as-accessors or written with encode. parse recurses
 * for tag value 0x00020050, splitting that value into counted groups of nested blocks reached
 * through getCount and getChild.
 */
package fenterio.terminal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import fiscal.text.StringUtils;

public class TlvBlock {
	/**
	 * Tag bytes in reverse of their order in the parsed or passed array; getTagValue turns them
	 * back into a number.
	 */
	private byte[] tag;

	private byte[] lengthBytes;

	private byte[] value;

	/**
	 * Number of child groups; set only by parse on composite blocks, otherwise zero.
	 */
	private int count;

	/**
	 * One list of nested blocks per group; null unless the block is composite, so getChild then
	 * throws.
	 */
	private List<List<TlvBlock>> children;

	private boolean composite = false;

	/**
	 * Writes number in decimal ASCII right-aligned in length bytes, padded with '0', e.g. 42 with
	 * length 5 gives "00042"; returns null when the digits do not fit.
	 */
	private static byte[] zeroPad(int number, int length) {
		byte[] result = new byte[length];

		String s0 = ((Integer) number).toString();
		if (s0.length() > length) {
			return null;
		}

		for (int i = 0; i < length; i++) {
			result[i] = (byte) '0';
		}

		int in_offset = length - s0.length();
		int out_offset = 0;

		while (out_offset < s0.length()) {
			result[in_offset++] = (byte) s0.charAt(out_offset++);
		}

		return result;
	}

	public void parse(byte[] bytes, int offset) {
		tag = new byte[4];
		tag[0] = bytes[offset + 3];
		tag[1] = bytes[offset + 2];
		tag[2] = bytes[offset + 1];
		tag[3] = bytes[offset + 0];

		lengthBytes = new byte[4];
		lengthBytes[0] = bytes[offset + 7];
		lengthBytes[1] = bytes[offset + 6];
		lengthBytes[2] = bytes[offset + 5];
		lengthBytes[3] = bytes[offset + 4];

		// Value length from bytes 4 to 7, low byte first: 05 00 00 00 gives 5.
		int count = 0;
		for (int i = 0; i < 4; i++) {
			int value = ((int) bytes[offset + 4 + i]) & 0xff;
			count += value << (8 * i);
		}

		value = StringUtils.subArray(bytes, 8 + offset, count);

		if (getTagValue() == 0x00020050) {
			composite = true;
			// nie ograniczono dlugosci CounterFramea
			byte[] b = new byte[2];
			// The group count is the first two value bytes, low byte first: the hex round trip
			// gives value[1] × 256 + value[0], so 03 00 yields 3.
			b[0] = value[1];
			b[1] = value[0];
			String c0 = StringUtils.toHex(b);
			this.count = Integer.parseInt(c0, 16);
			// From here offset indexes value, starting just after the two count bytes.
			offset = 2;
			children = new ArrayList<List<TlvBlock>>(this.count);

			for (int i = 0; i < this.count; i++) {
				// Each group opens with a 9-byte header; its bytes 4 to 7, low byte first, hold a
				// length one greater than the nested data.
				int l = 0;
				for (int j = 0; j < 4; j++) {
					int lx = ((int) value[offset + 4 + j]) & 0xff;
					l += lx << (8 * j);
				}

				l = l - 1;
				// Example: a group header at offset 2 with length 11 puts 10 bytes of nested
				// blocks at 11 to 20 and the next header at 21.
				offset += 9;

				List<TlvBlock> tmp = new ArrayList<TlvBlock>();

				byte[] child = StringUtils.subArray(value, offset, l);

				int pos = 0;
				TlvBlock block;
				// Nested blocks sit back to back, each stepping pos by its blockSize until the
				// group's bytes are used up.
				while (pos < child.length) {
					block = new TlvBlock();
					block.parse(child, pos);
					tmp.add(block);
					pos += block.blockSize();
				}

				offset += l;
				children.add(tmp);
			}
		}

	}

	public void initBinary(byte[] tag, int size, int value) {
		this.tag = new byte[4];
		this.tag[0] = tag[3];
		this.tag[1] = tag[2];
		this.tag[2] = tag[1];
		this.tag[3] = tag[0];

		lengthBytes = new byte[4];
		lengthBytes[0] = (byte) size;
		lengthBytes[1] = (byte) (size >> 8);
		lengthBytes[2] = (byte) (size >> 16);
		lengthBytes[3] = (byte) (size >> 24);

		// The number is written as big-endian bytes across size bytes: 0x1A with size 2 gives
		// "001a", that is 00 1A.
		String v = Integer.toHexString(value);
		v = StringUtils.padLeft(v, size * 2, '0');
		// An odd digit count gets a leading zero so hexToBytes receives whole bytes.
		if (v.length() % 2 != 0) {
			v = "0" + v;
		}

		this.value = StringUtils.hexToBytes(v);
	}

	public void initNumeric(byte[] tag, int size, int value) {
		this.tag = new byte[4];
		this.tag[0] = tag[3];
		this.tag[1] = tag[2];
		this.tag[2] = tag[1];
		this.tag[3] = tag[0];

		lengthBytes = new byte[4];
		lengthBytes[0] = (byte) size;
		lengthBytes[1] = (byte) (size >> 8);
		lengthBytes[2] = (byte) (size >> 16);
		lengthBytes[3] = (byte) (size >> 24);

		// When value has more digits than size, zeroPad returns null and the value stays null.
		this.value = zeroPad(value, size);
	}

	public void initString(byte[] tag, int size, String v) {
		this.tag = new byte[4];
		this.tag[0] = tag[3];
		this.tag[1] = tag[2];
		this.tag[2] = tag[1];
		this.tag[3] = tag[0];

		// Strings longer than size are cut to size characters, and the length field holds that
		// count.
		int l = v.length() > size ? size : v.length();

		this.lengthBytes = new byte[4];
		this.lengthBytes[0] = (byte) l;
		this.lengthBytes[1] = (byte) (l >> 8);
		this.lengthBytes[2] = (byte) (l >> 16);
		this.lengthBytes[3] = (byte) (l >> 24);

		this.value = StringUtils.toBytes(v, l);
	}

	public byte[] encode() {
		return StringUtils.concat(tag, lengthBytes, value);
	}

	public String asLatin2String() {
		return StringUtils.convertEncoding(StringUtils.bytesToString(value), StringUtils.Encoding.LATINII,
				StringUtils.Encoding.UTF8);
	}

	public String asString() {
		return new String(value);
	}

	public int asBigIntegerValue() {
		// BigInteger reads value as a signed big-endian number, so 00 1A gives 26 and FF gives -1;
		// intValue keeps its low 32 bits.
		return new BigInteger(value).intValue();
	}

	public int asParsedInt() {
		// Expects ASCII decimal digits as initNumeric writes them; any other byte makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(new String(value));
	}

	public String asWindowsString() {

		return StringUtils.convertEncoding(StringUtils.bytesToString(value),
				StringUtils.Encoding.WINDOWS, StringUtils.Encoding.UTF8);

	}

	public int blockSize() {
		// Eight header bytes plus the value; parse uses this to step to the next sibling block.
		return 8 + value.length;
	}

	public int getCount() {
		return count;
	}

	public List<TlvBlock> getChild(int i) {
		return children.get(i);
	}

	public int getTagValue() {
		// Treats the stored bytes as big-endian, which reads the wire bytes low byte first: wire
		// 50 00 02 00 gives 0x00020050.
		return ((int) tag[3] & 255) + ((int) tag[2] & 255) * 256
				+ ((int) tag[1] & 255) * 256 * 256
				+ ((int) tag[0] & 255) * 256 * 256 * 256;

	}

	public boolean isComposite() {
		return composite;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Hex dump of the encoded block, one " 0xNN" per byte.
		for (byte x : encode())
			b.append(String.format(" 0x%02X", x));
		return b.toString();
	}
}
