/*
 * Read-only view of a received packet: its description, its data Struct and its id.
 */
package app.transport;

import app.db.result.Struct;

public interface Packet {

	String getDescription();

	Struct getData();

	String getId();
}
