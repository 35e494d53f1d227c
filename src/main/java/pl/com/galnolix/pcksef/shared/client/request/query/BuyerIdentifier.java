package pl.com.galnolix.pcksef.shared.client.request.query;

/**
 * Buyer identifier in invoice query criteria: identifier type and value.
 */
public class BuyerIdentifier {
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
