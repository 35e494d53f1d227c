/*
 * Describes a record that can report readiness and turn itself into a packet for a channel type.
 */
package fiscal4;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;

public interface FiscalRecord {
	EcrPacket toMessage(Channel2.ChannelType channel);

	boolean isReady();

}
