/*
 * Implements IdentifierResolver by passing each conversion straight to a velmevan.IdFactory given
 * at construction and returning that call's result unchanged.
 */
package app.transport;

import app.db.result.Identifier;
import app.db.result.UdrException;

class IdentifierResolverAdapter implements IdentifierResolver {

	private velmevan.IdFactory delegate;

	IdentifierResolverAdapter(velmevan.IdFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public Identifier parseIdentifier(String formattedIdentifier) throws UdrException {
		return delegate.parse(formattedIdentifier);
	}

	@Override
	public String formatIdentifier(Identifier identifier) throws UdrException {
		return delegate.format(identifier);
	}

}
