/*
 * Holds a unit, count, label and two flag sets under marker "#02", and converts them to and from
 * serial and FTP manager packet text. On the serial path fields are read by fixed offsets and the
 * record is re-encoded. The length of that text must equal recordLength, and the value constructor
 * applies the same check to caller input. The FTP path splits on semicolons and skips the first
 * part. On both paths, any failure surfaces as EXCEPTION_0E.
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

public class PortFlagPairRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	sourceCode		= "D";
	private final String	marker			= "#02";

	/**
	 * The serial body is 44 characters: 1+1+3 for the codes and marker, then 1, 2, 20, 8 and 8 for
	 * the fields.
	 */
	private final int		recordLength	= 50;

	public final int		unit;
	public final int		count;
	public final String		label;
	public final BitSet		flagsA;
	public final BitSet		flagsB;

	private final boolean	enabled;

	/**
	 * A unit outside 0 to 9, a count above 99, a label over 20 characters or flag hex wider than 8
	 * widens the body and throws EXCEPTION_0E.
	 */
	public PortFlagPairRecord(final int unit, final int count, final String label, final BitSet flagsA, final BitSet flagsB, final boolean enabled) throws FiscalException
	{
		this.unit = unit;
		this.count = count;
		this.label = label;
		this.flagsA = flagsA;
		this.flagsB = flagsB;
		this.enabled = enabled;

		final String s = this.toMessage(ChannelType.SERIAL_PORT).text();
		if (s.length() != this.recordLength)
		{
			throw new FiscalException(ErrorCode.EXCEPTION_0E, s);
		}
	}

	public PortFlagPairRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width fields: unit, count, label, flagsA, flagsB
				this.unit = ByteUtil.parseIntOr(s.substring(6, 7).trim(), -1);
				// Offsets are one past the body positions from toMessage, where unit sits at 5,
				// count at 6, label at 8 and the flag words at 28 and 36.
				this.count = ByteUtil.parseIntOr(s.substring(7, 9).trim(), -1);
				this.label = s.substring(9, 29).trim();
				this.flagsA = ByteUtil.hexToBitSet(s.substring(29, 37).trim());
				this.flagsB = ByteUtil.hexToBitSet(s.substring(37, 45).trim());
				this.enabled = pkt.isComplete();

				// %02d zero-pads the count, so 5 is written as "05"; a count of 100 takes three
				// characters and fails this check.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: unit, count, label, flagsA, flagsB
				final String parts[] = s.split(";");
				// parts[0] is "D#02"; trailing empty fields are dropped by split, so an empty
				// flagsB field leaves parts[5] missing and ends as EXCEPTION_0E.
				this.unit = ByteUtil.parseIntOr(parts[1].trim(), -1);
				this.count = ByteUtil.parseIntOr(parts[2].trim(), -1);
				this.label = parts[3].trim();
				this.flagsA = ByteUtil.hexToBitSet(parts[4].trim());
				this.flagsB = ByteUtil.hexToBitSet(parts[5].trim());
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
			// %s%s%s%1d%02d%-20s%8s%8s
			final String code = String.format("%s%s%s%1d%02d%-20s%8s%8s", this.typeCode, this.sourceCode, this.marker, this.unit, this.count, this.label,
					ByteUtil.bitSetToHex(this.flagsA), ByteUtil.bitSetToHex(this.flagsB));
			// The label is left-justified here, so trim on reading strips trailing padding, not
			// leading padding.
			return new EcrPacket(ByteUtil.buildFrame(code, this.enabled));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s%s;%d;%d;%s;%s;%s;
			final String code = String.format("%s%s;%d;%d;%s;%s;%s;", this.typeCode, this.marker, this.unit, this.count, this.label, ByteUtil.bitSetToHex(this.flagsA),
					ByteUtil.bitSetToHex(this.flagsB));
			return new EcrPacket(code, this.enabled);
		}

		// Any other channel type yields an empty packet.
		return new EcrPacket();
	}
}
