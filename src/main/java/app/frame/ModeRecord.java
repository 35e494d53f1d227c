/*
 * Parses a band index, a level index and a text under type code % with a #00 trailer from a serial
 * or FTP packet, and re-encodes them the same way. Readiness is not fixed: the packet's isComplete
 * flag is stored and handed to buildFrame and EcrPacket when re-encoding.
 */
package app.frame;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class ModeRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "%";
	private final String trailer = "#00";

	public final int bandIndex;
	public final int levelIndex;
	public final String text;

	/**
	 * Returned by isReady, and passed on as the second argument when this record is turned back
	 * into a packet.
	 */
	private final boolean enabled;
	private final int expectedLength = 34;

	public ModeRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();

		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {

				// %1d holds 0 to 9 only. If parseIntOr yields the -1 fallback, it formats as two
				// characters, so the length check below rejects the packet.
				this.bandIndex = ByteUtil.parseIntOr(message.substring(6, 7).trim(), -1);
				this.levelIndex = ByteUtil.parseIntOr(message.substring(7, 9).trim(), -1);
				this.text = message.substring(9, 29).trim();
				this.enabled = packet.isComplete();

				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

				final String[] data = message.split(";", -1);
				this.bandIndex = ByteUtil.parseIntOr(data[1].trim(), -1);
				this.levelIndex = ByteUtil.parseIntOr(data[2].trim(), -1);
				this.text = data[3].trim();
				this.enabled = packet.isComplete();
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
		return enabled;
	}

	@Override
	public EcrPacket toMessage(Channel2.ChannelType transport) {

		if (transport == Channel2.ChannelType.SERIAL_PORT) {
			// The body is 5 + 1 + 2 + 20 = 28 characters against the expected 34.
			final String message = String.format(
					"%s%s%s%1d%2d%20s", typePrefix, typeCode, trailer, bandIndex, levelIndex, text);

			return new EcrPacket(ByteUtil.buildFrame(message, enabled));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			final String message = String.format("%s%s;%d;%d;%s;", typeCode, trailer, bandIndex, levelIndex, text);
			return new EcrPacket(message, enabled);
		}

		return new EcrPacket();
	}

}
