package pl.com.galnolix.pcksef.shared.ksef.model.invoice.common;

/**
 * Identifier of the invoice recipient: identifier type and value.
 */
public class IssuedToIdentifier {
	private String type;
	private String identifier;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
