package pl.com.galnolix.pcksef.shared.ksef.model.query;

/**
 * Identifier of the invoice issuer in a query answer: identifier type and value.
 */
public class IssuedByIdentifier {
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
