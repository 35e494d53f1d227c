/*
 * Builds and parses BER-style tag-length-value records. Static factories join a one- or two-byte
 * tag, an encoded length and a value into one byte array, recording the size of each part. parse
 * cuts one record out of a larger buffer at an offset. The getters use the recorded sizes to read
 * back the tag, the value bytes, and numbers, text or amounts decoded from them. Each instance
 * also keeps a readable description that toString returns.
 */
package tlv;

import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

public class Tlv {

   /**
    * Byte counts of the tag, the length field and the value inside encodeLength; getData slices
    * the value out using them.
    */
   private int tagLength;
   private int lengthSize;
   private int valueLength;

   /**
    * The whole encoded record: tag, then length field, then value.
    */
   private byte[] encodeLength;
   private String description;

   private Tlv() {
   }

   /**
    * Lengths up to 127 take one byte. Larger lengths take 0x80 plus a byte count, followed by the
    * length in big-endian bytes. For example, 300 is hex 12C, whose three digits round up to four,
    * so two bytes follow and the result is 0x82 0x01 0x2C.
    */
   private byte[] lengthBytes(int len) {
      if (len <= 127) {
         return new byte[]{(byte) (0xff & len)};
      } else {
         int l = Integer.toHexString(len).length();
         if (l % 2 != 0) {
            l++;
         }
         int s = l / 2;

         byte[] lb = new byte[]{(byte) (0xff & ((0x80 | s)))};
         byte[] v = new byte[s];

         // The lowest byte is written last, which gives big-endian order.
         for (int i = 0; i < s; i++) {
            v[s - i - 1] = (byte) (0xff & (len >> (i * 8)));
         }
         return StringUtils.concat(lb, v);
      }
   }

   /**
    * The tag is the two bytes given, the length field is built from length, and the value is value
    * as BCD from intToBcd for that length.
    */
   public static Tlv bcdTag(byte byte1, byte byte2, int value, int length) {
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{byte1, byte2};
      byte[] len = tlv.lengthBytes(length);
      byte[] data = StringUtils.intToBcd(value, length);

      tlv.encodeLength = StringUtils.concat(tag, len, data);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = data.length;
      tlv.description = String.format(
              "%02X%02X - BCD value\nValue: %d\nBytes: %s",
              byte1, byte2, value, tlv.describeBytes());

      return tlv;
   }

   /**
    * The amount is scaled to whole hundredths before BCD encoding, so 12.34 becomes 1234;
    * getAmount divides by 100 again.
    */
   public static Tlv amountTag(byte byte1, byte byte2, Decimal value, int length) {
      Decimal abc = value.multiply(Amounts.HUNDRED);
      int tempValue = abc.intValue();
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{byte1, byte2};
      byte[] len = tlv.lengthBytes(length);
      byte[] data = StringUtils.intToBcd(tempValue, length);

      tlv.encodeLength = StringUtils.concat(tag, len, data);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = data.length;
      tlv.description = String.format(
              "%02X%02X - BCD value\nValue: %s\nBytes: %s",
              byte1, byte2, value.format("0.00"), tlv.describeBytes());

      return tlv;
   }

   /**
    * Works like amountTag, but when flag is set a 0x21 byte goes before the BCD digits and is
    * counted in the length field, so a length of 6 is declared as 7.
    */
   public static Tlv amountWithFlagTag(byte byte1, byte byte2, Decimal value, int length, boolean flag) {

      Decimal abc = value.multiply(Amounts.HUNDRED);
      int tempValue = abc.intValue();
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{byte1, byte2};
      byte[] flagByte = flag ? new byte[]{(byte) 0x21} : new byte[0];

      byte[] len = tlv.lengthBytes(length + flagByte.length);
      byte[] data = StringUtils.intToBcd(tempValue, length);

      tlv.encodeLength = StringUtils.concat(tag, len, flagByte, data);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = flagByte.length + data.length;
      tlv.description = String.format(
              "%02X%02X - BCD value\nValue: %s\nBytes: %s",
              byte1, byte2, value.format("0.00"), tlv.describeBytes());

      return tlv;
   }

   /**
    * Uses the single-byte tag 0xDC with an 8-byte value. The text is truncated to 8 characters and
    * left-padded with spaces, so "AB" becomes six spaces followed by AB.
    */
   public static Tlv cashRegisterIdTag(String oper) {
      Tlv tlv = new Tlv();

      int length = 8;
      oper = StringUtils.truncate(oper, length);
      while (oper.length() < length) {
         oper = " " + oper;
      }

      byte[] tag = new byte[]{(byte) 0xdc};
      byte[] len = tlv.lengthBytes(length);
      byte[] data = StringUtils.toBytes(oper);

      tlv.encodeLength = StringUtils.concat(tag, len, data);
      tlv.tagLength = 1;
      tlv.lengthSize = len.length;
      tlv.valueLength = data.length;
      tlv.description = String.format(
              "DC - Cash register ID\nValue: %s\nBytes: %s",
              oper, tlv.describeBytes());

      return tlv;
   }

   /*
       * DE
       * length 2 bytes
       * value 2 bytes
    */
   public static Tlv responseCodeTag(byte byte1, byte byte2) {

      // Here byte1 and byte2 form the value rather than the tag, unlike the numeric and string
      // factories.
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{(byte) 0xde};
      byte[] len = tlv.lengthBytes(2);
      byte[] data = new byte[]{byte1, byte2};

      tlv.encodeLength = StringUtils.concat(tag, len, data);
      tlv.tagLength = 1;
      tlv.lengthSize = len.length;
      tlv.valueLength = 2;
      tlv.description = String.format(
              "DE - Response code\nValue: %02X%02X\nBytes: %s",
              byte1, byte2, tlv.describeBytes());

      return tlv;
   }

   // DF01 - transaction/action type
   public static Tlv transactionTypeTag(byte byte1, byte byte2) {

      Tlv tlv = new Tlv();

      byte[] len = tlv.lengthBytes(2);
      byte[] data = new byte[]{byte1, byte2};

      // The bytes -33 and 1 are 0xDF 0x01. Because 0xDF has its low five bits set, parse and
      // getTag treat it as a two-byte tag.
      tlv.encodeLength = StringUtils.concat(new byte[]{-33, 1}, len, data);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = 2;
      tlv.description = String.format(
              "DF01 - Transaction/action type\nValue: %02X%02X\nBytes: %s",
              byte1, byte2, tlv.describeBytes());

      return tlv;
   }

   /**
    * A one-byte tag followed by a zero length byte and no value.
    */
   public static Tlv emptyTag(byte num) {
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{num};
      byte[] len = tlv.lengthBytes(0);

      tlv.encodeLength = StringUtils.concat(tag, len);
      tlv.tagLength = 1;
      tlv.lengthSize = len.length;
      tlv.valueLength = 0;
      tlv.description = String.format("%02x - Empty tag", num);

      return tlv;
   }

   public static Tlv parse(byte[] value, int offset) {
      Tlv tlv = new Tlv();

      // The offset must point inside the buffer; otherwise parse throws IllegalArgumentException.
      if (offset < 0 || offset >= value.length) {
         throw new IllegalArgumentException("TLV offset out of range: " + offset);
      }

      int pos = offset;
      // Low five bits all set mark a two-byte tag, and exactly one following tag byte is taken.
      if ((value[pos] & 0x1f) == 0x1f) {
         tlv.tagLength = 2;
         pos += 2;
      } else {
         tlv.tagLength = 1;
         pos += 1;
      }

      // The tag may end on the buffer's last byte, but a length byte must still follow it.
      if (pos >= value.length) {
         throw new IllegalArgumentException("TLV truncated: missing length field");
      }

      // In the short form, one byte holds the length. In the long form, the byte is 0x80 plus the
      // count of length bytes that follow, so 0x82 means two more.
      if ((value[pos] & 0x80) == 0) {
         tlv.lengthSize = 1;
      } else {
         tlv.lengthSize = 1 + (value[pos] & 0x7f);
      }

      // More than four length bytes cannot fit in an int, and the whole length field must lie
      // inside the buffer; the long cast keeps the bounds sum from overflowing.
      if (tlv.lengthSize - 1 > Integer.BYTES || (long) pos + tlv.lengthSize > value.length) {
         throw new IllegalArgumentException("TLV invalid length field size: " + tlv.lengthSize);
      }

      tlv.valueLength = tlv.readLength(value, pos);
      // A negative length comes from a four-byte length whose top bit is set, and the value must
      // end within the buffer. For example, 0xDC 0x08 followed by eight bytes at offset 0 yields a
      // 1 + 1 + 8 = 10-byte record.
      if (tlv.valueLength < 0 || (long) pos + tlv.lengthSize + tlv.valueLength > value.length) {
         throw new IllegalArgumentException("TLV value length out of range: " + tlv.valueLength);
      }
      tlv.encodeLength = StringUtils.subArray(
              value, offset,
              tlv.tagLength + tlv.lengthSize + tlv.valueLength);
      tlv.description = String.format("Bytes: %s", tlv.describeBytes());

      return tlv;
   }

   /**
    * The text is converted from UTF8 to the target encoding first. The length field comes from the
    * converted string's length, and valueLength comes from the bytes that toBytes returns.
    */
   public static Tlv stringTag(byte byte1, byte byte2, String value, StringUtils.Encoding encoding) {
      Tlv tlv = new Tlv();

      String converted = StringUtils.convert(value, StringUtils.Encoding.UTF8, encoding);

      byte[] tag = new byte[]{byte1, byte2};
      byte[] len = tlv.lengthBytes(converted.length());
      byte[] data = StringUtils.toBytes(converted);

      tlv.encodeLength = StringUtils.concat(tag, len, data);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = data.length;
      tlv.description = String.format(
              "%02X%02X - string\nText: %s\nBytes: %s",
              byte1, byte2, value, tlv.describeBytes());

      return tlv;
   }

   /**
    * The raw bytes are used unchanged as the value, and their count is the length.
    */
   public static Tlv bytesTag(byte byte1, byte byte2, byte[] value) {
      Tlv tlv = new Tlv();

      byte[] tag = new byte[]{byte1, byte2};
      byte[] len = tlv.lengthBytes(value.length);

      tlv.encodeLength = StringUtils.concat(tag, len, value);
      tlv.tagLength = 2;
      tlv.lengthSize = len.length;
      tlv.valueLength = value.length;
      tlv.description = String.format(
              "%02X%02X - BCD value\nValue: %s\nBytes: %s",
              byte1, byte2, StringUtils.toHex(value), tlv.describeBytes());

      return tlv;
   }

   /**
    * Reads the two forms that lengthBytes writes; long-form bytes are combined big-endian, so 0x82
    * 0x01 0x2C gives 300.
    */
   private int readLength(byte[] value, int offset) {
      int length;
      if ((value[offset] & 0x80) == 0) {
         length = value[offset] & 0xff;
      } else {
         int size = value[offset] & 0x7f;
         length = 0;
         for (int i = 0; i < size; i++) {
            length += (value[offset + 1 + i] & 0xff) << ((size - 1 - i) * 8);
         }
      }
      return length;
   }

   /**
    * Prints every byte of the record as " 0xNN". The factories call it only after encodeLength is
    * set, because it reads that array.
    */
   private String describeBytes() {
      StringBuilder bytes = new StringBuilder();
      for (byte b : this.encodeLength) {
         bytes.append(String.format(" 0x%02X", b));
      }
      return bytes.toString();
   }

   /**
    * Returns the whole record, including tag and length; getData gives the value alone.
    */
   public byte[] getValue() {
      return encodeLength;
   }

   /**
    * A two-byte tag is returned as the first byte times 256 plus the second, so 0xDF 0x01 gives
    * 57089. A one-byte tag is returned as its unsigned value.
    */
   public int getTag() {
      return (encodeLength[0] & 0x1f) == 0x1f
              ? (encodeLength[1] & 0xff) + (encodeLength[0] & 0xff) * 256 : encodeLength[0] & 0xff;
   }

   public byte[] getData() {
      return StringUtils.subArray(encodeLength, tagLength + lengthSize, valueLength);
   }

   /**
    * Decodes the value with the platform default charset, whatever encoding stringTag used.
    */
   public String getString() {
      return new String(getData());
   }

   /**
    * Reads the value as an unsigned big-endian binary number, not BCD; for example, 0x01 0x2C
    * gives 300.
    */
   public int getInt() {

      byte[] value = getData();

      int i = 0;
      for (int idx = 0; idx < value.length; idx++) {
         i += (value[idx] & 0xff) << ((value.length - 1 - idx) * 8);
      }

      return i;
   }

   /**
    * Reads the value as BCD and divides by 100, rounding half-up to two decimals, which reverses
    * amountTag; BCD 0x12 0x34 gives 12.34.
    */
   public Decimal getAmount() {
      Decimal abc = Amounts.fromInt(StringUtils.bcdToInt(getData()));
      return abc.divideHalfUp(Amounts.HUNDRED, 2);
   }

   /**
    * Performs the same BCD read as getAmount, without the division by 100.
    */
   public int getNumber() {
      return StringUtils.bcdToInt(getData());
   }

   @Override
   public String toString() {
      return description;
   }

   /**
    * Gives the hex of the value bytes only, without the tag and length.
    */
   public String getHex() {
      return StringUtils.toHex(getData());
   }
}
