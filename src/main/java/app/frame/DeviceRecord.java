/*
 * Holds a device setup under type code A with a #00 trailer: nine small control values carried as
 * hex, two 20-character names, a decimal min/max/step triple and seven hex-encoded BitSet masks.
 * toMessage defines both the fixed-width serial frame and the semicolon-separated FTP line, and
 * the packet constructor reads the same positions or indices back. Both constructors check the
 * serial frame length to confirm every value fits its column, so widths, parse offsets and
 * expectedLength must change together.
 */
package app.frame;

import java.util.BitSet;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class DeviceRecord implements FiscalRecord {

	private final String typePrefix = "D";
	private final String typeCode = "A";
	private final String trailer = "#00";

	public final int ctrlAddr;
	public final int ctrlMode;
	public final int ctrlLevel;
	public final int ctrlGain;
	public final int ctrlTimeout;
	public final int ctrlPeriod;
	public final int ctrlRetry;
	public final int ctrlFlags;
	public final int ctrlCount;
	public final String nameFirst;
	public final String nameSecond;
	public final int valueMin;
	public final int valueMax;
	public final int valueStep;
	public final BitSet maskFirst;
	public final BitSet maskSecond;
	public final BitSet maskThird;
	public final BitSet maskFourth;
	public final BitSet maskFifth;
	public final BitSet maskSixth;
	public final BitSet maskSeventh;

	private final boolean valid = true;
	/**
	 * The body is 5 header characters, 9×2 hex, 2×20 names, 4+4+2 numbers and 7×8 masks:
	 * 5+18+40+10+56 = 129, so the framed text must be 6 longer.
	 */
	private final int expectedLength = 135;

	public DeviceRecord(
			final int ctrlAddr, final int ctrlMode, final int ctrlLevel, final int ctrlGain, final int ctrlTimeout, final int ctrlPeriod, final int ctrlRetry,
			final int ctrlFlags, final int ctrlCount, final String nameFirst, final String nameSecond,
			final int valueMin, final int valueMax, final int valueStep,
			final BitSet maskFirst, final BitSet maskSecond, final BitSet maskThird,
			final BitSet maskFourth, final BitSet maskFifth, final BitSet maskSixth, final BitSet maskSeventh)
			throws FiscalException {

		this.ctrlAddr = ctrlAddr;
		this.ctrlMode = ctrlMode;
		this.ctrlLevel = ctrlLevel;
		this.ctrlGain = ctrlGain;
		this.ctrlTimeout = ctrlTimeout;
		this.ctrlPeriod = ctrlPeriod;
		this.ctrlRetry = ctrlRetry;
		this.ctrlFlags = ctrlFlags;
		this.ctrlCount = ctrlCount;
		this.nameFirst = nameFirst;
		this.nameSecond = nameSecond;
		this.valueMin = valueMin;
		this.valueMax = valueMax;
		this.valueStep = valueStep;
		this.maskFirst = maskFirst;
		this.maskSecond = maskSecond;
		this.maskThird = maskThird;
		this.maskFourth = maskFourth;
		this.maskFifth = maskFifth;
		this.maskSixth = maskSixth;
		this.maskSeventh = maskSeventh;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}
	}

	public DeviceRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Fixed-width frame: nine hex control values, two names, numbering range and seven masks
				this.ctrlAddr = Integer.parseInt(message.substring(6, 8).trim(), 16);
				// Each control column is two hex characters right-justified by %2s. For example,
				// ctrlAddr 10 becomes toHexString "a", is upper-cased and padded to " A", and is
				// parsed back with radix 16 to 10. A value above 0xFF, or a negative one, gives
				// more than two characters and fails the length check.
				this.ctrlMode = Integer.parseInt(message.substring(8, 10).trim(), 16);
				this.ctrlLevel = Integer.parseInt(message.substring(10, 12).trim(), 16);
				this.ctrlGain = Integer.parseInt(message.substring(12, 14).trim(), 16);
				this.ctrlTimeout = Integer.parseInt(message.substring(14, 16).trim(), 16);
				this.ctrlPeriod = Integer.parseInt(message.substring(16, 18).trim(), 16);
				this.ctrlRetry = Integer.parseInt(message.substring(18, 20).trim(), 16);
				this.ctrlFlags = Integer.parseInt(message.substring(20, 22).trim(), 16);
				this.ctrlCount = Integer.parseInt(message.substring(22, 24).trim(), 16);
				// Names are kept untrimmed, so a serial name comes back as the full 20 columns,
				// including the leading spaces %20s adds.
				this.nameFirst = message.substring(24, 44);
				this.nameSecond = message.substring(44, 64);

				// The min, max and step columns are decimal, written with %4d, %4d and %2d, so
				// they fit only -999..9999 and -9..99. The value -1 is passed to parseIntOr as the
				// fallback.
				this.valueMin = ByteUtil.parseIntOr(message.substring(64, 68).trim(), -1);
				this.valueMax = ByteUtil.parseIntOr(message.substring(68, 72).trim(), -1);
				this.valueStep = ByteUtil.parseIntOr(message.substring(72, 74).trim(), -1);

				// Each 8-character mask column is passed whole, untrimmed, to hexToBitSet.
				this.maskFirst = ByteUtil.hexToBitSet(message.substring(74, 82));
				this.maskSecond = ByteUtil.hexToBitSet(message.substring(82, 90));
				this.maskThird = ByteUtil.hexToBitSet(message.substring(90, 98));
				this.maskFourth = ByteUtil.hexToBitSet(message.substring(98, 106));
				this.maskFifth = ByteUtil.hexToBitSet(message.substring(106, 114));
				this.maskSixth = ByteUtil.hexToBitSet(message.substring(114, 122));
				this.maskSeventh = ByteUtil.hexToBitSet(message.substring(122, 130));

				// Re-encoding catches parsed values that no longer fit their columns.
				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

				// Split without a limit drops trailing empty elements, so empty trailing fields
				// leave fewer than 22 elements and an index throws, reported as EXCEPTION_0E.
				// data[0] is A#00 and is ignored.
				final String[] data = message.split(";");
				this.ctrlAddr = Integer.parseInt(data[1].trim(), 16);
				this.ctrlMode = Integer.parseInt(data[2].trim(), 16);
				this.ctrlLevel = Integer.parseInt(data[3].trim(), 16);

				this.ctrlGain = Integer.parseInt(data[4].trim(), 16);
				this.ctrlTimeout = Integer.parseInt(data[5].trim(), 16);
				this.ctrlPeriod = Integer.parseInt(data[6].trim(), 16);
				this.ctrlRetry = Integer.parseInt(data[7].trim(), 16);
				this.ctrlFlags = Integer.parseInt(data[8].trim(), 16);
				this.ctrlCount = Integer.parseInt(data[9].trim(), 16);
				// Unlike the serial branch, FTP names are taken exactly as sent, with no padding.
				this.nameFirst = data[10];
				this.nameSecond = data[11];

				// Unlike the control values, these three FTP fields are decimal, matching the %d
				// in the FTP format.
				this.valueMin = ByteUtil.parseIntOr(data[12].trim(), -1);
				this.valueMax = ByteUtil.parseIntOr(data[13].trim(), -1);
				this.valueStep = ByteUtil.parseIntOr(data[14].trim(), -1);

				this.maskFirst = ByteUtil.hexToBitSet(data[15]);
				this.maskSecond = ByteUtil.hexToBitSet(data[16]);
				this.maskThird = ByteUtil.hexToBitSet(data[17]);
				this.maskFourth = ByteUtil.hexToBitSet(data[18]);
				this.maskFifth = ByteUtil.hexToBitSet(data[19]);
				this.maskSixth = ByteUtil.hexToBitSet(data[20]);
				this.maskSeventh = ByteUtil.hexToBitSet(data[21]);

			}
			else {
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (Exception e) {
			// Any exception in the try, including the EXCEPTION_13 above, is rethrown here as
			// EXCEPTION_0E with the received text.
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

			// The %s and %d widths pad but never truncate, which is why an oversize value shows up
			// as a wrong frame length.
			final String message = String.format(
					"%s%s%s%2s%2s%2s%2s%2s%2s%2s%2s%2s%20s%20s%4d%4d%2d%8s%8s%8s%8s%8s%8s%8s",
					typePrefix, typeCode, trailer, Integer.toHexString(ctrlAddr).toUpperCase(),
					Integer.toHexString(ctrlMode).toUpperCase(), Integer.toHexString(ctrlLevel).toUpperCase(),
					Integer.toHexString(ctrlGain).toUpperCase(), Integer.toHexString(ctrlTimeout).toUpperCase(),
					Integer.toHexString(ctrlPeriod).toUpperCase(), Integer.toHexString(ctrlRetry).toUpperCase(),
					Integer.toHexString(ctrlFlags).toUpperCase(), Integer.toHexString(ctrlCount).toUpperCase(),
					nameFirst,
					nameSecond, valueMin, valueMax, valueStep, ByteUtil.bitSetToHex(maskFirst),
					ByteUtil.bitSetToHex(maskSecond),
					ByteUtil.bitSetToHex(maskThird), ByteUtil.bitSetToHex(maskFourth),
					ByteUtil.bitSetToHex(maskFifth), ByteUtil.bitSetToHex(maskSixth),
					ByteUtil.bitSetToHex(maskSeventh));

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {

			// This uses the same values and order as the serial form, each followed by a
			// semicolon, with no widths applied.
			final String message = String.format(
					"%s%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%d;%d;%d;%s;%s;%s;%s;%s;%s;%s;",
					typeCode, trailer, Integer.toHexString(ctrlAddr).toUpperCase(),
					Integer.toHexString(ctrlMode).toUpperCase(), Integer.toHexString(ctrlLevel).toUpperCase(),
					Integer.toHexString(ctrlGain).toUpperCase(), Integer.toHexString(ctrlTimeout).toUpperCase(),
					Integer.toHexString(ctrlPeriod).toUpperCase(), Integer.toHexString(ctrlRetry).toUpperCase(),
					Integer.toHexString(ctrlFlags).toUpperCase(), Integer.toHexString(ctrlCount).toUpperCase(),
					nameFirst,
					nameSecond, valueMin, valueMax, valueStep, ByteUtil.bitSetToHex(maskFirst),
					ByteUtil.bitSetToHex(maskSecond),
					ByteUtil.bitSetToHex(maskThird), ByteUtil.bitSetToHex(maskFourth),
					ByteUtil.bitSetToHex(maskFifth), ByteUtil.bitSetToHex(maskSixth),
					ByteUtil.bitSetToHex(maskSeventh));

			return new EcrPacket(message, true);
		}

		// Other transports produce an empty packet.
		return new EcrPacket();
	}

}
