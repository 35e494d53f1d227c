/*
 * Holds a detail entry made of a unit, count, label, address, priority and two flag sets, and
 * converts it to and from serial and FTP manager packet text. The flag sets are stored as BitSets
 * and written as hex text through ByteUtil. Both constructors format the serial form and compare
 * its length with recordLength, so each field width is also an input limit. Reading a packet sets
 * every field or throws EXCEPTION_0E.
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

public class PortDetailRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	sourceCode		= "D";
	/**
	 * Written after the two codes in serial form and joined to typeCode in FTP form; reading never
	 * checks it.
	 */
	private final String	marker			= "#00";

	/**
	 * The serial body is 54 characters: 1+1+3 for the codes and marker, then widths 1, 2, 20, 8,
	 * 2, 8 and 8 for the fields.
	 */
	private final int		recordLength	= 60;

	public final int		unit;
	public final int		count;
	public final String		label;
	public final String		address;
	public final int		priority;
	public final BitSet		flagsA;
	public final BitSet		flagsB;

	private final boolean	enabled;

	/**
	 * A unit outside 0 to 9, a count or priority outside -9 to 99, a label over 20 or an address
	 * over 8 characters, or flag hex wider than 8 makes this throw EXCEPTION_0E.
	 */
	public PortDetailRecord(final int unit, final int count, final String label, final String address, final int priority, final BitSet flagsA, final BitSet flagsB,
			final boolean enabled) throws FiscalException
	{
		this.unit = unit;
		this.count = count;
		this.label = label;
		this.address = address;
		this.priority = priority;
		this.flagsA = flagsA;
		this.flagsB = flagsB;
		this.enabled = enabled;

		final String s = this.toMessage(ChannelType.SERIAL_PORT).text();
		if (s.length() != this.recordLength)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	public PortDetailRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields: unit, count, label, address, priority, flagsA, flagsB
				this.unit = ByteUtil.parseIntOr(s.substring(6, 7).trim(), -1);
				// Offsets index pkt.text(); the formatted body puts unit at 5, so each field here
				// sits one past its body position: count 7-9, label 9-29, address 29-37, priority
				// 37-39 and the flag words 39-47 and 47-55.
				this.count = ByteUtil.parseIntOr(s.substring(7, 9).trim(), -1);
				this.label = s.substring(9, 29).trim();
				this.address = s.substring(29, 37).trim();
				this.priority = ByteUtil.parseIntOr(s.substring(37, 39).trim(), -1);
				this.flagsA = ByteUtil.hexToBitSet(s.substring(39, 47).trim());
				this.flagsB = ByteUtil.hexToBitSet(s.substring(47, 55).trim());
				this.enabled = pkt.isComplete();

				// If a parsed unit of -1 were stored, %1d would print "-1", two characters, and
				// the rebuilt length of 61 would fail this check.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: unit, count, label, address, priority, flagsA, flagsB
				final String parts[] = s.split(";");
				// Without a limit, trailing empties are dropped, so "D#00;1;2;lbl;adr;3;0F;;"
				// loses its empty last flag field and parts[7] throws, ending as EXCEPTION_0E;
				// parts[0] holds "D#00".
				this.unit = ByteUtil.parseIntOr(parts[1].trim(), -1);
				this.count = ByteUtil.parseIntOr(parts[2].trim(), -1);
				this.label = parts[3].trim();
				this.address = parts[4].trim();
				this.priority = ByteUtil.parseIntOr(parts[5].trim(), -1);
				this.flagsA = ByteUtil.hexToBitSet(parts[6].trim());
				this.flagsB = ByteUtil.hexToBitSet(parts[7].trim());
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
			// %s%s%s%1d%2d%20s%8s%2d%8s%8s
			final String code = String.format("%s%s%s%1d%2d%20s%8s%2d%8s%8s", this.typeCode, this.sourceCode, this.marker, this.unit, this.count, this.label, this.address,
					this.priority, ByteUtil.bitSetToHex(this.flagsA), ByteUtil.bitSetToHex(this.flagsB));
			// enabled comes from pkt.isComplete() for parsed records and is passed back here
			// unchanged.
			return new EcrPacket(ByteUtil.buildFrame(code, this.enabled));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s%s;%d;%d;%s;%s;%d;%s;%s;
			final String code = String.format("%s%s;%d;%d;%s;%s;%d;%s;%s;", this.typeCode, this.marker, this.unit, this.count, this.label, this.address, this.priority,
					ByteUtil.bitSetToHex(this.flagsA), ByteUtil.bitSetToHex(this.flagsB));
			// The FTP form leaves out sourceCode, so it opens with typeCode and marker run
			// together.
			return new EcrPacket(code, this.enabled);
		}

		return new EcrPacket();
	}
}
