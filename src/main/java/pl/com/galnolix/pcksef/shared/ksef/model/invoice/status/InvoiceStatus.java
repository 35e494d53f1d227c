package pl.com.galnolix.pcksef.shared.ksef.model.invoice.status;

/**
 * Processing status of an invoice: numeric code as text (1xx/3xx in progress, 2xx accepted) and its description.
 */
public class InvoiceStatus {
	private String code;
	public String description;
	public String details;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
