/*
 * Reads a zone entry of eight fields from serial or FTP manager packet text and writes it back
 * out. Records come only from a packet. Readiness is fixed at true, and the serial frame and FTP
 * packet are always built with true rather than a flag read from the packet. Serial input is
 * re-encoded and its length checked against recordLength. Any failure on either path reaches the
 * caller as EXCEPTION_0E.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortZoneRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	formatCode		= "j";

	/**
	 * Fixed at true, so isReady never reports false for this record.
	 */
	private final boolean	enabled			= true;

	/**
	 * The serial body is 47 characters: two codes and widths 1, 30, 2, 1, 6, 2, 1 and 2 for the
	 * eight fields.
	 */
	private final int		recordLength	= 53;

	public final int		unit;
	public final String		name;
	public final int		count;
	public final int		rank;
	public final String		code;
	public final int		priority;
	public final int		level;
	public final int		zone;

	public PortZoneRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields: unit, name, count, rank, code, priority, level, zone
				this.unit = ByteUtil.parseIntOr(s.substring(3, 4).trim(), -1);
				// Offsets are one past the body positions: unit 2, name 3-33, count 33-35, rank
				// 35, code 36-42, priority 42-44, level 44 and zone 45-47.
				this.name = s.substring(4, 34).trim();
				this.count = ByteUtil.parseIntOr(s.substring(34, 36).trim(), -1);
				this.rank = ByteUtil.parseIntOr(s.substring(36, 37).trim(), -1);
				this.code = s.substring(37, 43).trim();
				this.priority = ByteUtil.parseIntOr(s.substring(43, 45).trim(), -1);
				this.level = ByteUtil.parseIntOr(s.substring(45, 46).trim(), -1);
				this.zone = ByteUtil.parseIntOr(s.substring(46, 48).trim(), -1);

				// If a value of -1 were stored in a 1-wide field such as unit, rank or level, it
				// would print as "-1" and make the rebuilt text one character too long.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: unit, name, count, rank, code, priority, level, zone
				final String parts[] = s.split(";");
				// parts[0] is the format code; trailing empty fields are dropped, so an empty zone
				// field leaves parts[8] missing and ends as EXCEPTION_0E.
				this.unit = ByteUtil.parseIntOr(parts[1].trim(), -1);
				this.name = parts[2].trim();
				this.count = ByteUtil.parseIntOr(parts[3].trim(), -1);
				this.rank = ByteUtil.parseIntOr(parts[4].trim(), -1);
				this.code = parts[5].trim();
				this.priority = ByteUtil.parseIntOr(parts[6].trim(), -1);
				this.level = ByteUtil.parseIntOr(parts[7].trim(), -1);
				this.zone = ByteUtil.parseIntOr(parts[8].trim(), -1);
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
			// %s%s%1d%30s%2d%1d%6s%2d%1d%2d
			final String code = String.format("%s%s%1d%30s%2d%1d%6s%2d%1d%2d", this.typeCode, this.formatCode, this.unit, this.name, this.count, this.rank, this.code,
					this.priority, this.level, this.zone);
			// Always framed with true, unlike the other records, which pass a flag read from the
			// packet.
			return new EcrPacket(ByteUtil.buildFrame(code, true));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s;%d;%s;%d;%d;%s;%d;%d;%d;
			final String code = String.format("%s;%d;%s;%d;%d;%s;%d;%d;%d;", this.formatCode, this.unit, this.name, this.count, this.rank, this.code, this.priority, this.level,
					this.zone);
			return new EcrPacket(code, true);
		}

		// Any other channel type yields an empty packet rather than an exception.
		return new EcrPacket();
	}
}
