/*
 * Pairs a code with a description and converts them to and from serial and FTP manager packet
 * text. Serial input is read by fixed offsets. The record is then re-encoded, and the length of
 * that text must equal recordLength, which also bounds values passed to the value constructor. FTP
 * input is split on semicolons with no length check. On both paths, any parsing failure is
 * reported as EXCEPTION_0E with the raw text.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortCodeRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	formatCode		= "h";

	/**
	 * The serial body is 38 characters: two codes followed by two right-justified 18-wide fields.
	 */
	private final int		recordLength	= 44;

	public final String		code;
	public final String		description;

	private final boolean	enabled;

	/**
	 * A code or description longer than 18 characters widens its field and makes this constructor
	 * throw EXCEPTION_0E.
	 */
	public PortCodeRecord(final String code, final String description, final boolean enabled) throws FiscalException
	{
		this.code = code;
		this.description = description;
		this.enabled = enabled;

		final String s = this.toMessage(ChannelType.SERIAL_PORT).text();
		if (s.length() != this.recordLength)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	public PortCodeRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields; the rebuilt record must have the expected length
				this.code = s.substring(3, 21).trim();
				// Offsets are one past the body positions toMessage uses (3 and 21 against 2 and
				// 20); trim removes the left padding that %18s adds.
				this.description = s.substring(21, 39).trim();
				this.enabled = pkt.isComplete();

				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields
				final String parts[] = s.split(";", -1);
				// parts[0] holds the format code written by toMessage; the -1 limit keeps the
				// empty string after the final semicolon.
				this.code = parts[1].trim();
				this.description = parts[2].trim();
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
			// %s%s%18s%18s
			final String code = String.format("%s%s%18s%18s", this.typeCode, this.formatCode, this.code, this.description);
			return new EcrPacket(ByteUtil.buildFrame(code, this.enabled));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s;%s;%s;
			final String code = String.format("%s;%s;%s;", this.formatCode, this.code, this.description);
			// Unlike the serial form, the FTP form starts with formatCode alone, for example
			// "h;A1;desc;".
			return new EcrPacket(code, this.enabled);
		}

		return new EcrPacket();
	}
}
