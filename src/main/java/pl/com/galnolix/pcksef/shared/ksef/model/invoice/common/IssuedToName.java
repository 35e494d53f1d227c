/*
 * Plain holder of the recipient's full name, trade name and name type, each a string that may be
 * null. The accessors read and write them without validation.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.common;

/**
 * Name of the invoice recipient: full name, trade name and type.
 */
public class IssuedToName {
	private String fullName;
	private String tradeName;
	/**
	 * Free text; no set of allowed type values is enforced.
	 */
	private String type;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getTradeName() {
		return tradeName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
