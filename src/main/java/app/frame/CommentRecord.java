/*
 * Wraps a single free-text comment under type code B, emitted as a 217-column left-justified
 * serial field or a B;text; FTP line and parsed back from either. The text constructor and the
 * serial parse both validate by re-encoding through toMessage and checking the framed length.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class CommentRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "B";

	public final String text;

	private final boolean valid = true;
	/**
	 * DB plus the 217-wide text is 219 characters, 6 short of this value. Text longer than 217
	 * characters is not cut by %-217s and fails the check.
	 */
	private final int expectedLength = 225;

	public CommentRecord(final String text) throws FiscalException {

		this.text = text;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}
	}

	public CommentRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Characters 3 to 219 hold the text. Trim removes the padding and also any spaces
				// the text began or ended with.
				this.text = message.substring(3, 220).trim();

				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {
				//B;GOOOOD MORNING !;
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

			final String message = String.format("%s%s%-217s", typePrefix, typeCode, text);

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			final String message = String.format("%s;%s;", typeCode, text);
			return new EcrPacket(message, true);
		}

		return new EcrPacket();
	}

}
