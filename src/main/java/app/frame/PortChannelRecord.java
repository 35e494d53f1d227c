/*
 * Holds a channel number, name and label and converts them to and from serial and FTP manager
 * packet text. Records come from caller-supplied values or are parsed from a packet. Both
 * constructors validate by formatting the serial form and checking its length, so every width in
 * toMessage doubles as an input limit. The active flag is taken from the packet on reading and
 * handed back when a packet is built, so a parsed record re-encodes with the same flag it arrived
 * with.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortChannelRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	sourceCode		= "D";

	/**
	 * The serial body is 25 characters: two codes, a 1-wide channel, an 18-wide left-justified
	 * name and a 4-wide label.
	 */
	private final int		recordLength	= 31;

	public final int		channel;
	public final String		name;
	public final String		label;

	private final boolean	active;

	/**
	 * A channel outside 0 to 9, a name longer than 18 or a label longer than 4 characters widens
	 * the serial body, fails the length check and throws EXCEPTION_0E.
	 */
	public PortChannelRecord(final int channel, final String name, final String label, final boolean active) throws FiscalException
	{
		this.channel = channel;
		this.name = name;
		this.label = label;
		this.active = active;

		final String s = this.toMessage(ChannelType.SERIAL_PORT).text();
		if (s.length() != this.recordLength)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	public PortChannelRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields; the rebuilt record must have the expected length
				this.channel = ByteUtil.parseIntOr(s.substring(3, 4).trim().trim(), -1);
				// Offsets index pkt.text(); in the body that toMessage formats, each field starts
				// one position earlier: channel at 2, name at 3 and label at 21.
				this.name = s.substring(4, 22).trim();
				this.label = s.substring(22, 26).trim();
				this.active = pkt.isComplete();

				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields
				final String[] parts = s.split(";", -1);
				// The -1 limit keeps trailing empty strings, so "D;3;main;ab;" gives five parts
				// with an empty last one; parts[0] is the type code and is skipped.
				this.channel = ByteUtil.parseIntOr(parts[1].trim().trim(), -1);
				this.name = parts[2].trim();
				this.label = parts[3].trim();
				this.active = pkt.isComplete();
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
		return this.active;
	}

	@Override
	public EcrPacket toMessage(final ChannelType channel_type)
	{
		if (channel_type == ChannelType.SERIAL_PORT)
		{
			// %s%s%1d%-18s%4s
			final String code = String.format("%s%s%1d%-18s%4s", this.typeCode, this.sourceCode, this.channel, this.name, this.label);
			// Passing active to buildFrame carries the packet's isComplete value through a parse
			// and re-encode cycle.
			return new EcrPacket(ByteUtil.buildFrame(code, this.active));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s;%d;%s;%s;
			final String code = String.format("%s;%d;%s;%s;", this.typeCode, this.channel, this.name, this.label);
			return new EcrPacket(code, this.active);
		}

		// Any other channel type yields an empty packet rather than an exception.
		return new EcrPacket();
	}
}
