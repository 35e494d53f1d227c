/*
 * Builds an "E" record from a command mode, transmission operation, group code and net and gross
 * amounts, and serialises it into a text frame packet. It always reports ready, and the channel
 * argument is ignored.
 */
package fiscal4;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.Command;
import ecr.protocol.EcrPacket.TransmissionOp;
import of.ByteUtil;

public class ItemRecord implements FiscalRecord {

	private final String recordType = "E";
	public final Command clearMode;
	public final TransmissionOp operation;
	public final String groupCode;
	public final String netAmount;
	public final String grossAmount;
	private final boolean enabled = true;

	@Override
	public boolean isReady() {
		return enabled;

	}

	public ItemRecord(Command mode, TransmissionOp op, String groupCode, String amount, String gross) {
		this.clearMode = mode;
		this.operation = op;
		this.groupCode = groupCode;
		this.netAmount = amount;
		this.grossAmount = gross;
	}

	@Override
	public EcrPacket toMessage(Channel2.ChannelType channel) {
		// GET maps to 0, SET to 1 and GET_AND_RESET to 2. Any other operation keeps 0.
		int flag = 0;
		if (operation == TransmissionOp.TRANSIMSION_GET) {
			flag = 0;
		} else if (operation == TransmissionOp.TRANSIMSION_SET) {
			flag = 1;
		} else if (operation == TransmissionOp.TRANSIMSION_GET_AND_RESET) {
			flag = 2;
		}
		// The frame is the type letter, the mode code character, the flag digit, the group code
		// right-aligned to 2 characters and each amount right-aligned to 18. Longer values are not
		// cut, so the frame then grows.
		String frame = String.format("%s%c%d%2s%18s%18s", recordType, EcrPacket.codeOf(clearMode), flag, groupCode, netAmount, grossAmount);
		return new EcrPacket(ByteUtil.buildFrame(frame, true));
	}

}
