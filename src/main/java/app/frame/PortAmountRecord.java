/*
 * Reads a single amount from packet text and writes it back out for either transport. A serial
 * port carries it as fixed-width text and an FTP manager as semicolon-separated fields. On the
 * serial path the constructor re-encodes what it parsed through toMessage and compares that text's
 * length with recordLength, so parsing and formatting must keep the same widths. Any failure while
 * reading, including that length mismatch, leaves the constructor as EXCEPTION_0E carrying the raw
 * text.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

@SuppressWarnings("unused")

public class PortAmountRecord implements FiscalRecord
{
	private final String	typeCode		= "D";
	private final String	formatCode		= "k";

	private final boolean	enabled			= true;

	/**
	 * Expected length of the serial packet text; the body formatted in toMessage is 12 characters,
	 * the two codes plus a 10-wide amount.
	 */
	private final int		recordLength	= 18;

	public final double		amount;

	public PortAmountRecord(final EcrPacket pkt) throws FiscalException
	{
		final String s = pkt.text();
		try
		{
			if (pkt.getTransport() == ChannelType.SERIAL_PORT)
			{
				// Fixed-width amount field; the rebuilt record must have the expected length
				this.amount = ByteUtil.parseDoubleOr(s.substring(3, 13).trim(), 0);

				// An amount at or above 10,000,000,000 or at or below -1,000,000,000 widens the
				// %10d field past 10 characters, so the rebuilt length no longer matches.
				if (this.toMessage(ChannelType.SERIAL_PORT).text().length() != this.recordLength)
				{
					throw new FiscalException(ErrorCode.EXCEPTION_13, s);
				}
			}
			else if (pkt.getTransport() == ChannelType.FTP_MANAGER)
			{
				// Semicolon-separated fields: amount
				final String parts[] = s.split(";");
				// split without a limit drops trailing empty strings, so "k;123;" gives ["k",
				// "123"]; a text with no second field throws here and ends as EXCEPTION_0E.
				this.amount = ByteUtil.parseDoubleOr(parts[1].trim(), 0);
			}
			else
			{
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (final Exception e)
		{
			// Also catches the EXCEPTION_13 and EXCEPTION_0E thrown inside the try, so callers
			// only ever see EXCEPTION_0E with the packet text.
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
			// %s%s%10d
			final String code = String.format("%s%s%10d", this.typeCode, this.formatCode, (long) this.amount);
			// The long cast truncates toward zero, so 123.99 is written as "Dk" followed by "
			// 123" and the fraction is lost on a round trip.
			return new EcrPacket(ByteUtil.buildFrame(code, true));
		}
		if (channel_type == ChannelType.FTP_MANAGER)
		{
			// %s;%d;
			final String code = String.format("%s;%d;", this.formatCode, (long) this.amount);
			return new EcrPacket(code, true);
		}

		return new EcrPacket();
	}
}
