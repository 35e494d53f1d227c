package pl.com.galnolix.pcksef.shared.ksef.model.query;

/**
 * Seller of an invoice in a query answer: identifier, its type and name.
 */
public class Seller {
	private String type;
	private String identifier;
	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
