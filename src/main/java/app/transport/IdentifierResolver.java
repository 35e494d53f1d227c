/*
 * Converts between Identifier objects and their text form in both directions; either conversion
 * can fail with UdrException.
 */
package app.transport;

import app.db.result.Identifier;
import app.db.result.UdrException;

public interface IdentifierResolver {

	Identifier parseIdentifier(String formattedIdentifier) throws UdrException;
	String formatIdentifier(Identifier identifier) throws UdrException;

}
