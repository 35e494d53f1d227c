package pl.com.galnolix.pcksef.shared.ksef.model.context;

/**
 * Identifier of the KSeF context (the taxpayer): identifier type and value (e.g. NIP).
 */
public class ContextIdentifier {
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
