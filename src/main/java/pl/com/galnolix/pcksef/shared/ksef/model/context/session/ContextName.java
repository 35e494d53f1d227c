/*
 * Holds three text fields for a context name, namely type, trade name and full name, and all three
 * start as empty strings. toString prints them one per line in that order, and each line, the last
 * one too, ends with a newline.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

public class ContextName {

	//FullName
	private String fullName;

	//TradeName
	private String tradeName;

	//Type
	private String type;

	public ContextName() {
		setType(""); //Default Type Value
		setTradeName(""); //Default TradeName Value
		setFullName(""); //Default FullName Value
	}

	public String getFullName() {
		return fullName;
	}

	public String getTradeName() {
		return tradeName;
	}

	public String getType() {
		return type;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setTradeName(String tradeName) {
		this.tradeName = tradeName;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Type: " +  getType() + "\nTradeName: " + getTradeName() + "\nFullName: " +  getFullName() + "\n";
	}
}
