/*
 * Carries a code and a label under type code L, converting between the field values and either a
 * fixed-width serial frame or an L;code;label; FTP line. Both constructors rebuild the serial form
 * through toMessage and compare its framed text length with expectedLength, so the widths in
 * toMessage and the parse offsets must agree.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class CallRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "L";

	public final String code;
	public final String label;

	private final boolean valid = true;
	/**
	 * D, L, the %8s code and the %4s label make a 14-character body. Padding never truncates, so a
	 * code over 8 or a label over 4 characters makes the framed text longer than 20 and the check
	 * fails.
	 */
	private final int expectedLength = 20;

	public CallRecord(final String code, final String label) throws FiscalException {

		this.code = code;
		this.label = label;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}
	}

	public CallRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Fields sit one position later than in the body: code in 3–10, label in 11–14.
				// Trim strips the left padding that %8s and %4s add.
				this.code = message.substring(3, 11).trim();
				this.label = message.substring(11, 15).trim();

				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
				final String[] data = message.split(";", -1);
				this.code = data[1].trim();
				this.label = data[2].trim();
			}
			else {
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (Exception e) {
			// This also catches the EXCEPTION_13 and unknown-transport exceptions thrown above, so
			// callers get EXCEPTION_0E with the received text.
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}

	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public EcrPacket toMessage(Channel2.ChannelType transport) {

		if (transport == Channel2.ChannelType.SERIAL_PORT) {

			final String message = String.format("%s%s%8s%4s", typePrefix, typeCode, code, label);

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			final String message = String.format("%s;%s;%s;", typeCode, code, label);
			return new EcrPacket(message, true);
		}

		return new EcrPacket();
	}

}
