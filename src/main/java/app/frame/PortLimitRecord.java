/*
 * Holds a name, a code and two numeric values, limit and threshold, and converts them to and from
 * serial and FTP manager packet text. Both values are written with no decimals. Both constructors
 * check the serial encoding against recordLength, so the format widths bound every field. Parsing
 * failures on either transport are reported as EXCEPTION_0E with the raw text.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortLimitRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	formatCode		= "h";
	private final String	marker			= "#00";

	/**
	 * The serial body is 61 characters: 1+1+3 for the codes and marker, two 18-wide text fields
	 * and two 10-wide numbers.
	 */
	private final int		recordLength	= 67;

	public final String		name;
	public final String		code;
	public final double		limit;
	public final double		threshold;

	private final boolean	enabled;

	/**
	 * A name or code over 18 characters, or a value whose rounded form needs more than 10
	 * characters, such as 10,000,000,000, throws EXCEPTION_0E.
	 */
	public PortLimitRecord(final String name, final String code, final double limit, final double threshold, final boolean enabled) throws FiscalException
	{
		this.name = name;
		this.code = code;
		this.limit = limit;
		this.threshold = threshold;
		this.enabled = enabled;

		final String s = this.toMessage(ChannelType.SERIAL_PORT).text();
		if (s.length() != this.recordLength)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	public PortLimitRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields: name, code, limit, threshold
				this.name = s.substring(6, 24).trim();
				// Offsets are one past the body positions: name 5-23, code 23-41, limit 41-51 and
				// threshold 51-61 in the formatted body.
				this.code = s.substring(24, 42).trim();
				this.limit = ByteUtil.parseDoubleOr(s.substring(42, 52).trim(), 0);
				this.threshold = ByteUtil.parseDoubleOr(s.substring(52, 62).trim(), 0);
				this.enabled = pkt.isComplete();

				// Every field is re-encoded with fixed widths, so only a value that overflows its
				// width changes the length here.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: name, code, limit, threshold
				final String parts[] = s.split(";");
				// parts[0] holds formatCode and marker, "h#00"; trailing empty fields are dropped,
				// so a missing threshold ends as EXCEPTION_0E.
				this.name = parts[1].trim();
				this.code = parts[2].trim();
				this.limit = ByteUtil.parseDoubleOr(parts[3].trim(), 0);
				this.threshold = ByteUtil.parseDoubleOr(parts[4].trim(), 0);
				this.enabled = pkt.isComplete();
			}
			else
			{
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (final Exception e)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	@Override
	public boolean isReady()
	{
		return this.enabled;
	}

	@Override
	public EcrPacket toMessage(final ChannelType channel_type)
	{
		if (channel_type == ChannelType.SERIAL_PORT)
		{
			// %s%s%s%18s%18s%10.0f%10.0f
			final String code = String.format("%s%s%s%18s%18s%10.0f%10.0f", this.typeCode, this.formatCode, this.marker, this.name, this.code, this.limit, this.threshold);
			// %10.0f rounds half up, so a limit of 1234.5 is written as "      1235" and reads
			// back as 1235.
			return new EcrPacket(ByteUtil.buildFrame(code, this.enabled));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s%s;%s;%s;%.0f;%.0f;
			final String code = String.format("%s%s;%s;%s;%.0f;%.0f;", this.formatCode, this.marker, this.name, this.code, this.limit, this.threshold);
			// The FTP form omits typeCode and begins with formatCode and marker joined.
			return new EcrPacket(code, this.enabled);
		}

		// Any other channel type yields an empty packet rather than an exception.
		return new EcrPacket();
	}
}
