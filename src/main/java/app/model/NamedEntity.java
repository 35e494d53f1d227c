/*
 * Contract for entities that expose a name, a description and an Identifier.
 */
package app.model;

import app.db.result.Identifier;

public interface NamedEntity {
	
	String getDescription();
	
	Identifier getId();

	String getName();

}
