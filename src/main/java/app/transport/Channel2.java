/*
 * Contract for a two-way packet channel that sends Structs with a description and id, receives
 * whole Packets, and converts identifiers through a settable resolver.
 */
package app.transport;

import app.db.result.Struct;

public interface Channel2 {

	void setResolver(IdentifierResolver resolver);

	void send(Struct struct, String packetDesc, String packetId, long timeout)
			throws XmlConversionException;

	Packet receive() throws XmlConversionException;
}
