/*
 * Keeps the text of a received packet and builds a new packet from that text, whatever the
 * channel. It always reports ready.
 */
package fiscal4;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import of.ByteUtil;

public class PayloadRecord implements FiscalRecord {
	public final String payload;
	private final boolean enabled;

	@Override
	public boolean isReady() {
		return enabled;

	}

	public PayloadRecord(EcrPacket pkt) {
		payload = pkt.text();
		enabled = true;

	}

	@Override
	public EcrPacket toMessage(Channel2.ChannelType channel) {
		return new EcrPacket(ByteUtil.stringToBytes(payload));
	}

}
