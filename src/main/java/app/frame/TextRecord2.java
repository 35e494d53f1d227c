/*
 * Carries one text under type code C, as a 200-column left-justified serial field or a C;text; FTP
 * line, and parses it back from either. The text constructor and the serial parse validate by
 * rebuilding the serial frame through toMessage and comparing its length with expectedLength.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class TextRecord2 implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "C";
	public final String text;

	private final boolean valid = true;
	/**
	 * DC plus 200 text columns is 202 characters, so the framed text must be 6 longer. Text over
	 * 200 characters isn't truncated and fails the check.
	 */
	private final int expectedLength = 208;

	public TextRecord2(final String text) throws FiscalException {

		this.text = text;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}

	}

	public TextRecord2(final EcrPacket packet) throws FiscalException {
		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Columns 3 to 202 hold the text. Trim drops the trailing padding and any spaces
				// the text itself had at either end.
				this.text = message.substring(3, 203).trim();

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
			final String message = String.format("%s%s%-200s", typePrefix, typeCode, text);
			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			final String message = String.format("%s;%s;", typeCode, text);
			return new EcrPacket(message, true);
		}

		return new EcrPacket();
	}

}
