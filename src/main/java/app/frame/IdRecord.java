/*
 * Parses an identifier text under type code N from a serial frame or an N;text; FTP line and can
 * re-encode it. It has no constructor from field values, so instances come only from received
 * packets. The serial branch checks the re-encoded length.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class IdRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "N";

	public final String text;

	private final boolean valid = true;
	/**
	 * DN plus the right-justified %13s text is 15 characters, so text longer than 13 makes the
	 * framed length miss 21.
	 */
	private final int expectedLength = 21;

	public IdRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {

			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Columns 3 to 15 hold the text; trim strips the left padding that %13s adds.
				this.text = message.substring(3, 16).trim();

				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
				final String[] data = message.split(";", -1);
				this.text = data[1].trim();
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

		if (transport == Channel2.ChannelType.SERIAL_PORT) {

			final String message = String.format("%s%s%13s", typePrefix, typeCode, text);

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			final String message = String.format("%s;%s;", typeCode, text);
			return new EcrPacket(message, true);
		}

		return new EcrPacket();
	}

}
