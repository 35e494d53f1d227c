/*
 * Holds one tag-length-value element as raw tag, length and value byte arrays. parse decodes an
 * element from a buffer at an offset, and setTagAndValue builds one from a hex tag and a string.
 * toBytes and size give the encoded form. The getters read the tag as a number and the value as an
 * integer, text or hex.
 */
package firstdata;

import fiscal.text.StringUtils;

public class TlvElement
{
	private byte[] tag;
	private byte[] len;
	private byte[] value;

	/**
	 * The length is always two bytes, big-endian, and is taken from the string's character count.
	 */
	public void setTagAndValue( String tagHex, String val )
	{
		tag = fiscal.text.StringUtils.hexToBytes( tagHex );
		len = new byte[2];
		len[0] = (byte)( (val.length() >> 8) & 0xff );
		len[1] = (byte)( (val.length() >> 0) & 0xff );
		value = StringUtils.stringToBytes( val );
	}

	public void parse( byte[] buffer, int startOffset )
	{
		int offset = startOffset;
		int valueLen;

		// A two-byte tag is used when the low five bits are all set, or when the first byte is
		// 0x1A, 0x1B or 0x1C.
		if( (buffer[offset] & 0x1F) == 0x1F || buffer[offset] == 0x1A || buffer[offset] == 0x1B || buffer[offset] == 0x1c )
		{
			// Two-byte tag
			if( offset + 1 >= buffer.length )
			{
				tag = new byte[] { buffer[offset] };
				len = new byte[0];
				value = new byte[0];
				return;
			}
			tag = new byte[2];
			tag[0] = buffer[offset++];
			tag[1] = buffer[offset++];
		}
		else {
			tag = new byte[1];
			tag[0] = buffer[offset++];
		}

		if( offset >= buffer.length )
		{
			len = new byte[0];
			value = new byte[0];
			return;
		}

		// A two-byte big-endian length is used when the high bit is set, when the first length
		// byte is zero, or for tags 1A15 and 1A16; bytes 0x01 0x02 give 258.
		if( (buffer[offset] & 0x80) != 0 || buffer[offset] == 0 ||
				 fiscal.text.StringUtils.bytesToHex(tag).equals("1A15") || fiscal.text.StringUtils.bytesToHex(tag).equals("1A16") )
		{
			// Two-byte length
			if( offset + 1 >= buffer.length )
			{
				len = new byte[0];
				value = new byte[0];
				return;
			}
			len = new byte[2];
			len[0] = buffer[offset++];
			len[1] = buffer[offset++];
			valueLen = (len[1] & 0xff) + ((len[0] & 0xff) << 8);
		}
		else {
			len = new byte[1];
			len[0] = buffer[offset++];
			valueLen = buffer[offset - 1] & 0xff;
		}

		int pos = startOffset + tag.length + len.length;
		// The length is clamped to the bytes remaining, so a truncated buffer yields a shorter
		// value instead of reading past the end.
		valueLen = Math.min( valueLen, buffer.length - pos );
		value = fiscal.text.StringUtils.subBytes( buffer, pos, valueLen );
	}

	public byte[] toBytes()
	{
		return fiscal.text.StringUtils.concatBytes( tag, len, value );
	}

	public int size() { return tag.length + len.length + value.length; }
	/**
	 * Two-byte tags are combined big-endian, so 1A 15 gives 0x1A15.
	 */
	public int getTagValue()
	{
		byte[] arr = tag;
		if( arr.length == 1 )
			return arr[0] & 0xff;
		else
			return ( (arr[0] & 0xff) * 256 + (arr[1] & 0xff) );
	}
	public int getIntValue() { return fiscal.text.StringUtils.bytesToInt( value ); }
	public String getStringValue() { return fiscal.text.StringUtils.convert( fiscal.text.StringUtils.unpackBytes(value), fiscal.text.StringUtils.Encoding.WINDOWS, fiscal.text.StringUtils.Encoding.UTF8 ); }
	public String getHexValue() { return fiscal.text.StringUtils.bytesToHex( value ); }

	@Override
	public String toString()
	{
		StringBuilder line = new StringBuilder();

		// Each encoded byte is rendered as " 0xHH", giving a space-separated hex dump of tag,
		// length and value.
		for ( byte b : toBytes() )
			line.append( String.format( " 0x%02X", b ) );

		return line.toString();
	}
}
