package pl.com.galnolix.pcksef.shared.client.request.query;

/**
 * Amount range in invoice query criteria: amount type (brutto, netto, vat) and its bounds.
 */
public class Amount {
	private String type;
	private String from;
	private String to;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
