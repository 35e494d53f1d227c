/*
 * Holder without setters that returns the description, data and id given to its constructor; the
 * getter returns the stored data Struct reference itself.
 */
package app.transport;

import app.db.result.Struct;

class PacketImpl implements Packet {

	public PacketImpl(String description, Struct data, String id) {
		super();

		this.description = description;
		this.data = data;
		this.packetId = id;
	}

	private String packetId;
	private String description;
	private Struct data;

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public Struct getData() {
		return this.data;
	}

	@Override
	public String getId() {
		return this.packetId;
	}
}
