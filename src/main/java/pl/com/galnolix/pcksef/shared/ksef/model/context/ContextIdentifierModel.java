/*
 * Wraps a single ContextIdentifier that is created in the constructor and exposed only through a
 * getter, so callers fill it in place. toString prints a header line and then that object's own
 * text.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context;

public class ContextIdentifierModel {

	// ContextIdentifier
	private ContextIdentifier contextIdentifier;

	public ContextIdentifierModel() {
		contextIdentifier = new ContextIdentifier();
	}

	public ContextIdentifier getContextIdentifier() {
		return contextIdentifier;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("ContextIdentifier: \n");
		sb.append(getContextIdentifier());
		sb.append("\n");

		return sb.toString();
	}
}
