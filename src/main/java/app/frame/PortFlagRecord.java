/*
 * Reads a unit, count, label and one flag set under marker "#01" from serial or FTP manager packet
 * text and writes them back out. Records are created only by parsing. On the serial path the
 * parsed record is re-encoded through toMessage and its text length checked against recordLength.
 * FTP input is split on semicolons without that check. Any failure on either path reaches the
 * caller as EXCEPTION_0E with the raw text.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import java.util.BitSet;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortFlagRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	sourceCode		= "D";
	private final String	marker			= "#01";

	/**
	 * The serial body is 36 characters: 1+1+3 for the codes and marker, then 1, 2, 20 and 8 for
	 * unit, count, label and flags.
	 */
	private final int		recordLength	= 42;

	public final int		unit;
	public final int		count;
	public final String		label;
	public final BitSet		flags;

	private final boolean	enabled;

	public PortFlagRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields: unit, count, label, flags
				this.unit = ByteUtil.parseIntOr(s.substring(6, 7).trim(), -1);
				// Offsets are one past the body positions from toMessage, where count starts at 6,
				// label at 8 and the flag word at 28.
				this.count = ByteUtil.parseIntOr(s.substring(7, 9).trim(), -1);
				this.label = s.substring(9, 29).trim();
				this.flags = ByteUtil.hexToBitSet(s.substring(29, 37).trim());
				this.enabled = pkt.isComplete();

				// Flag hex wider than 8 characters or a label longer than 20 widens the body and
				// fails the length check.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: unit, count, label, flags
				final String parts[] = s.split(";");
				// parts[0] is "D#01" and is skipped; a missing flags field makes parts[4] throw,
				// reported as EXCEPTION_0E.
				this.unit = ByteUtil.parseIntOr(parts[1].trim(), -1);
				this.count = ByteUtil.parseIntOr(parts[2].trim(), -1);
				this.label = parts[3].trim();
				this.flags = ByteUtil.hexToBitSet(parts[4].trim());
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
			// %s%s%s%1d%02d%-20s%8s
			final String code = String.format("%s%s%s%1d%02d%-20s%8s", this.typeCode, this.sourceCode, this.marker, this.unit, this.count, this.label, ByteUtil.bitSetToHex(this.flags));
			// enabled is the isComplete value read from the packet, passed back to buildFrame
			// unchanged.
			return new EcrPacket(ByteUtil.buildFrame(code, this.enabled));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s%s;%d;%d;%s;%s;
			final String code = String.format("%s%s;%d;%d;%s;%s;", this.typeCode, this.marker, this.unit, this.count, this.label, ByteUtil.bitSetToHex(this.flags));
			return new EcrPacket(code, this.enabled);
		}

		// Any other channel type yields an empty packet rather than an exception.
		return new EcrPacket();
	}
}
