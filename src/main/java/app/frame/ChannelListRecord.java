/*
 * Holds six name/mask pairs under type code B with a #00 trailer and moves them between a
 * fixed-width serial frame and a semicolon-separated FTP line. Masks are BitSets that ByteUtil
 * writes and reads as hex. Both constructors validate by rebuilding the serial frame via toMessage
 * and checking its length, so a field width, the parse offsets and expectedLength must change
 * together.
 */
package app.frame;

import java.util.BitSet;

import fiscal4.FiscalRecord;
import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import of.ByteUtil;

public class ChannelListRecord implements FiscalRecord {

	private final String typePrefix = "D";
	/**
	 * This is the same type code as CommentRecord; in this record the #00 trailer follows it in
	 * both forms.
	 */
	private final String typeCode = "B";
	private final String trailer = "#00";

	public final String name1;
	public final BitSet mask1;
	public final String name2;
	public final BitSet mask2;
	public final String name3;
	public final BitSet mask3;
	public final String name4;
	public final BitSet mask4;
	public final String name5;
	public final BitSet mask5;
	public final String name6;
	public final BitSet mask6;

	private final boolean valid = true;
	/**
	 * The body is D, B, #00 and six entries of 48 + 2, so 5 + 300 = 305 characters, and the framed
	 * text must be 6 longer. A name over 48 characters or a mask whose hex exceeds 2 characters
	 * lengthens it and fails the check.
	 */
	private final int expectedLength = 311;

	public ChannelListRecord(
			final String name1, final BitSet mask1,
			final String name2, final BitSet mask2,
			final String name3, final BitSet mask3,
			final String name4, final BitSet mask4,
			final String name5, final BitSet mask5,
			final String name6, final BitSet mask6) throws FiscalException {

		this.name1 = name1;
		this.mask1 = mask1;
		this.name2 = name2;
		this.mask2 = mask2;
		this.name3 = name3;
		this.mask3 = mask3;
		this.name4 = name4;
		this.mask4 = mask4;
		this.name5 = name5;
		this.mask5 = mask5;
		this.name6 = name6;
		this.mask6 = mask6;

		final String message = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
		if (message.length() != expectedLength) {
			throw new FiscalException(ErrorCode.EXCEPTION_0E, message);
		}
	}

	public ChannelListRecord(final EcrPacket packet) throws FiscalException {

		final String message = packet.text();
		try {
			if (packet.getTransport() == Channel2.ChannelType.SERIAL_PORT) {
				// Six entries of a 48-character name followed by a 2-character mask
				this.name1 = message.substring(6, 54).trim();
				// Offsets run one past the body positions: entry n's name starts at 6 + 50·(n−1)
				// and its mask 48 later, so entry 6 is at 256 and 304. Trim strips the right
				// padding of %-48s.
				this.mask1 = ByteUtil.hexToBitSet(message.substring(54, 56).trim());

				this.name2 = message.substring(56, 104).trim();
				this.mask2 = ByteUtil.hexToBitSet(message.substring(104, 106).trim());

				this.name3 = message.substring(106, 154).trim();
				this.mask3 = ByteUtil.hexToBitSet(message.substring(154, 156).trim());

				this.name4 = message.substring(156, 204).trim();
				this.mask4 = ByteUtil.hexToBitSet(message.substring(204, 206).trim());

				this.name5 = message.substring(206, 254).trim();
				this.mask5 = ByteUtil.hexToBitSet(message.substring(254, 256).trim());

				this.name6 = message.substring(256, 304).trim();
				this.mask6 = ByteUtil.hexToBitSet(message.substring(304, 306).trim());

				// Re-encoding the parsed values confirms they still fill the fixed layout.
				final String payload = toMessage(Channel2.ChannelType.SERIAL_PORT).text();
				if (payload.length() != expectedLength) {
					throw new FiscalException(ErrorCode.EXCEPTION_13, message);
				}
			}
			else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

				// Split without a limit drops trailing empty fields, so an empty last name or mask
				// leaves fewer than 13 elements and data[12] throws, which the catch reports as
				// EXCEPTION_0E. data[0] holds B#00 and is not checked.
				final String[] data = message.split(";");
				this.name1 = data[1].trim();
				this.mask1 = ByteUtil.hexToBitSet(data[2].trim());
				this.name2 = data[3].trim();
				this.mask2 = ByteUtil.hexToBitSet(data[4].trim());
				this.name3 = data[5].trim();
				this.mask3 = ByteUtil.hexToBitSet(data[6].trim());
				this.name4 = data[7].trim();
				this.mask4 = ByteUtil.hexToBitSet(data[8].trim());
				this.name5 = data[9].trim();
				this.mask5 = ByteUtil.hexToBitSet(data[10].trim());
				this.name6 = data[11].trim();
				this.mask6 = ByteUtil.hexToBitSet(data[12].trim());

			}
			else {
				throw new FiscalException(ErrorCode.EXCEPTION_0E);
			}
		}
		catch (Exception e) {
			// Every failure inside the try, including the EXCEPTION_13 above, leaves as
			// EXCEPTION_0E carrying the received text.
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

			final String message = String.format("%s%s%s%-48s%2s%-48s%2s%-48s%2s%-48s%2s%-48s%2s%-48s%2s",
					typePrefix, typeCode, trailer,
					name1, ByteUtil.bitSetToHex(mask1),
					name2, ByteUtil.bitSetToHex(mask2),
					name3, ByteUtil.bitSetToHex(mask3),
					name4, ByteUtil.bitSetToHex(mask4),
					name5, ByteUtil.bitSetToHex(mask5),
					name6, ByteUtil.bitSetToHex(mask6));

			return new EcrPacket(ByteUtil.buildFrame(message, true));
		}
		else if (transport == Channel2.ChannelType.FTP_MANAGER) {
			// Produces B#00 followed by the twelve values, each ending in a semicolon, matching
			// the indices the FTP parse reads.
			final String message = String.format("%s%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;",
					typeCode, trailer,
					name1, ByteUtil.bitSetToHex(mask1),
					name2, ByteUtil.bitSetToHex(mask2),
					name3, ByteUtil.bitSetToHex(mask3),
					name4, ByteUtil.bitSetToHex(mask4),
					name5, ByteUtil.bitSetToHex(mask5),
					name6, ByteUtil.bitSetToHex(mask6));
			return new EcrPacket(message, true);
		}

		// Any other transport gets an empty packet; the constructors call this only with
		// SERIAL_PORT.
		return new EcrPacket();
	}

}
