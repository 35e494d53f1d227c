/*
 * Carries one small number under type code P, encoded as a single character: '0'–'9' for 0–9 and
 * digit + 0x37 otherwise. It is sent either in a serial frame or as a P;c; FTP line. The parse
 * branches apply the inverse mapping, and the serial branches check the framed length through
 * toMessage.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class DigitRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "P";

	public final int digit;

	private final boolean valid = true;
	/**
	 * The body is always three characters (D, P and the encoded character), so this requires the
	 * framed text to be 6 longer.
	 */
	private final int expectedLength = 9;

	public DigitRecord(final int digit) throws FiscalException {

		this.digit = digit;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}
	}

	public DigitRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				//DP1
				int value = packet.text().charAt(3);
				// '0'..'9' map to 0..9, letters from 'A' map to 10 upwards
				if (value >= 0x30 && value <= 0x39) {
					value = value - 0x30;
				}
				else if (value >= 0x41 && value <= 0x9A) {
					value = value - 0x37;
				}
				// Characters outside both ranges are stored as their raw char code. For example,
				// 'C' is 0x43, and 0x43 minus 0x37 gives 12.
				this.digit = value;

				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
				final String[] data = message.split(";");
				// Only the first character of the second field is read; anything after it in that
				// field is ignored.
				int value = data[1].charAt(0);
				if (value >= 0x30 && value <= 0x39) {
					value = value - 0x30;
				}
				else if (value >= 0x41 && value <= 0x9A) {
					value = value - 0x37;
				}
				this.digit = value;
			}
			else {
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (Exception e) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}

	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public EcrPacket toMessage(Channel2.ChannelType transport) {

		char value;
		// Values outside 0–9 are offset by 0x37: 10 becomes 'A' (0x41) and 12 becomes 'C', which
		// the parse maps back to 12.
		if (digit >= 0 && digit <= 9) {
			value = (char) (digit + 0x30);
		}
		else {
			value = (char) (digit + 0x37);
		}

		if (transport == Channel2.ChannelType.SERIAL_PORT) {
			final String message = String.format("%s%s%s", typePrefix, typeCode, value);

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {

			final String message = String.format("%s;%s;", typeCode, value);

			return new EcrPacket(message, true);
		}

		return new EcrPacket();
	}

}
